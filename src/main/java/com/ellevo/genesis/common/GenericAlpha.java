/*
 * Alpha envelope over a progress fraction from 0 to 1: zero during the delay, a linear rise to 1,
 * a hold at 1, then a linear fall. The constructor turns the four phase lengths into end points,
 * which value(float) compares against.
 */
package com.ellevo.genesis.common;

public abstract class GenericAlpha implements IAlpha
{
    private float alphaAtOne;
    private float decreasingAlpha;
    private float increasingAlpha;
    private float increasingAlphaEnd;
    private float alphaAtOneEnd;
    private float decreasingAlphaEnd;
    private float phaseDelay;

    public GenericAlpha()
    {
        this(0, 0, 1f, 0);
    }

    public GenericAlpha(float phaseDelay, float increasingAlpha, float alphaAtOne, float decreasingAlpha)
    {
        // Only the sum is checked. When it is below 1, the remainder lengthens the hold, e.g.
        // (0.1, 0.2, 0.3, 0.2) gives ends 0.3, 0.8 and 1.0.
        final float check = phaseDelay + increasingAlpha + alphaAtOne + decreasingAlpha;
        if (!(check > 1f) && !(check < 0))
        {
            this.phaseDelay = phaseDelay;
            this.increasingAlpha = increasingAlpha;
            this.alphaAtOne = alphaAtOne;
            this.decreasingAlpha = decreasingAlpha;

            // This pads the parameter only, so the alphaAtOne field keeps the length as given.
            if (check < 1)
                alphaAtOne = alphaAtOne + (1 - check);
            increasingAlphaEnd = increasingAlpha + phaseDelay;
            alphaAtOneEnd = alphaAtOne + increasingAlphaEnd;
            decreasingAlphaEnd = decreasingAlpha + alphaAtOneEnd;
        }
        else
        {
            throw new IllegalArgumentException("Phase percentages error: Sum exceeds 1 or less than 0.");
        }
    }

    public float value()
    {
        return 0;
    }

    public float value(float aPercentage)
    {
        float answer = 0;

        if (aPercentage > alphaAtOneEnd)
        {
            // With those ends, 0.9 gives 1 - 0.1 / 0.2 = 0.5.
            answer = 1 - (aPercentage - alphaAtOneEnd) / decreasingAlpha;
        }
        else if (aPercentage <= alphaAtOneEnd && aPercentage > increasingAlphaEnd)
        {
            answer = 1f;
        }
        else if (aPercentage <= increasingAlphaEnd && aPercentage > phaseDelay)
        {
            // A zero-length rise leaves this range empty, so its division is never reached.
            answer = (aPercentage - phaseDelay) / increasingAlpha;
        }
        else if (aPercentage <= phaseDelay)
        {
            answer = 0f;
        }

        return answer;
    }

    public float value(Particle aParticle)
    {
        return 0;
    }
}
