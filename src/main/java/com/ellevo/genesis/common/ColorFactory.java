/*
 * Makes randomly varied colours around a base RGBA colour: each channel moves by its variance
 * times a factor and is clamped to [0, 1]. The equal methods draw one Math.random factor for all
 * four channels, so the colour shifts as a whole. The other methods draw a separate factor per
 * channel from the IVariation, which is a RandomVariation unless one is set. The 3f methods build
 * the 4f colour and drop its alpha.
 */
package com.ellevo.genesis.common;

import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

public class ColorFactory
{
    private Color4f color;
    private Color4f colorVariance;
    private IVariation variation;

    /**
     * Alpha is fixed at 1 with zero variance, so it stays 1.
     */
    public ColorFactory(Color3f aColor, Color3f aColorVariance)
    {
        color = new Color4f(aColor.x, aColor.y, aColor.z, 1f);
        colorVariance = new Color4f(aColorVariance.x, aColorVariance.y, aColorVariance.z, 0f);
    }

    public ColorFactory(Color4f aColor, Color4f aColorVariance)
    {
        // The given colours are kept, not copied, so later changes to them affect every colour
        // made afterwards.
        color = aColor;
        colorVariance = aColorVariance;
    }

    private float clamp(float aFloat, float aLowValue, float aHighValue)
    {
        float answer = aFloat;
        if (aFloat < aLowValue)
            answer = aLowValue;
        else
        {
            if (aFloat > aHighValue)
                answer = aHighValue;
        }
        return answer;
    }

    public Color3f createEqualVaryingColor3f()
    {
        final Color4f color4f = createEqualVaryingColor4f();
        return new Color3f(color4f.x, color4f.y, color4f.z);
    }

    public Color4f createEqualVaryingColor4f()
    {
        final float random = random();
        float red = color.x + colorVariance.x * random;
        float green = color.y + colorVariance.y * random;
        float blue = color.z + colorVariance.z * random;
        float alpha = color.w + colorVariance.w * random;
        // e.g. red 0.9 with variance 0.3 and factor 0.5 gives 1.05, which is clamped to 1.
        red = clamp(red, 0, 1);
        green = clamp(green, 0, 1);
        blue = clamp(blue, 0, 1);
        alpha = clamp(alpha, 0, 1);
        return new Color4f(red, green, blue, alpha);
    }

    public Color3f createVaryingColor3f()
    {
        final Color4f color4f = createVaryingColor4f();
        return new Color3f(color4f.x, color4f.y, color4f.z);
    }

    public Color4f createVaryingColor4f()
    {
        float red = color.x + colorVariance.x * variation();
        float green = color.y + colorVariance.y * variation();
        float blue = color.z + colorVariance.z * variation();
        float alpha = color.w + colorVariance.w * variation();
        red = clamp(red, 0, 1);
        green = clamp(green, 0, 1);
        blue = clamp(blue, 0, 1);
        alpha = clamp(alpha, 0, 1);
        return new Color4f(red, green, blue, alpha);
    }

    public IVariation getVariation()
    {
        if (variation == null)
            variation = new RandomVariation();
        return variation;
    }

    private float random()
    {
        // Math.random is in [0, 1), so this lies in (-1, 1]: 0 maps to 1 and 0.5 maps to 0.
        return 2 * (0.5f - (float) Math.random());
    }

    public void setVariation(IVariation aVariation)
    {
        variation = aVariation;
    }

    private float variation()
    {
        return getVariation().nextValue();
    }
}
