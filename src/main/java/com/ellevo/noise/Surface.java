package com.ellevo.noise;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * A square grid terrain of (divisions+1)² vertices, row-major over local x in 0..L and z in
 * 0..-L, drawn as one triangle strip per row pair that alternates the vertex of row+1 with that
 * of row. Subclasses give the heights and the appearance; the user data of the geometry is the
 * coordinate index list.
 */
public abstract class Surface extends Shape3D {
	protected int divisions;
	protected int vertexCount;
	private float sideLength;
	/**
	 * The rendered coordinates, read by reference, so height queries see what is drawn.
	 */
	private float[] coordinates;
	/**
	 * Scratch objects reused by the height and normal queries.
	 */
	private Transform3D localToWorld = new Transform3D();
	private Transform3D worldToLocal = new Transform3D();
	private Point3d localPoint = new Point3d();

	public Surface() {
	}

	public Surface(float sideLength, int divisions) {
		initialize(sideLength, divisions);
		create();
	}

	protected void initialize(float aSideLength, int aDivisions) {
		sideLength = aSideLength;
		divisions = aDivisions;
		vertexCount = (divisions + 1) * (divisions + 1);
	}

	/**
	 * Calculates every height, then lets the subclass customize the geometry, then derives the
	 * normals from the heights as they stand.
	 */
	protected void create() {
		float step = sideLength / divisions;
		coordinates = new float[vertexCount * 3];
		for (int row = 0, i = 0; row < divisions + 1; row++) {
			for (int col = 0; col < divisions + 1; col++, i += 3) {
				coordinates[i] = col * step;
				coordinates[i + 2] = -row * step;
				coordinates[i + 1] = calculateHeight(coordinates[i], 0, coordinates[i + 2]);
			}
		}
		int[] stripCounts = new int[divisions];
		int[] indices = new int[divisions * 2 * (divisions + 1)];
		for (int row = 0, index = 0; row < divisions; row++) {
			stripCounts[row] = 2 * (divisions + 1);
			for (int col = 0; col < divisions + 1; col++, index += 2) {
				indices[index] = (row + 1) * (divisions + 1) + col;
				indices[index + 1] = row * (divisions + 1) + col;
			}
		}
		IndexedTriangleStripArray itsa = createIndexedTriangleStripArray(indices.length, stripCounts);
		itsa.setCoordRefFloat(coordinates);
		itsa.setCoordinateIndices(0, indices);
		itsa.setUserData(indices);
		customizeGeometry(itsa);
		float[] normals = new float[vertexCount * 3];
		Vector3f normal = new Vector3f();
		for (int row = 0, i = 0; row < divisions + 1; row++) {
			for (int col = 0; col < divisions + 1; col++, i += 3) {
				float dx = getGridHeight(row, Math.min(col + 1, divisions)) - getGridHeight(row, Math.max(col - 1, 0));
				float dz = getGridHeight(Math.max(row - 1, 0), col) - getGridHeight(Math.min(row + 1, divisions), col);
				float run = step * (Math.min(col + 1, divisions) - Math.max(col - 1, 0));
				float runZ = step * (Math.min(row + 1, divisions) - Math.max(row - 1, 0));
				normal.set(-dx / run, 1, -dz / runZ);
				normal.normalize();
				normals[i] = normal.x;
				normals[i + 1] = normal.y;
				normals[i + 2] = normal.z;
			}
		}
		itsa.setNormalRefFloat(normals);
		itsa.setNormalIndices(0, indices);
		setGeometry(itsa);
		setAppearance(createAppearance());
		setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
	}

	protected IndexedTriangleStripArray createIndexedTriangleStripArray(int anIndexCount, int[] aStripCounts) {
		return new IndexedTriangleStripArray(vertexCount, getVertexFormat(), anIndexCount, aStripCounts);
	}

	/**
	 * Runs after every height is calculated and before the normals are derived.
	 */
	protected void customizeGeometry(IndexedTriangleStripArray itsa) {
	}

	protected int getVertexFormat() {
		return GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.BY_REFERENCE;
	}

	public float getSideLength() {
		return sideLength;
	}

	protected abstract float calculateHeight(double x, double y, double z);

	protected abstract Appearance createAppearance();

	/**
	 * The world height of the drawn surface below or above a world point. Points beyond the grid
	 * take the height of its nearest edge.
	 */
	public double getHeight(Point3d aWorldPoint) {
		Point3d local = toLocal(aWorldPoint);
		local.y = getLocalHeight(local.x, local.z, null);
		getTransform().transform(local);
		return local.y;
	}

	/**
	 * Writes the unit, upward world normal of the drawn triangle below a world point.
	 */
	public void getNormal(Point3d aWorldPoint, Vector3f aNormal) {
		Point3d local = toLocal(aWorldPoint);
		getLocalHeight(local.x, local.z, aNormal);
		// normals go to world space by the inverse transpose of the local-to-world matrix
		worldToLocal.transpose();
		worldToLocal.transform(aNormal);
		aNormal.normalize();
	}

	/**
	 * Drops the point straight onto the surface, as a ground box drops it onto its top face.
	 */
	public void getCollisionLocation(Point3d aFromPosition, Vector3f aDirection, Point3d aCollisionLocation) {
		aCollisionLocation.set(aFromPosition);
		aCollisionLocation.y = getHeight(aFromPosition);
	}

	private float getGridHeight(int row, int col) {
		return coordinates[(row * (divisions + 1) + col) * 3 + 1];
	}

	/**
	 * Interpolates over the strip triangle that holds the local point; each cell is split along
	 * its diagonal from (row, col) to (row+1, col+1). A given normal gets that triangle's upward
	 * local normal, not yet unit.
	 */
	private double getLocalHeight(double x, double z, Vector3f aNormal) {
		float step = sideLength / divisions;
		double fx = Math.max(0, Math.min(divisions, x / step));
		double fz = Math.max(0, Math.min(divisions, -z / step));
		int col = Math.min((int)fx, divisions - 1), row = Math.min((int)fz, divisions - 1);
		fx -= col;
		fz -= row;
		float h00 = getGridHeight(row, col), h11 = getGridHeight(row + 1, col + 1);
		float h10 = getGridHeight(row + 1, col), h01 = getGridHeight(row, col + 1);
		// slopes of the height per grid step along columns (x) and rows (-z)
		float slopeX = fz > fx ? h11 - h10 : h01 - h00;
		float slopeZ = fz > fx ? h10 - h00 : h11 - h01;
		if (aNormal != null) {
			aNormal.set(-slopeX / step, 1, slopeZ / step);
		}
		return h00 + fx * slopeX + fz * slopeZ;
	}

	/**
	 * The local-to-world transform, the identity while the surface is not live.
	 */
	private Transform3D getTransform() {
		if (isLive()) {
			getLocalToVworld(localToWorld);
		} else {
			localToWorld.setIdentity();
		}
		return localToWorld;
	}

	private Point3d toLocal(Point3d aWorldPoint) {
		worldToLocal.invert(getTransform());
		worldToLocal.transform(aWorldPoint, localPoint);
		return localPoint;
	}
}
