package com.ellevo.genesis.j3d;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

/**
 * A textured square of side 2 * radius in the XY plane, facing +z, whose texture alpha shapes
 * what shows. Subclasses set their own fields after the super constructor returns, then call
 * postConstructionInitialization.
 */
public class ImplicitSurface extends Shape3D
{
	private float radius;

	private Color3f color;

	private int imageSize;

	private int preferredGeometrySize;

	public ImplicitSurface(float aRadius, Color3f aColor, int anImageSize, int aGeometrySize)
	{
		radius = aRadius;
		color = aColor;
		imageSize = anImageSize;
		preferredGeometrySize = aGeometrySize;
	}

	/**
	 * Builds the geometry and the appearance; call it at the end of every subclass constructor.
	 */
	protected void postConstructionInitialization()
	{
		setGeometry(createGeometry());
		setAppearance(createAppearance());
	}

	/**
	 * Transparency follows the texture's alpha; customizeAppearance adds the rest.
	 */
	protected Appearance createAppearance()
	{
		Appearance appearance = new Appearance();
		PolygonAttributes polyAttrib = new PolygonAttributes();
		polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);
		polyAttrib.setBackFaceNormalFlip(true);
		appearance.setPolygonAttributes(polyAttrib);
		appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f));
		customizeAppearance(appearance);
		return appearance;
	}

	/**
	 * The material takes the colour, and the white texture modulated by it shapes the surface.
	 */
	public void customizeAppearance(Appearance anAppearance)
	{
		Material material = new Material();
		material.setAmbientColor(getColor());
		material.setDiffuseColor(0.4f, 0.4f, 0.4f);
		material.setSpecularColor(0.1f, 0.1f, 0.1f);
		anAppearance.setMaterial(material);
		TextureAttributes textureAttributes = new TextureAttributes();
		textureAttributes.setTextureMode(TextureAttributes.MODULATE);
		anAppearance.setTextureAttributes(textureAttributes);
		anAppearance.setTexture(getTexture());
	}

	/**
	 * A grid of geometrySize by geometrySize quads from -radius to radius in x and y, with
	 * texture coordinates 0 to 1 and normals of a ball of the same radius, so it is lit as one.
	 */
	protected Geometry createGeometry()
	{
		int size = getPreferredGeometrySize();
		QuadArray geometry = new QuadArray(4 * size * size, GeometryArray.COORDINATES | GeometryArray.NORMALS
				| GeometryArray.TEXTURE_COORDINATE_2);
		float[] coordinates = new float[4 * size * size * 3];
		float[] normals = new float[coordinates.length];
		float[] textureCoordinates = new float[4 * size * size * 2];
		// corners of a quad in counter-clockwise order, as steps along x and y
		int[][] corners = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		float increment = 2f * radius / size;
		int ci = 0, ti = 0;
		for (int row = 0; row < size; row++)
		{
			for (int col = 0; col < size; col++)
			{
				for (int[] corner : corners)
				{
					float x = -radius + (col + corner[0]) * increment;
					float y = -radius + (row + corner[1]) * increment;
					float z = (float) Math.sqrt(Math.max(0, radius * radius - x * x - y * y));
					float length = (float) Math.sqrt(x * x + y * y + z * z);
					coordinates[ci] = x;
					coordinates[ci + 1] = y;
					normals[ci] = x / length;
					normals[ci + 1] = y / length;
					normals[ci + 2] = z / length;
					textureCoordinates[ti] = (col + corner[0]) / (float) size;
					textureCoordinates[ti + 1] = (row + corner[1]) / (float) size;
					ci += 3;
					ti += 2;
				}
			}
		}
		geometry.setCoordinates(0, coordinates);
		geometry.setNormals(0, normals);
		geometry.setTextureCoordinates(0, 0, textureCoordinates);
		return geometry;
	}

	/**
	 * A soft white ball: alpha falls from the centre to 0 at the rim.
	 */
	public void generateImage(BufferedImage bi)
	{
		generateDensityImage(bi);
	}

	/**
	 * Fills a square image white, with the density as alpha.
	 */
	static void generateDensityImage(BufferedImage bi)
	{
		int anImageSize = bi.getHeight();
		for (int column = 0; column < anImageSize; column++)
		{
			for (int row = 0; row < anImageSize; row++)
			{
				int alpha = (int) (255 * density(column, row, anImageSize));
				bi.setRGB(column, row, (alpha << 24) | 0xFFFFFF);
			}
		}
	}

	/**
	 * (1 - d²)³ where d is the distance of a pixel from the image centre in half image sizes, and
	 * 0 beyond the rim: 1 at the centre, 0.42 halfway out.
	 */
	static double density(int aColumn, int aRow, int anImageSize)
	{
		double half = anImageSize / 2.0;
		double x = (aColumn + 0.5 - half) / half, y = (aRow + 0.5 - half) / half;
		double falloff = Math.max(0, 1 - (x * x + y * y));
		return falloff * falloff * falloff;
	}

	public Color3f getColor()
	{
		return color;
	}

	public int getPreferredGeometrySize()
	{
		if (preferredGeometrySize <= 0)
		{
			preferredGeometrySize = 1;
		}
		return preferredGeometrySize;
	}

	/**
	 * A new texture from generateImage at the image size.
	 */
	public Texture2D getTexture()
	{
		BufferedImage bi = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
		generateImage(bi);
		Texture2D texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, imageSize, imageSize);
		texture.setImage(0, new ImageComponent2D(ImageComponent.FORMAT_RGBA, bi, true, false));
		texture.setEnable(true);
		texture.setMagFilter(Texture.NICEST);
		texture.setMinFilter(Texture.NICEST);
		return texture;
	}

	/**
	 * Rebuilds the geometry of a surface already built, so a factory may set it after
	 * construction.
	 */
	public void setPreferredGeometrySize(int aSize)
	{
		preferredGeometrySize = aSize;
		if (getGeometry() != null)
		{
			setGeometry(createGeometry());
		}
	}
}
