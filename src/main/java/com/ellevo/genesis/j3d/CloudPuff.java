package com.ellevo.genesis.j3d;

import com.ellevo.noise.ImprovedNoise;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

/**
 * A puff of cloud: a density ball blended with noise, tinted by a blend colour, with ambient and
 * emissive material colours.
 */
public class CloudPuff extends ImplicitSurface
{
	private static final int IMAGE_SIZE = 64;
	/**
	 * Noise units spanned by one image.
	 */
	private static final double NOISE_SPAN = 4.0;

	private Color3f emissiveColor;
	private Color4f blendColor;
	private double blend;
	private int octaves;
	private int noiseMode;

	/**
	 * @param aBlend weight of the density against the noise: 1 gives a plain soft ball.
	 * @param aNoiseMode 0 for gradient noise, 1 for turbulence, any other for ridged noise.
	 */
	public CloudPuff(float aRadius, Color3f anAmbientColor, Color3f anEmissiveColor, Color4f aBlendColor,
			double aBlend, int anOctaves, int aNoiseMode)
	{
		super(aRadius, anAmbientColor, IMAGE_SIZE, 1);
		emissiveColor = anEmissiveColor;
		blendColor = aBlendColor;
		blend = aBlend;
		octaves = Math.max(1, anOctaves);
		noiseMode = aNoiseMode;
		postConstructionInitialization();
	}

	public void customizeAppearance(Appearance anAppearance)
	{
		super.customizeAppearance(anAppearance);
		anAppearance.getMaterial().setEmissiveColor(emissiveColor);
	}

	/**
	 * Alpha is the blend of density and noise weighted by the density again, so the rim fades to
	 * 0 whatever the noise; thin parts take on the blend colour by its alpha.
	 */
	public void generateImage(BufferedImage bi)
	{
		int anImageSize = bi.getHeight();
		// a random slice, so no two puffs look the same
		double z = Math.random() * 256;
		for (int column = 0; column < anImageSize; column++)
		{
			for (int row = 0; row < anImageSize; row++)
			{
				double x = column * NOISE_SPAN / anImageSize, y = row * NOISE_SPAN / anImageSize;
				double density = density(column, row, anImageSize);
				double value = Math.min(1, blend * density + (1 - blend) * noise(x, y, z));
				double tint = blendColor.w * (1 - value);
				int red = (int) (255 * (1 - tint + tint * blendColor.x));
				int green = (int) (255 * (1 - tint + tint * blendColor.y));
				int blue = (int) (255 * (1 - tint + tint * blendColor.z));
				int alpha = (int) (255 * value * density);
				bi.setRGB(column, row, (alpha << 24) | (red << 16) | (green << 8) | blue);
			}
		}
	}

	private double noise(double x, double y, double z)
	{
		switch (noiseMode)
		{
			case 0:
				return (ImprovedNoise.noise(x, y, z) + 1) / 2;
			case 1:
				return ImprovedNoise.turbulance(x, y, z, octaves);
			default:
				return ImprovedNoise.ridged(x, y, z, octaves, 0.85, 2);
		}
	}
}
