/*
 * Paints scorch marks: a square ARGB image whose alpha combines a radial falloff with ridged
 * noise, drawn centred on the given point. getImages holds one slot per image, and each paint
 * picks a slot at random, generating and caching that image on first use. The center and radius
 * helpers keep their first result in fields, so they hold to the first image size they are given.
 * The color defaults to black; the constructors that take red, green and blue overwrite it after
 * the chained constructor runs.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;
import com.ellevo.noise.ImprovedNoise;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ScorchBrush extends Brush
{
	private static final boolean DEBUG = false;

	private static final int DEFAULT_SIZE = 32;

	private static final int NUMBER_OF_IMAGES = 1;

	/**
	 * Default factor on alpha: with .2, even a fully weighted pixel reaches at most 255·.2 = 51.
	 */
	private static final float OPACITY_WEIGHT = .2f;

	/**
	 * Pixel coordinates are divided by this to give noise units, so a 32-pixel image spans about
	 * 1.37 units.
	 */
	private static float NOISE_ZOOM = 23.3f;

	/** Default number of noise octaves used to build the image. */
	private static final int OCTAVES = 5;

	/**
	 * This and the radius fields below use 0 to mean "not computed yet".
	 */
	private double centerX = 0;

	private double centerY = 0;

	/**
	 * One cached image per slot, filled the first time that slot is drawn.
	 */
	private BufferedImage[] images;
	private double innerRadius = 0;

	private double innerRadius2 = 0;
	private int numberOfImages;

	private int octaves;

	private float opacityWeight;

	private double outterRadius = 0;

	private double outterRadius2 = 0;
	private double outterRadius4 = 0;
	private double outterRadius6 = 0;

	private float red, green, blue;

	public ScorchBrush()
	{
		this(DEFAULT_SIZE);
	}

	public ScorchBrush(float aRed, float aGreen, float aBlue)
	{
		this(DEFAULT_SIZE);
		red = aRed;
		green = aGreen;
		blue = aBlue;
	}

	public ScorchBrush(int aSize)
	{
		this(aSize, OCTAVES);
	}

	public ScorchBrush(int aSize, float aRed, float aGreen, float aBlue)
	{
		this(aSize, OCTAVES);
		red = aRed;
		green = aGreen;
		blue = aBlue;
	}

	public ScorchBrush(int aSize, int octaves)
	{
		this(aSize, octaves, NUMBER_OF_IMAGES);
	}

	public ScorchBrush(int aSize, int octaves, float aRed, float aGreen, float aBlue, int aNumberOfImages,
			float anOpacityWeight)
	{
		super(aSize, aSize);
		this.octaves = octaves;
		setNumberOfImages(aNumberOfImages);
		setOpacityWeight(anOpacityWeight);
		red = aRed;
		green = aGreen;
		blue = aBlue;
	}

	public ScorchBrush(int aSize, int octaves, int aNumberOfImages)
	{
		this(aSize, octaves, aNumberOfImages, OPACITY_WEIGHT);
	}

	public ScorchBrush(int aSize, int octaves, int aNumberOfImages, float anOpacityWeight)
	{
		this(aSize, octaves, 0f, 0f, 0f, aNumberOfImages, anOpacityWeight);
	}

	/**
	 * Radial falloff in noise units: 1 inside the inner radius, 0 beyond the outer radius R, and
	 * (1 − r²/R²)² between them, since the sixth-power term is multiplied by 0. Example: at r =
	 * R/2, the density is .5625.
	 */
	private double density(double x, double y, double z, int anImageSize)
	{
		double density = 0;
		double radius2 = (x - getCenterX(anImageSize)) * (x - getCenterX(anImageSize)) + (y - getCenterY(anImageSize))
				* (y - getCenterY(anImageSize)) + z * z;

		if (radius2 > getOutterRadius2(anImageSize))
		{
			density = 0;

		}
		else if (radius2 < getInnerRadius2(anImageSize))
		{
			density = 1;
		}
		else
		{
			double radius4 = radius2 * radius2;
			double radius6 = radius4 * radius2;
			density = 1 - 0 * (radius6 / getOutterRadius6(anImageSize)) + 1 * (radius4 / getOutterRadius4(anImageSize))
					- 2 * (radius2 / getOutterRadius2(anImageSize));
		}

		return density;
	}

	/**
	 * Creates an image to show an outline of an irregular plasmatic surface.<br>
	 * <br>
	 * 
	 * @param bi
	 *                Default buffered image that that will be modified.
	 */
	private void generateImage(BufferedImage bi)
	{
		int r = (int) (255 * red);
		int g = (int) (255 * green);
		int b = (int) (255 * blue);

		for (int column = 0; column < getWidth(); column++)
		{
			for (int row = 0; row < getHeight(); row++)
			{

				double x = column / NOISE_ZOOM;
				double y = row / NOISE_ZOOM;
				// A random z per pixel samples a different noise slice each time, so separately
				// generated images differ.
				double z = Math.random() * NOISE_ZOOM;

				double density = 0;
				// z is 0 here, so the density is purely the distance within the image plane.
				density = density(x, y, 0, getHeight());
				double noise = ImprovedNoise.ridged(x, y, z, octaves, .85, 2);
				// getBlend of .5 weights the density and the noise equally.
				double blended = getBlend() * density + (1 - getBlend()) * noise;

				// the pow makes the image dance by changes the ratio of black
				// to white.
				blended = Math.pow(blended, .9);

				double weight = Math.min(255 * blended, 255);
				// Multiplying by the density again fades the edges to 0 whatever the noise gives,
				// then the opacity weight scales the result; (int) below truncates.
				double opacity = weight * density * getOpacityWeight();

				int a = (int) opacity;

				bi.setRGB(column, row, (a << 24) + (r << 16) + (g << 8) + b);
			}
		}
	}

	protected double getBlend()
	{
		return .5;
	}

	protected double getCenterX(int anImageSize)
	{
		if (centerX == 0)
		{
			// anImageSize / 2 is integer division before the zoom: 32 gives 16 / 23.3 ≈ .687.
			centerX = anImageSize / 2 / NOISE_ZOOM;
		}
		return centerX;
	}

	protected double getCenterY(int anImageSize)
	{
		if (centerY == 0)
		{
			centerY = anImageSize / 2 / NOISE_ZOOM;
		}
		return centerY;
	}

	private BufferedImage getImage()
	{
		// Math.random() is below 1, so the index runs from 0 to n − 1; this needs at least one
		// image.
		int anIndex = (int) (getNumberOfImages() * Math.random());
		return getImage(anIndex);
	}

	private BufferedImage getImage(int anIndex)
	{
		BufferedImage image = getImages()[anIndex];

		if (image == null)
		{
			// Create a buffer for the scorch texture
			image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

			// Copy the image to the buffer.
			generateImage(image);

			getImages()[anIndex] = image;

		}

		return image;
	}

	protected double getInnerRadius(int anImageSize)
	{
		if (innerRadius == 0)
		{
			// Four percent of the image size in noise units: 32 gives about .0549.
			innerRadius = .04 * anImageSize / NOISE_ZOOM;
		}
		return innerRadius;
	}

	protected double getInnerRadius2(int anImageSize)
	{
		if (innerRadius2 == 0)
		{
			innerRadius2 = getInnerRadius(anImageSize) * getInnerRadius(anImageSize);
		}
		return innerRadius2;
	}

	public int getNumberOfImages()
	{
		return numberOfImages;
	}

	public float getOpacityWeight()
	{
		return opacityWeight;
	}

	protected double getOutterRadius(int anImageSize)
	{
		if (outterRadius == 0)
		{
			// Half the image in noise units, equal to the center, so the falloff reaches 0 exactly
			// at the image's edge midpoints.
			outterRadius = anImageSize / 2 / NOISE_ZOOM;
		}
		return outterRadius;
	}

	protected double getOutterRadius2(int anImageSize)
	{

		if (outterRadius2 == 0)
		{
			outterRadius2 = getOutterRadius(anImageSize) * getOutterRadius(anImageSize);
		}
		return outterRadius2;
	}

	protected double getOutterRadius4(int anImageSize)
	{
		if (outterRadius4 == 0)
		{
			outterRadius4 = getOutterRadius2(anImageSize) * getOutterRadius2(anImageSize);
		}
		return outterRadius4;
	}

	protected double getOutterRadius6(int anImageSize)
	{
		if (outterRadius6 == 0)
		{
			outterRadius6 = getOutterRadius4(anImageSize) * getOutterRadius2(anImageSize);
		}
		return outterRadius6;
	}

	/*
	 * @see
	 * com.ellevo.genesis.j3d.Brush#paint(java.awt.image.BufferedImage,java.
	 * awt.Rectangle, int, int, com.ellevo.genesis.common.Particle,
	 * com.ellevo.genesis.j3d.ITexturedCollisionObject)
	 */
	public void paint(BufferedImage bi, Rectangle anImageRectangle, int x, int y, Particle aParticle,
			ITexturedCollisionObject aTexturedCollisionObject)
	{
		Graphics g = bi.getGraphics();
		// Draws the chosen image over the whole brush, centred on x and y; the image's bounds cut
		// what lies past the edge.
		g.drawImage(getImage(), x - getWidth() / 2, y - getHeight() / 2, getWidth(), getHeight(),
				null);
		// Releases the Graphics obtained from getGraphics above.
		g.dispose();

	}

	public void setNumberOfImages(int aNumberOfImages)
	{
		numberOfImages = aNumberOfImages;
	}

	public void setOpacityWeight(float opacityWeight)
	{
		this.opacityWeight = opacityWeight;
	}

	private BufferedImage[] getImages()
	{
		if (images == null)
		{
			// The array's length is fixed at the first call; later calls to setNumberOfImages
			// don't resize it.
			images = new BufferedImage[getNumberOfImages()];
		}
		return images;
	}
}
