/*
 * Builds a randomly bumpy closed mesh: a ball of two poles and rings of vertices, each placed at
 * its own random share of the radius, joined into triangles by index. The constructor asks
 * createGeometry for the mesh and gives it a dull, lit material; createGeometry draws a fresh
 * scale for every vertex, fills the index array through triangle, and lets NormalGenerator add the
 * normals the lighting needs.
 */
package com.ellevo.genesis.j3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;

/**
 * A lit, irregular lump: a coarse ball whose vertices are pulled in by random amounts, so it lies
 * within +-radius.
 */
public class Rock extends Shape3D
{
	private static final int LATITUDES = 5;
	private static final int LONGITUDES = 7;
	/**
	 * The least share of the radius a vertex keeps.
	 */
	private static final float MINIMUM_SCALE = 0.6f;

	public Rock(float aRadius)
	{
		setGeometry(createGeometry(aRadius).getGeometryArray());
		Appearance appearance = new Appearance();
		Material material = new Material();
		material.setDiffuseColor(0.3f, 0.3f, 0.25f);
		material.setSpecularColor(0.05f, 0.05f, 0.05f);
		appearance.setMaterial(material);
		setAppearance(appearance);
	}

	/**
	 * Poles at indices 0 and 1, then LONGITUDES vertices on each inner latitude ring.
	 */
	private GeometryInfo createGeometry(float aRadius)
	{
		int rings = LATITUDES - 1;
		// With 5 latitudes there are 4 rings of 7, so 2 + 4 * 7 = 30 vertices.
		Point3f[] coordinates = new Point3f[2 + rings * LONGITUDES];
		coordinates[0] = new Point3f(0, aRadius * scale(), 0);
		coordinates[1] = new Point3f(0, -aRadius * scale(), 0);
		for (int ring = 0; ring < rings; ring++)
		{
			// Ring 0 sits at pi/5 from the top and the last ring at 4pi/5; the angles 0 and pi are
			// left to the pole vertices.
			double polar = Math.PI * (ring + 1) / LATITUDES;
			for (int slice = 0; slice < LONGITUDES; slice++)
			{
				double azimuth = 2 * Math.PI * slice / LONGITUDES;
				// Each vertex draws its own scale, so no two rocks come out alike.
				float r = aRadius * scale();
				coordinates[2 + ring * LONGITUDES + slice] = new Point3f(
						(float) (r * Math.sin(polar) * Math.cos(azimuth)),
						(float) (r * Math.cos(polar)),
						(float) (-r * Math.sin(polar) * Math.sin(azimuth)));
			}
		}
		// Each slice gives 2 cap triangles and 2 per band between neighbouring rings (3 bands), so
		// 7 * 8 triangles * 3 = 168 indices.
		int[] indices = new int[LONGITUDES * (2 + 2 * (rings - 1)) * 3];
		int i = 0;
		for (int slice = 0; slice < LONGITUDES; slice++)
		{
			// The modulo joins the last slice back to slice 0, closing each ring.
			int next = (slice + 1) % LONGITUDES;
			int top = 2 + slice, topNext = 2 + next;
			int bottom = 2 + (rings - 1) * LONGITUDES + slice, bottomNext = 2 + (rings - 1) * LONGITUDES + next;
			i = triangle(indices, i, 0, top, topNext);
			// The order is reversed against the top cap so the bottom cap's triangles also face
			// outward.
			i = triangle(indices, i, 1, bottomNext, bottom);
			for (int ring = 0; ring < rings - 1; ring++)
			{
				int a = 2 + ring * LONGITUDES + slice, b = 2 + ring * LONGITUDES + next;
				// Each quad between a ring and the next is split along its diagonal from a to b +
				// LONGITUDES.
				i = triangle(indices, i, a, a + LONGITUDES, b + LONGITUDES);
				i = triangle(indices, i, a, b + LONGITUDES, b);
			}
		}
		GeometryInfo info = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		info.setCoordinates(coordinates);
		info.setCoordinateIndices(indices);
		new NormalGenerator().generateNormals(info);
		return info;
	}

	private float scale()
	{
		// Math.random is in [0, 1), so the result is in [0.6, 1.0).
		return MINIMUM_SCALE + (1 - MINIMUM_SCALE) * (float) Math.random();
	}

	private int triangle(int[] anIndices, int anIndex, int aFirst, int aSecond, int aThird)
	{
		anIndices[anIndex] = aFirst;
		anIndices[anIndex + 1] = aSecond;
		anIndices[anIndex + 2] = aThird;
		// Returning the next free slot lets the calls chain through the index array.
		return anIndex + 3;
	}
}
