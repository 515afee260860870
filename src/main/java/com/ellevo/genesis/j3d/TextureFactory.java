package com.ellevo.genesis.j3d;

import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;

/**
 * A cached implementation which will generate textures.
 * 
 * <pre>
 * This is a non-transient cache of textures and can take up a great amount of memory.
 * </pre>
 */
abstract class TextureFactory implements ITextureFactory {

    /**
     * The cache of textures.
     */
    private Texture2D[] cache;

    /**
     * The index into the cache array. It is incremented before use and wraps to zero at the
     * bounds of the array.
     */
    private int cacheIndex;

    /**
     * The size of the square image.
     */
    private int imageSize;

    /**
     * The number of images in the cache.
     */
    private int numberOfImages;

    /**
     * Whether or not the cache will cycle through images.
     */
    private boolean usingCachedImages;

    public TextureFactory(final int anImageSize) {
        super();
        setUsingCachedImages(true);
        imageSize = anImageSize;
    }

    /**
     * @return a circular cache of textures.
     */
    private Texture2D[] getCache() {
        // Changing the number of images drops every cached texture; the textures are then
        // regenerated as slots are reached.
        if (cache == null || cache.length != getNumberOfImages()) {
            cache = new Texture2D[getNumberOfImages()];
        }
        return cache;
    }

    /**
     * Cycles the cache.
     * 
     * @return the index of the next cached element.
     */
    private int getNextCacheIndex() {
        // The index is incremented before use, so with 3 images the slots come out 1, 2, 0, 1 and
        // so on.
        cacheIndex++;

        if (cacheIndex >= this.getNumberOfImages()) {
            cacheIndex = 0;
        }

        return cacheIndex;
    }

    /** {@inheritDoc} */
    public Texture2D createTexture() {
        return getNextTexture();
    }

    /**
     * @return the next texture in the cache, or a new one if the next cache slot is empty.
     */
    private Texture2D getNextTexture() {
        Texture2D texture = null;

        // A cached Texture2D is shared by every caller that receives the same slot.
        if (this.isUsingCachedImages()) {
            int index = getNextCacheIndex();
            texture = getCache()[index];

            if (texture == null) {
                texture = getNewTexture();
                getCache()[index] = texture;
            }
        } else {
            texture = getNewTexture();
        }

        return texture;
    }

    /**
     * The number of images in the cache.
     * 
     * @param anInt
     *            the number of images to generate when using cached image components.
     */
    public void setNumberOfImages(final int anInt) {
        numberOfImages = anInt;
    }

    /**
     * @return the number of cached image components in a circular buffer.
     */
    public int getNumberOfImages() {
        // Zero, including an explicit setNumberOfImages(0), falls back to the default, which is
        // then stored.
        if (numberOfImages == 0) {
            numberOfImages = getDefaultNumberOfImages();
        }
        return numberOfImages;
    }

    /**
     * The default number of images in the cache. It is used while the number of images is zero,
     * and the result is stored in the numberOfImages field.
     * 
     * @return the default number of textures in the cache.
     */
    public abstract int getDefaultNumberOfImages();

    /**
     * Generates an image component.
     * 
     * @param bi the Buffered image to fill in.
     */
    public abstract void generateImage(final BufferedImage bi);

    /**
     * @param anImageSize the size, in pixels, of the buffered image component.
     * @return the image with a set alpha-channel.
     */
    protected ImageComponent2D getImage(final int anImageSize) {

        BufferedImage bi = new BufferedImage(anImageSize, anImageSize,
                BufferedImage.TYPE_INT_ARGB);

        generateImage(bi);

        // Passed by reference with y-up false, so Java 3D uses bi directly and later changes to bi
        // show up in the texture.
        ImageComponent2D image = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bi, true, false);

        return image;
    }

    /**
     * @return the size of the image components.
     */
    protected int getImageSize() {
        return imageSize;
    }

    /**
     * @return a newly generated texture.
     */
    private Texture2D getNewTexture() {

        // A single mipmap level; the image set at level 0 must be getImageSize pixels on both
        // sides.
        Texture2D texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, getImageSize(),
                getImageSize());

        int anImageSize = getImageSize();
        int index = 0;
        texture.setImage(index, getImage(anImageSize));
        texture.setEnable(true);
        texture.setMagFilter(Texture.NICEST);
        texture.setMinFilter(Texture.NICEST);

        return texture;
    }

    /**
     * @return whether or not the cache will generate a new image or return one cached.
     */
    public boolean isUsingCachedImages() {
        return usingCachedImages;
    }

    /**
     * @param usingCachedImages sets whether or not the factory cycles through cached textures
     *            instead of always generating new ones.
     */
    public void setUsingCachedImages(final boolean usingCachedImages) {
        this.usingCachedImages = usingCachedImages;
    }

}
