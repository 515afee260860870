/*
 * Builds a flat ring: a square grid of quads in the y = 0 plane, covered by a generated white
 * texture whose alpha is nonzero only in a band between an inner and an outer radius. The
 * constructors store the settings, then postConstructionInitialization builds the geometry and
 * appearance once, so the shape is complete when construction returns. createGeometry lays out the
 * vertices, the normals from generateNormal and the texture coordinates. createAppearance sets
 * two-sided filling and transparency, then customizeAppearance adds the tinting material and the
 * texture that getTexture fills through getImage and generateImage.
 */
package com.ellevo.genesis.j3d;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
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
import javax.vecmath.Vector3f;

public class Ring extends Shape3D
{
	/**
	 * Half the side of the square quad grid, and also the sphere radius that generateNormal
	 * measures against.
	 */
	private float radius;

	private Color3f color;

	/**
	 * Width and height in pixels of the generated texture; it is read only while the appearance is
	 * built in the constructor.
	 */
	private int imageSize;
	protected static final boolean DEBUG = false;

	/**
	 * Default inner-to-outer ratio: for a 256-pixel texture, the transparent hole reaches 76.8
	 * pixels out from the center at 128.
	 */
	private static final float RADIUS_RATIO = .6f;
	/**
	 * Fraction of the outer texture radius that stays fully transparent; 0 leaves no hole.
	 */
	private float innerRadiusRatio = 0f;

	private static final int IMAGE_SIZE = 256;

	private static final int GEOMETRY_SIZE = 1;
	/**
	 * Number of quads along each side of the grid; values of zero or less fall back to
	 * GEOMETRY_SIZE (1) in getPreferredGeometrySize.
	 */
	private int preferredGeometrySize;

	public Ring()
	{
		this(1f, new Color3f(1, 1, 1));
	}

	public Ring(float aRadius, Color3f aColor)
	{
		this(aRadius, RADIUS_RATIO, aColor);
	}

	public Ring(float aRadius, float aRadiusRatio, Color3f aColor)
	{
		this(aRadius, aRadiusRatio, aColor, IMAGE_SIZE, GEOMETRY_SIZE);
	}

	public Ring(float aRadius, float aRadiusRatio, Color3f aColor, int anImageSize, int aGeometrySize)
	{
		imageSize = anImageSize;
		radius = aRadius;
		color = aColor;
		preferredGeometrySize = aGeometrySize;
		innerRadiusRatio = aRadiusRatio;
		// Must follow all the assignments above, because the geometry and the texture are built
		// from these fields right here.
		postConstructionInitialization();
	}

	protected Appearance createAppearance()
	{
		// create and set the appearance
		Appearance appearance = new Appearance();
		PolygonAttributes polyAttrib = new PolygonAttributes();
		polyAttrib.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		// CULL_NONE draws both faces, so the flat ring stays visible from above and from below.
		polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);
		appearance.setPolygonAttributes(polyAttrib);

		ColoringAttributes ca = new ColoringAttributes();
		ca.setShadeModel(ColoringAttributes.NICEST);
		appearance.setColoringAttributes(ca);

		// Allow the ring to be made transparent later.
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.NICEST);
		appearance.setTransparencyAttributes(ta);

		customizeAppearance(appearance);
		return appearance;
	}

	protected Geometry createGeometry()
	{
		return createGeometry(getPreferredGeometrySize());
	}

	private Geometry createGeometry(int aSize)
	{
		int normalStride = 3;
		int textureCoordinateStride = 2;
		// Four vertices per quad and aSize × aSize quads; aSize 2 gives 16 vertices.
		int vertexCount = 4 * aSize * aSize;

		int[] textureCoordinateSetMap = getTextureCoordinateSetMap();
		int textureCoordinateSetCount = getTextureCoordinateSetCount();

		QuadArray geometry = new QuadArray(vertexCount, getVertexFormat(), textureCoordinateSetCount,
				textureCoordinateSetMap);

		float[] coordinates = new float[vertexCount * 3];
		float[] normals = new float[vertexCount * 3];
		float[] textureCoordinates = new float[vertexCount * 2];

		int ci = 0;
		int ti = 0;

		// Each quad spans 2·radius/aSize; radius 1 and aSize 2 give quads 1 unit wide, running
		// from -1 to 1, with texture steps of .5.
		float increment = 2f * radius / aSize;
		float textureIncrement = 1f / aSize;
		float rowValue = -radius;

		// Each quad's vertices go (col,row), (col+1,row), (col+1,row+1), (col,row+1); z is the
		// negated row value, so row 0 lies at z = +radius, and texture t grows with the row while
		// s grows with the column.
		for (int row = 0; row < aSize; row++)
		{
			float colValue = -radius;
			for (int col = 0; col < aSize; col++)
			{
				coordinates[ci + 0] = colValue;
				coordinates[ci + 1] = 0;
				coordinates[ci + 2] = -rowValue;

				// The normal comes from the vertex's x and z; with aSize 1 and radius 1, every
				// corner lies √2 out, beyond the sphere, so the normals come out as (±.707, 0,
				// ±.707).
				Vector3f aNormal = generateNormal(coordinates[ci + 0], coordinates[ci + 2]);
				normals[ci + 0] = aNormal.x;
				normals[ci + 1] = aNormal.y;
				normals[ci + 2] = aNormal.z;

				textureCoordinates[ti + 0] = col * textureIncrement;
				textureCoordinates[ti + 1] = row * textureIncrement;

				ti += textureCoordinateStride;
				coordinates[ci + 3] = colValue + increment;
				coordinates[ci + 4] = 0;
				coordinates[ci + 5] = -rowValue;
				aNormal = generateNormal(coordinates[ci + 3], coordinates[ci + 5]);
				normals[ci + 3] = aNormal.x;
				normals[ci + 4] = aNormal.y;
				normals[ci + 5] = aNormal.z;

				textureCoordinates[ti + 0] = (col + 1) * textureIncrement;
				textureCoordinates[ti + 1] = row * textureIncrement;

				ti += textureCoordinateStride;
				coordinates[ci + 6] = colValue + increment;
				coordinates[ci + 7] = 0;
				coordinates[ci + 8] = -(rowValue + increment);
				aNormal = generateNormal(coordinates[ci + 6], coordinates[ci + 8]);
				normals[ci + 6] = aNormal.x;
				normals[ci + 7] = aNormal.y;
				normals[ci + 8] = aNormal.z;

				textureCoordinates[ti + 0] = (col + 1) * textureIncrement;
				textureCoordinates[ti + 1] = (row + 1) * textureIncrement;

				ti += textureCoordinateStride;
				coordinates[ci + 9] = colValue;
				coordinates[ci + 10] = 0;
				coordinates[ci + 11] = -(rowValue + increment);
				aNormal = generateNormal(coordinates[ci + 9], coordinates[ci + 11]);
				normals[ci + 9] = aNormal.x;
				normals[ci + 10] = aNormal.y;
				normals[ci + 11] = aNormal.z;

				textureCoordinates[ti + 0] = (col + 0) * textureIncrement;
				textureCoordinates[ti + 1] = (row + 1) * textureIncrement;

				ti += textureCoordinateStride;
				// Moves 12 floats per quad (4 vertices × 3 components); ti has already moved 2
				// floats per vertex.
				ci += normalStride * 4;
				colValue += increment;
			}
			rowValue += increment;
		}

		geometry.setCoordinates(0, coordinates);
		// Texture coordinate set 0 is the only set, matching the map from
		// getTextureCoordinateSetMap.
		geometry.setTextureCoordinates(0, 0, textureCoordinates);
		geometry.setNormals(0, normals);
		return geometry;
	}

	private void customizeAppearance(Appearance anAppearance)
	{
		// Set the material to have mostly ambient quality.
		Material material = new Material();
		material.setAmbientColor(getColor());
		// Diffuse and specular are kept low so that the ambient color chosen for the ring
		// dominates.
		material.setDiffuseColor(.4f, .4f, .4f);
		material.setSpecularColor(.1f, .1f, .1f);
		anAppearance.setMaterial(material);

		// Set the texture attributes to alpha blend when
		// drawn over the defining Color3f of the material.
		// This gives it the perception that the texture is
		// tinted by the tinting material.
		TextureAttributes textureAttributes = new TextureAttributes();
		// The texture's RGB is white, so under MODULATE the visible color comes from the lit
		// material while the alpha comes from the texture.
		textureAttributes.setTextureMode(TextureAttributes.MODULATE);
		anAppearance.setTextureAttributes(textureAttributes);
		anAppearance.setTexture(getTexture());
	}

	/**
	 * Creates an image to show an outline of a ring.<br>
	 * <br>
	 * 
	 * @param bi
	 *                Default buffered image that that will be modified.
	 */
	private void generateImage(BufferedImage bi)
	{
		// The height is used for both axes, so the image must be square, as getImage makes it.
		int anImageSize = bi.getHeight();

		int red = 255;
		int green = 255;
		int blue = 255;

		// Reduce the radius by the exponent so the Alpha channel will drop down
		// to
		// zero at each boundary.
		float center = (anImageSize + 1) / 2;

		float inner = center * innerRadiusRatio;
		float inner2 = inner * inner;

		float center2 = center * center;

		// The squared width of the band between the inner and outer radius; for 256 pixels and
		// ratio .6, (128 − 76.8)² ≈ 2621.4.
		float center2d = (center - inner) * (center - inner);
		float center4d = center2d * center2d;
		float center6d = center4d * center2d;

		for (int column = 0; column < anImageSize; column++)
		{
			float columnDistance2 = (column - center) * (column - center);
			for (int row = 0; row < anImageSize; row++)
			{
				float rowDistance2 = (row - center) * (row - center);

				float distance2 = rowDistance2 + columnDistance2;

				double opacity = 0;

				if (distance2 > center2 || distance2 < inner2)
				{
					opacity = 0;
				}
				else
				{
					// The distance is measured from the inner edge, so it runs from 0 up to center
					// − inner.
					float distance = (float) Math.sqrt(distance2) - inner;

					float distance2d = distance * distance;
					float distance4d = distance2d * distance2d;
					float distance6d = distance4d * distance2d;
					float alpha = 0;
					float charlie = 1;
					float delta = 2;

					// With alpha 0, charlie 1 and delta 2, this equals 255·(1 − d²/w²)², where w
					// is the band width; after the subtraction a pixel is transparent at the inner
					// edge and reaches 255 at the outer edge. Halfway gives 255·.5625 ≈ 143.4, so
					// opacity ≈ 111.6.
					opacity = 255
							* (1 - alpha * (distance6d / center6d) + charlie * (distance4d / center4d) - delta
									* (distance2d / center2d));
					opacity = 255 - opacity;
				}

				int alpha = (int) opacity;

				// Packs ARGB with white RGB, so only the alpha varies across the image.
				bi.setRGB(column, row, (alpha << 24) + (red << 16) + (green << 8) + blue);
			}
		}
	}

	/**
	 * Returns the unit vector (x, h, y), where h is the height of a sphere of this ring's radius
	 * above (x, y), or 0 outside it, so h lies along the ring's up axis. Example: (0, 0) gives (0,
	 * 1, 0) and (radius, 0) gives (1, 0, 0).
	 */
	protected Vector3f generateNormal(float x, float y)
	{
		float distance2 = x * x + y * y;
		float radius2 = radius * radius;
		float z = 0;

		if (radius2 >= distance2)
		{
			z = (float) Math.sqrt(radius2 - distance2);
		}

		Vector3f vector = new Vector3f(x, z, y);
		vector.normalize();
		return vector;
	}

	protected Color3f getColor()
	{
		return color;
	}

	protected ImageComponent2D getImage(int anImageSize)
	{
		ImageComponent2D image;
		BufferedImage bi;

		// Create a buffer for the ring
		bi = new BufferedImage(anImageSize, anImageSize, BufferedImage.TYPE_INT_ARGB);

		// Copy the image to the buffer.
		generateImage(bi);

		// create the image component.
		image = new ImageComponent2D(ImageComponent.FORMAT_RGBA, bi, true, false);

		return image;
	}

	public int getImageSize()
	{
		return imageSize;
	}

	public int getPreferredGeometrySize()
	{
		// Stores 1 in place of zero or negative sizes, so createGeometry never divides by zero and
		// never allocates empty arrays.
		if (preferredGeometrySize <= 0)
		{
			preferredGeometrySize = GEOMETRY_SIZE;
		}
		return preferredGeometrySize;
	}

	private Texture2D getTexture()
	{
		// A single base level with no mipmaps, in RGBA to match the format of the ImageComponent2D
		// from getImage.
		Texture2D texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, getImageSize(), getImageSize());
		int anImageSize = getImageSize();
		int index = 0;
		texture.setImage(index, getImage(anImageSize));
		texture.setEnable(true);
		texture.setMagFilter(Texture.NICEST);
		texture.setMinFilter(Texture.NICEST);
		return texture;
	}

	private int getTextureCoordinateSetCount()
	{
		return 1;
	}

	private int[] getTextureCoordinateSetMap()
	{
		// Texture unit 0 reads coordinate set 0; units 1 to 3 get -1, which gives them no texture
		// coordinates.
		int[] textureCoordinateSetMap = new int[4];

		textureCoordinateSetMap[0] = 0;
		textureCoordinateSetMap[1] = -1;
		textureCoordinateSetMap[2] = -1;
		textureCoordinateSetMap[3] = -1;
		return textureCoordinateSetMap;
	}

	protected int getVertexFormat()
	{
		int format = GeometryArray.COORDINATES;
		format |= GeometryArray.NORMALS;
		// Matches the three arrays that createGeometry fills: coordinates, normals and 2D texture
		// coordinates.
		format |= GeometryArray.TEXTURE_COORDINATE_2;
		return format;
	}

	private void postConstructionInitialization()
	{
		setGeometry(createGeometry());
		setAppearance(createAppearance());
	}

	public void setImageSize(int aSize)
	{
		// Only later calls to getTexture see the new size; the constructor has already built this
		// shape's texture.
		imageSize = aSize;
	}

	public void setPreferredGeometrySize(int aSize)
	{
		// Only later calls to createGeometry see the new size; the constructor has already built
		// this shape's geometry.
		preferredGeometrySize = aSize;
	}
}
