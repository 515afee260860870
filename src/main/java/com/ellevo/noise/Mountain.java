/*
 * Builds a textured mountain terrain whose vertex heights are ridged multifractal noise plus a
 * radial cosine bump, and records the lowest and highest height as each one is computed.
 * customizeGeometry needs those bounds, so it must run after all heights exist: it rescales
 * heights into 0..100, sets per-vertex colors from a lazily built color ramp, and lays texture
 * coordinates from 0 to 1 across the grid. The appearance layers a grayscale turbulence texture,
 * multiplied by the vertex colors, under a 512-pixel effects texture applied as a decal.
 * convertWorldToTexture maps world points onto that effects texture's pixels. Collision tests
 * compare a point's y with the surface height.
 */
package com.ellevo.noise;

import com.ellevo.genesis.j3d.ITexturedCollisionObject;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

public class Mountain extends Surface implements ITexturedCollisionObject {
	/**
	 * Default octave count for the ridged noise; the stored octave count is also reused by
	 * generateImage for turbulence.
	 */
	private static final int OCTAVES = 8;
	private static final int IMAGE_SIZE = 256;
	/**
	 * Side of the effects texture in pixels, and also the scale convertWorldToTexture uses to turn
	 * a local position into a pixel position.
	 */
	private static final int FX_IMAGE_SIZE = 512;
	/**
	 * World coordinates are divided by this before noise sampling, so a larger value stretches
	 * terrain features; it is not final, so changing it affects only heights computed afterward.
	 */
	protected static float NOISE_ZOOM = 232.7f;
	
	private int colorProfile;
	private IndexedColorRamp colorRamp;
	private double gain;
	/**
	 * The bounds start inverted so that the first computed height replaces both, as long as
	 * heights fall between -100 and 100.
	 */
	private float minimumHeight = 100, maximumHeight = -100;
	private int octaves;
	private double offset;
	private Texture2D textureFX;
	
	public Mountain(float sideLength, int divisions) {
		// Defaults: 8 octaves, offset 0.85, gain 1.9, color profile 3.
		this(sideLength, divisions, OCTAVES, 0.85, 1.9, 3);
	}

	private Mountain(float sideLength, int divisions,
			int octaves, double offset, double gain, int colorProfile) {
		// These fields must be assigned before initialize and create, because calculateHeight and
		// the color ramp read them.
		this.octaves = octaves;
		this.offset = offset;
		this.gain = gain;
		this.colorProfile = colorProfile;
		initialize(sideLength, divisions);
		create();
	}

	protected float calculateHeight(double x, double y, double z) {
		// xx and zz measure the offset from local point (L/2, -L/2) as fractions of side length L.
		double xx = x / getSideLength() - 0.5, zz = z / getSideLength() + 0.5;
		double heightAdjust = 0;
		// At the center the distance is 0, so cos gives +1. At corner x=0, z=0 the distance is
		// about 0.707 and the angle about 2.44 rad, so the bump is about -0.77.
		double distance = Math.sqrt(xx*xx + zz*zz);
		// radial cosine bump added on top of the ridged noise
		double angle = 1.10 * Math.PI * distance;
		heightAdjust = Math.cos(angle);
		// The y coordinate is also fed to the noise, so the sampled height depends on the y value
		// that is passed in.
		double s = x / NOISE_ZOOM, t = y / NOISE_ZOOM, r = z / NOISE_ZOOM;
		double height = ImprovedNoise.ridged(s, t, r, octaves, offset, gain);
		height += heightAdjust;
		// Every height widens the min/max window that customizeGeometry later uses for rescaling.
		if (height > maximumHeight) {
			maximumHeight = (float)height;
		}
		if (height < minimumHeight) {
			minimumHeight = (float)height;
		}
		return (float) height;
	}

	/**
	 * Maps a world point to a pixel of the effects texture. The row assumes local z in -L..0. With
	 * L = 1000, x = 250 and z = -500 this gives column 128, row 256. Results are truncated, not
	 * clamped.
	 */
	public void convertWorldToTexture(Point3d aWorldPoint, Point3i aTexturePosition) {
		// The point is copied so that the caller's world point is left unchanged by the in-place
		// transform.
		Point3d localPoint = new Point3d(aWorldPoint);
		// get local-to-world transformation
		Transform3D t3d = new Transform3D();
		getLocalToVworld(t3d);
		// get world-to-local transformation
		t3d.invert();
		// convert world point to local point using transformation matrix
		t3d.transform(localPoint);
		// z = north-south; x = east-west
		double x = localPoint.x, z = localPoint.z;
		float length = getSideLength();
		int column = (int)(x / length * FX_IMAGE_SIZE);
		int row = (int)((length + z) / length * FX_IMAGE_SIZE);
		aTexturePosition.x = column;
		aTexturePosition.y = row;
	}
	
	protected Appearance createAppearance() {
		Appearance appearance = new Appearance();
		PolygonAttributes polyAttrib = new PolygonAttributes();
		// With no culling and back-face normal flipping, the terrain is filled and lit from both
		// sides.
		polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);
		polyAttrib.setPolygonMode(PolygonAttributes.POLYGON_FILL);
	    polyAttrib.setBackFaceNormalFlip(true);
	    appearance.setPolygonAttributes(polyAttrib);
		Material material = new Material();
		material.setAmbientColor(0, 0, 0);
		material.setSpecularColor(0.1f, 0.1f, 0.1f);
		material.setShininess(1.0f);
		appearance.setMaterial(material);
		// Unit 0 holds the grayscale turbulence texture generated once per appearance.
		Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, IMAGE_SIZE, IMAGE_SIZE);
		texture.setImage(0, getImage());
		texture.setEnable(true);
		texture.setMagFilter(Texture2D.NICEST);
		texture.setMinFilter(Texture2D.NICEST);
		TextureAttributes ta = new TextureAttributes();
		// Modulate multiplies the object color (the per-vertex elevation colors after lighting) by
		// the texture's gray level, which darkens the ramp colors.
		ta.setTextureMode(TextureAttributes.COMBINE);
		ta.setCombineRgbMode(TextureAttributes.COMBINE_MODULATE);
		ta.setCombineRgbSource(0, TextureAttributes.COMBINE_OBJECT_COLOR);
		ta.setCombineRgbSource(1, TextureAttributes.COMBINE_TEXTURE_COLOR);
		TextureAttributes taFX = new TextureAttributes();
		// Decal blends the effects texture over unit 0 by its alpha, so fully transparent pixels
		// leave the shaded terrain visible.
		taFX.setTextureMode(TextureAttributes.DECAL);
		TextureUnitState[] unitStates = new TextureUnitState[2];
		unitStates[0] = new TextureUnitState(texture, ta, null);
		// This is the same cached texture that getSpecialEffectsTexture returns to outside
		// callers.
		unitStates[1] = new TextureUnitState(getSpecialEffectsTexture(), taFX, null);
		appearance.setTextureUnitState(unitStates);
		return appearance;
	}

	protected IndexedTriangleStripArray createIndexedTriangleStripArray(int anIndexCount, int[] aStripCounts) {
		// Units 0 and 1 both read texture coordinate set 0, and units 2 and 3 get no coordinates;
		// two sets are declared in total.
		int[] texCoordSetMap = {0, 0, -1, -1};
		IndexedTriangleStripArray geometry = new IndexedTriangleStripArray(vertexCount, 
				getVertexFormat(), 2, texCoordSetMap, anIndexCount, aStripCounts);
		return geometry;
	}

	protected void customizeGeometry(IndexedTriangleStripArray itsa) {
		// If every height is equal the range is zero, and float division then yields NaN or
		// infinity rather than throwing. For example, with min -0.5 and max 1.5 the range is 2,
		// and y = 0.5 becomes 100 × 1.0 / 2 = 50.
		float range = maximumHeight - minimumHeight;
		float[] coordinates = itsa.getCoordRefFloat();
		// Vertices are stored row-major, (divisions+1) per row, three floats each, with y at
		// offset 1.
		for (int row = 0; row < divisions + 1; row++) {
			int width = row * (divisions + 1);
			for (int col = 0; col < divisions + 1; col++) {
				int ci = (col + width) * 3;  // coordinate index
				float y = coordinates[ci+1];
				float newValue = 100.0f * (y - minimumHeight) / range;
				coordinates[ci+1] = newValue;
			}
		}
		itsa.setColorRefFloat(getElevationColors());
		// Colors are looked up after rescaling, so the ramp sees elevations from 0 to 100. For
		// each strip row and column, two indices are emitted: first the vertex in the next row,
		// then the current one. For divisions = 2 this gives 2 × 2 × 3 = 12 entries.
		int[] colorIndices = new int[(divisions*2) * (divisions+1)];
		int index = 0;
		for (int row = 0; row < divisions; row++) {
			int width = row * (divisions + 1);
			for (int col = 0; col < divisions+1; col++) {
				float nw = coordinates[(col + width + divisions + 1) * 3 + 1];
				colorIndices[index + 0] = getElevationColorIndex(nw, row+1, col);
				float sw = coordinates[(col + width) * 3 + 1];
				colorIndices[index + 1] = getElevationColorIndex(sw, row, col);
				index += 2;
			}
		}
		itsa.setColorIndices(0, colorIndices);
		// The user data is expected to hold the geometry's vertex index array, and it is reused
		// here as the texture coordinate index array.
		int[] indices = (int[])itsa.getUserData();
		float[] textureCoordinates = itsa.getTexCoordRefFloat(0);
		// On the first call one array with two floats per vertex is allocated and registered for
		// both coordinate sets. Later calls refill the registered array in place.
		if (textureCoordinates == null) {
			textureCoordinates = new float[2*coordinates.length/3];
			itsa.setTexCoordRefFloat(0, textureCoordinates);
			itsa.setTextureCoordinateIndices(0, 0, indices);
			itsa.setTexCoordRefFloat(1, textureCoordinates);
		}
		// u grows with column and v with row, by 1/divisions each step; with divisions = 4 both go
		// 0, 0.25, … 1.0.
		float textureIncrement = 1.0f / divisions;
		float textureRowOffset = 0, textureColumnOffset = 0;
		for (int row = 0, i = 0; row < divisions + 1; row++) {
			textureColumnOffset = 0;
			for (int col = 0; col < divisions + 1; col++, i++) {
				textureCoordinates[2 * i + 0] = textureColumnOffset;
				textureCoordinates[2 * i + 1] = textureRowOffset;
				textureColumnOffset += textureIncrement;
			}
			textureRowOffset += textureIncrement;
		}
	}
	
	protected void generateImage(BufferedImage bi) {
		for (int column = 0; column < IMAGE_SIZE; column++) {
			for (int row = 0; row < IMAGE_SIZE; row++) {
				// The noise is sampled on a fixed z plane, with one noise unit every 32.7 pixels.
				double x = (float)(column) / 32.7f, y = (float)(row) / 32.7f;
				double z = 32.56;
				double turbulance = ImprovedNoise.turbulance(x, y, z, octaves);
				// A turbulence of 0 gives a gray of 255, 0.5 gives 159, and 1 or more clamps to
				// 63.
				double color = 255 - Math.min(192 * turbulance, 192);
				int alpha = 255, red = (int)color, green = (int)color, blue = (int)color;
				// The image type is RGB, so only 0xRRGGBB is packed.
				bi.setRGB(column, row, (red << 16) + (green << 8) + blue);
			}
		}
	}

	public void getCollisionNormal(Point3d aPoint, Vector3f aNormal) {
		getNormal(aPoint, aNormal);
	}

	/**
	 * The ramp is created on first use, sized by the vertex count and the stored color profile,
	 * then reused.
	 */
	private IndexedColorRamp getColorRamp() {
		if (colorRamp == null) {
			colorRamp = new IndexedColorRamp(vertexCount, colorProfile);
		}
		return colorRamp;
	}

	private int getElevationColorIndex(float elevation, int row, int col) {
		return getColorRamp().getColorIndex(row, elevation, col);
	}

	private float[] getElevationColors() {
		return getColorRamp().getColors();
	}

	private ImageComponent2D getImage() {
		BufferedImage bi = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
		generateImage(bi);
		// The image is held by reference with y-down orientation.
		ImageComponent2D image = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, bi, true, false);
		return image;
	}
	
	/**
	 * Every pixel is fully transparent black, so until something draws into it the decal layer
	 * shows nothing.
	 */
	protected ImageComponent2D getSpecialEffectsImage() {
		BufferedImage bi = new BufferedImage(FX_IMAGE_SIZE, FX_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
		for (int column = 0; column < FX_IMAGE_SIZE; column++) {
			for (int row = 0; row < FX_IMAGE_SIZE; row++) {
				// transparency
				int alpha = 0, red = 0, green = 0, blue = 0;
				bi.setRGB(column, row, (alpha << 24) + (red << 16) + (green << 8) + blue);
			}
		}
		return new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bi, true, false);
	}
	
	public Texture2D getSpecialEffectsTexture() {
		// The texture is built once and cached, so createAppearance and external callers share one
		// instance.
		if (textureFX == null) {
			textureFX = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, FX_IMAGE_SIZE, FX_IMAGE_SIZE);
			textureFX.setImage(0, getSpecialEffectsImage());
			textureFX.setEnable(true);
			textureFX.setMagFilter(Texture2D.NICEST);
			textureFX.setMinFilter(Texture2D.NICEST);
		}
		return textureFX;
	}
	
	protected int getVertexFormat() {
		// Per-vertex RGB colors and 2D texture coordinates are added to the base surface format.
		return super.getVertexFormat() | GeometryArray.COLOR_3 | 
				GeometryArray.TEXTURE_COORDINATE_2;
	}
	
	public boolean intersect(Point3d aPoint) {
		double height = getHeight(aPoint);
		// A point on or below the terrain height at its position counts as a hit.
		boolean answer = (aPoint.y <= height);
		return answer;
	}

	/**
	 * The terrain does not change over time, so frame ticks are ignored.
	 */
	public void nextFrame(int ticks) {
	}
}
