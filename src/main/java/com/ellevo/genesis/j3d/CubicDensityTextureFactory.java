/*
 * Hands out one lazily created texture factory shared by all callers, built with a 64-pixel
 * default image size unless a size is given on the first request, and reporting one image as its
 * default count.
 */
package com.ellevo.genesis.j3d;

/**
 * CubicDensityTextureFactory is a shared factory for cubic density textures.
 */
class CubicDensityTextureFactory extends AbstractCubicDensityTextureFactory {
	private static CubicDensityTextureFactory current;

	private static final int DEFAULT_IMAGE_SIZE = 64;
/**
 * Return the current CubicDensityTextureFactory
 */
public static CubicDensityTextureFactory getCurrent() {
    if (current == null) {
        current = new CubicDensityTextureFactory();
    }
    return current;
}
/**
 * Return the current CubicDensityTextureFactory
 */
public static CubicDensityTextureFactory getCurrent(int anImageSize) {
    // The size only counts on the first call; once the shared instance exists, later sizes are
    // ignored.
    if (current == null) {
        current = new CubicDensityTextureFactory(anImageSize);
    }
    return current;
}

private CubicDensityTextureFactory() {
	this(DEFAULT_IMAGE_SIZE);
}

private CubicDensityTextureFactory(int anImageSize) {
	super(anImageSize);
}

public int getDefaultNumberOfImages() {
	return 1;
}

}
