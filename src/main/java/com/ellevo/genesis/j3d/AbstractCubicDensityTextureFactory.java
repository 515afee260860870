package com.ellevo.genesis.j3d;

import java.awt.image.BufferedImage;

/**
 * Textures of a white ball whose alpha falls off as a cubic of the squared distance from the
 * centre.
 */
abstract class AbstractCubicDensityTextureFactory extends TextureFactory {

	public AbstractCubicDensityTextureFactory(final int anImageSize) {
		super(anImageSize);
	}

	/** {@inheritDoc} */
	public void generateImage(final BufferedImage bi) {
		ImplicitSurface.generateDensityImage(bi);
	}
}
