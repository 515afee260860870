/*
 * Builds terrains without a scene and checks the arrays their IndexedTriangleStripArray holds. It
 * then checks the height, intersect, collision normal and collision location queries of
 * SmoothSurface and Mountain. Where placement matters, the terrain goes under a TransformGroup
 * added to a Locale of a new VirtualUniverse, so the queries see a live world transform.
 */
package com.ellevo.noise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.Locale;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * The grid that the terrains share, and the collision queries of Mountain and SmoothSurface.
 */
public class SurfaceTest {

	@Test
	public void ridgedTerrainRescalesHeightsAndIndexesStripsAndColors() {
		int divisions = 8;
		// 8 divisions give 9 × 9 vertices spaced 10 apart on the 80 side; coordinates are
		// interleaved x, y, z, so each height sits at every third entry starting from index 1.
		RidgedFractalTerrain terrain = new RidgedFractalTerrain(80, divisions);
		IndexedTriangleStripArray itsa = (IndexedTriangleStripArray)terrain.getGeometry();
		float[] coordinates = itsa.getCoordRefFloat();
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 1; i < coordinates.length; i += 3) {
			min = Math.min(min, coordinates[i]);
			max = Math.max(max, coordinates[i]);
		}
		assertEquals(0, min, 1e-4);
		assertEquals(100, max, 1e-4);
		// vertex (row 1, col 2) lies at x = 20, z = -10
		assertEquals(20, coordinates[(1 * 9 + 2) * 3], 1e-5);
		assertEquals(-10, coordinates[(1 * 9 + 2) * 3 + 2], 1e-5);

		// One strip per row of quads; the first holds 18 indices, two for each of the 9 columns.
		assertEquals(divisions, itsa.getNumStrips());
		int[] stripCounts = new int[divisions];
		itsa.getStripIndexCounts(stripCounts);
		assertEquals(2 * (divisions + 1), stripCounts[0]);
		int[] indices = (int[])itsa.getUserData();
		assertEquals(divisions * 2 * (divisions + 1), indices.length);
		// row 3, col 4: the vertex of row 4 first, then the one of row 3
		int at = 3 * 2 * (divisions + 1) + 2 * 4;
		// at is 3 × 18 + 2 × 4 = 62, so entries 62 and 63 must be vertices 40 and 31.
		assertEquals(4 * 9 + 4, indices[at]);
		assertEquals(3 * 9 + 4, indices[at + 1]);
		int[] coordinateIndices = new int[indices.length];
		// The index that Java 3D holds at the same position must match the user-data copy.
		itsa.getCoordinateIndices(0, coordinateIndices);
		assertEquals(indices[at], coordinateIndices[at]);

		// the color of each strip entry follows the height of its own vertex
		int[] colorIndices = new int[indices.length];
		itsa.getColorIndices(0, colorIndices);
		for (int i = 0; i < indices.length; i++) {
			float height = coordinates[indices[i] * 3 + 1];
			// The colour index is round(26 × height / 100): height 50 gives 13 and height 100
			// gives 26, so indices run from 0 to 26.
			assertEquals(Math.round(26 * height / 100), colorIndices[i]);
		}
		float[] normals = itsa.getNormalRefFloat();
		for (int i = 0; i < normals.length; i += 3) {
			assertTrue("normals point up", normals[i + 1] > 0);
		}
	}

	@Test
	public void smoothSurfaceAnswersHeightNormalIntersectAndCollisionLocation() {
		// 50 divisions over the 100 side put vertices 2 apart.
		SmoothSurface surface = new SmoothSurface(100, 50);
		// centre of the ripples at local (50, -50): height 0
		Point3d centre = new Point3d(50, 20, -50);
		assertEquals(0, surface.getHeight(centre), 1e-5);
		Vector3f normal = new Vector3f();
		assertFalse(surface.intersect(centre));
		// A point exactly at surface height counts as intersecting, as does a point below it.
		assertTrue(surface.intersect(new Point3d(50, 0, -50)));
		assertTrue(surface.intersect(new Point3d(50, -1, -50)));

		// on the slope between ring crests the normal leans away from the centre, unit length
		Point3d slope = new Point3d(50 + 100 * 0.07, 5, -50);
		surface.getCollisionNormal(slope, normal);
		assertEquals(1, normal.length(), 1e-5);
		assertTrue(normal.y > 0 && normal.x > 0.3);

		// a point between vertices lies on the drawn triangle: halfway along a grid edge
		Point3d a = new Point3d(10, 0, -20), b = new Point3d(12, 0, -20), mid = new Point3d(11, 0, -20);
		assertEquals((surface.getHeight(a) + surface.getHeight(b)) / 2, surface.getHeight(mid), 1e-5);

		Point3d location = new Point3d();
		// Probing upward from below the surface keeps x and z and sets y to the surface height
		// there.
		surface.getCollisionLocation(new Point3d(30, -3, -60), new Vector3f(0, 1, 0), location);
		assertEquals(30, location.x, 0);
		assertEquals(-60, location.z, 0);
		assertEquals(surface.getHeight(new Point3d(30, 0, -60)), location.y, 1e-9);
	}

	@Test
	public void mountainQueriesFollowItsWorldPlacement() {
		// 20 divisions over the 1000 side space vertices 50 apart, 21 to a row, so row 4, column 6
		// is local (300, -200); the translation (-500, -30, 500) moves it to world (-200, 300) and
		// lowers heights by 30.
		Mountain mountain = new Mountain(1000, 20);
		TransformGroup placement = new TransformGroup();
		Transform3D t3d = new Transform3D();
		t3d.setTranslation(new Vector3d(-500, -30, 500));
		placement.setTransform(t3d);
		placement.addChild(mountain);
		BranchGroup root = new BranchGroup();
		root.addChild(placement);
		new Locale(new VirtualUniverse()).addBranchGraph(root);

		float[] coordinates = ((IndexedTriangleStripArray)mountain.getGeometry()).getCoordRefFloat();
		// vertex (row 4, col 6) is local (300, -200), world (-200, 300)
		float local = coordinates[(4 * 21 + 6) * 3 + 1];
		Point3d world = new Point3d(-200, 0, 300);
		assertEquals(local - 30, mountain.getHeight(world), 1e-4);
		// A point 0.01 above the surface must not intersect, and a point 0.01 below must.
		world.y = local - 30 + 0.01;
		assertFalse(mountain.intersect(world));
		world.y = local - 30 - 0.01;
		assertTrue(mountain.intersect(world));
		Vector3f normal = new Vector3f();
		mountain.getCollisionNormal(world, normal);
		assertEquals(1, normal.length(), 1e-5);
		assertTrue(normal.y > 0);

		// local (250, -500) maps to column 128, row 256 of the effects texture
		Point3i texel = new Point3i();
		mountain.convertWorldToTexture(new Point3d(-250, 0, 0), texel);
		// Local 250 and 500 are a quarter and a half of the 1000 side, giving 128 and 256.
		assertEquals(128, texel.x);
		assertEquals(256, texel.y);
	}

	@Test
	public void normalsStayUprightToTheSurfaceUnderAnUnevenScale() {
		SmoothSurface surface = new SmoothSurface(100, 50);
		Transform3D t3d = new Transform3D();
		// Stretching y three times more than x and z means a normal transformed like a point would
		// tilt off perpendicular, which the checks below would catch.
		t3d.setScale(new Vector3d(0.1, 0.3, 0.1));
		TransformGroup placement = new TransformGroup(t3d);
		placement.addChild(surface);
		BranchGroup root = new BranchGroup();
		root.addChild(placement);
		new Locale(new VirtualUniverse()).addBranchGraph(root);

		// inside one drawn triangle, at local (32.5, -57.5); the world slopes come from the heights
		Point3d p = new Point3d(3.25, 0, -5.75);
		double h = surface.getHeight(p), step = 0.005;
		// Tangents come from finite differences of 0.005 along x and along -z; the normal must be
		// at right angles to both, within 1e-3 after dividing by the tangent's length.
		Vector3f alongX = new Vector3f((float)step, (float)(surface.getHeight(new Point3d(p.x + step, 0, p.z)) - h), 0);
		Vector3f alongZ = new Vector3f(0, (float)(surface.getHeight(new Point3d(p.x, 0, p.z - step)) - h), (float)-step);
		Vector3f normal = new Vector3f();
		surface.getCollisionNormal(p, normal);
		assertEquals(1, normal.length(), 1e-5);
		assertTrue(normal.y > 0);
		assertEquals(0, normal.dot(alongX) / alongX.length(), 1e-3);
		assertEquals(0, normal.dot(alongZ) / alongZ.length(), 1e-3);
	}
}
