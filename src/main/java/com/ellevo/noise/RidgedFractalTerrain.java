/*
 * Builds an untextured terrain whose vertex heights come from ridged multifractal noise alone. It
 * tracks the lowest and highest computed height, so customizeGeometry can rescale all heights into
 * 0..100 once they are done. It then assigns per-vertex colors from a lazily created color ramp
 * using its basic index lookup. Noise and color parameters are stored before initialize and create
 * run, because height and color code read them.
 */
package com.ellevo.noise;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;

public class RidgedFractalTerrain extends Surface {
	/**
	 * World coordinates are divided by this before noise sampling, giving broader features than
	 * Mountain's 232.7.
	 */
	protected static float NOISE_ZOOM = 372.7f;
	
	/**
	 * The bounds start inverted so that the first height replaces both; customizeGeometry is
	 * meaningful only after every vertex height has been computed.
	 */
	private float minimumHeight = 100, maximumHeight = -100;
	private int octaves;
	private double offset;
	private double gain;
	private IndexedColorRamp colorRamp;
	private int colorProfile;

	public RidgedFractalTerrain(float sideLength, int divisions) {
		// Defaults: 8 octaves, offset 0.85, gain 1.9, color profile 0.
		this(sideLength, divisions, 8, 0.85, 1.9, 0);
	}

	public RidgedFractalTerrain(float sideLength, int divisions, 
			int octaves,double offset, double gain, int colorProfile) {
		this.octaves = octaves;
		this.offset = offset;
		this.gain = gain;
		this.colorProfile = colorProfile;
		initialize(sideLength, divisions);
		create();
	}

	public void nextFrame(int ticks) {
	}

	protected float calculateHeight(double x, double y, double z) {
		double s = x / NOISE_ZOOM, t = y / NOISE_ZOOM, r = z / NOISE_ZOOM;
		double height = ImprovedNoise.ridged(s, t, r, octaves, offset, gain);
		if (height > maximumHeight) {
			maximumHeight = (float)height;
		}
		if (height < minimumHeight) {
			minimumHeight = (float)height;
		}
		return (float) height;
	}

	protected Appearance createAppearance() {
		Appearance appearance = new Appearance();
		PolygonAttributes polyAttrib = new PolygonAttributes();
		polyAttrib.setCullFace(PolygonAttributes.CULL_NONE);
		polyAttrib.setPolygonMode(PolygonAttributes.POLYGON_FILL);
	    polyAttrib.setBackFaceNormalFlip(true);
	    appearance.setPolygonAttributes(polyAttrib);
		Material material = new Material();
		material.setAmbientColor(0, 0, 0);
		material.setSpecularColor(0.1f, 0.1f, 0.1f);
		appearance.setMaterial(material);
		return appearance;
	}

	protected void customizeGeometry(IndexedTriangleStripArray itsa) {
		// If every height is equal the range is zero, which makes the rescaled heights NaN or
		// infinite. For example, with min 0.2 and max 1.2, y = 0.7 becomes 50.
		float range = maximumHeight - minimumHeight;
		float[] coordinates = itsa.getCoordRefFloat();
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
		// Two indices are emitted per column of each strip row, first the next row's vertex and
		// then the current row's; the vertices are rescaled first, so the ramp sees 0..100.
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
	}

	protected int getVertexFormat() {
		// Only per-vertex RGB color is added; this terrain has no texture coordinates.
		return super.getVertexFormat() | GeometryArray.COLOR_3;
	}

	private int getElevationColorIndex(float elevation, int row, int col) {
		// The basic ramp lookup is used here, where Mountain calls getColorIndex.
		return getColorRamp().getColorIndexBasic(row, elevation, col);
	}

	private IndexedColorRamp getColorRamp() {
		if (colorRamp == null) {
			colorRamp = new IndexedColorRamp(vertexCount, colorProfile);
		}
		return colorRamp;
	}
	
	private float[] getElevationColors() {
		return getColorRamp().getColors();
	}
}
