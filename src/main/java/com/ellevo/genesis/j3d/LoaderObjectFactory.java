package com.ellevo.genesis.j3d;

import com.sun.j3d.loaders.Loader;
import com.sun.j3d.loaders.Scene;

import java.util.Hashtable;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * A factory that creates objects based on the Loader class.
 */
public class LoaderObjectFactory extends GroupFactory {
	private String fileName;
	private Loader loader;
	private double scale;
	private double schedulingBoundsRadius;
	private Bounds schedulingBounds;
/**
 * The variance passed to the base factory is always 0, so every group gets the same radius. aScale
 * is widened to double for Transform3D.setScale.
 */
public LoaderObjectFactory(String aFileName, Loader aLoader, float aRadius, float aScale) {
	super(aRadius, 0.0f);
	loader = aLoader;
	fileName = aFileName;
	scale = aScale;
}
/**
 * Loads the model and wraps it in a scaled transform group.
 * @return the loaded group, or null if nothing could be loaded
 */
public Group createGroupBasic(float aRadius) {
	Scene theScene = null;
	BranchGroup group = null;
	// Load failures are printed and swallowed. With no loader or no scene, the method returns
	// null.
	if (loader != null) { 
		try {
			theScene = loader.load(fileName);  
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (theScene != null) {
			BranchGroup sceneGroup = theScene.getSceneGroup();

			// apply scaling to the loaded geometry
			group = new BranchGroup();
			Transform3D t3d = new Transform3D();
			// This is an identity translation with a uniform scale. A scale of 2 doubles every
			// model coordinate about the model origin.
			t3d.setTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
			t3d.setScale(scale);
			TransformGroup tg = new TransformGroup();
			tg.addChild(sceneGroup);
			tg.setTransform(t3d);
			group.addChild(tg);
			// Capabilities cannot be changed once the group is live or compiled, so they are set
			// here before the group is returned.
			setGroupCapabilityRecursive(group, Group.ALLOW_CHILDREN_READ);
			Behavior[] behaviors = theScene.getBehaviorNodes();
			if (behaviors != null) {
				int size = behaviors.length;
				for (int i = 0; i < size; i++) {
					Behavior b = behaviors[i];
					// Behaviors go in the outer group, outside the scaled transform. Unless
					// setSchedulingBounds was called, their bounds are a sphere of the scheduling
					// bounds radius about the origin.
					b.setSchedulingBounds(getSchedulingBounds());
					group.addChild(b);
				}
			} 
		} else {
			System.out.println("Error: Could not load the model");
		}
	}
	return group;
}
	private BoundingBox getCollisionBounds(Scene aScene) {
	Hashtable objects = aScene.getNamedObjects();
	Shape3D shape = (Shape3D) objects.get("jaw_bone");
	Transform3D t3d = new Transform3D();
	shape.getLocalToVworld(t3d);
	BoundingBox box = null;
	box = getCollisionBounds(shape);
	return box;
}
	private BoundingBox getCollisionBounds(Shape3D aShape) {
	Geometry geometry = aShape.getGeometry();
	BoundingBox box = null;
	// see if we can handle the geometry
	if (geometry instanceof GeometryArray) {
		GeometryArray geometryArray = (GeometryArray) geometry;
		box = getBoundingBox(geometryArray);
	} else {   // other geometry gets an empty box
		box = new BoundingBox();
	}
	return box;
}
	/**
 * Computes the bounding box of the vertex coordinates of a GeometryArray.
 */
	private BoundingBox getBoundingBox(GeometryArray anArray) {
	BoundingBox box = null;
	int count = anArray.getVertexCount();
	boolean byReference = (anArray.getVertexFormat()&GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE;
	double[] coordinates = (double[]) null;
	// By-reference coordinates may be float or double. If neither array is set, the coordinates
	// stay all zero and the box collapses to the origin.
	if (byReference) {
		// have to check what type of coords we have, by ref double, or by ref float
		double[] doubles = anArray.getCoordRefDouble();
		if (doubles != null) {
			coordinates = doubles;
		} else {
			float[] floats = anArray.getCoordRefFloat();
			// Coordinates are packed x, y, z per vertex, so count vertices need 3*count values.
			coordinates = new double[3*count];
			if (floats != null) {
				for (int i = 0; i < count*3; i++) {
					float aFloat = floats[i];
					coordinates[i] = aFloat;
				}
			}
		}
	} else {
		coordinates = new double[3*count];
		anArray.getCoordinates(0, coordinates);  
	}

	// find the min and max of each axis
	double minX = Double.MAX_VALUE;
	// Double.MIN_VALUE is the smallest positive double, so maxima start at -Double.MAX_VALUE. With
	// zero vertices the box keeps these starting values, with lower above upper.
	double maxX = -Double.MAX_VALUE;
	double minY = Double.MAX_VALUE;
	double maxY = -Double.MAX_VALUE;
	double minZ = Double.MAX_VALUE;
	double maxZ = -Double.MAX_VALUE;
	int vi = 0;
	for (int i = 0; i < count; i++) {
		if (coordinates[vi+0] < minX) {
			minX = coordinates[vi+0];
		}
		if (coordinates[vi+0] > maxX) {
			maxX = coordinates[vi+0];
		}
		if (coordinates[vi+1] < minY) {
			minY = coordinates[vi+1];
		}
		if (coordinates[vi+1] > maxY) {
			maxY = coordinates[vi+1];
		}
		if (coordinates[vi+2] < minZ) {
			minZ = coordinates[vi+2];
		}
		if (coordinates[vi+2] > maxZ) {
			maxZ = coordinates[vi+2];
		}
		vi += 3;
	}

	box = new BoundingBox(new Point3d(minX, minY, minZ), new Point3d(maxX, maxY, maxZ));
	return box;
}
public void setSchedulingBoundsRadius(double aSchedulingBoundsRadius) {
	schedulingBoundsRadius = aSchedulingBoundsRadius;
}
	/**
 * Returns the scheduling bounds radius, defaulting to Double.MAX_VALUE when unset.
 * @return double
 */
public double getSchedulingBoundsRadius() {
	// Zero means unset. It is replaced by Double.MAX_VALUE and stored, so later calls also return
	// MAX_VALUE.
	if (schedulingBoundsRadius == 0.0d) {
		schedulingBoundsRadius = Double.MAX_VALUE;
	}
	return schedulingBoundsRadius;
}
public void setSchedulingBounds(Bounds aSchedulingBounds) {
	schedulingBounds = aSchedulingBounds;
}
public Bounds getSchedulingBounds() {
	if (schedulingBounds == null) {
		schedulingBounds = new BoundingSphere(new Point3d(), getSchedulingBoundsRadius());
	}
	return schedulingBounds;
}
}
