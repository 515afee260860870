package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ColorFactory;
import com.ellevo.genesis.common.IVariation;
import com.ellevo.genesis.common.RandomVariation;
import com.sun.j3d.utils.geometry.Box;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.Group;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Base factory for Nodes
 */

public abstract class NodeFactory implements IFactory {
	private boolean debugging;
	private ColorFactory colorFactory;
	private float radius;
	private float radiusVariance;
	private IVariation variation;
/**
 * Constructs a new NodeFactory with the given values.
 * @param aRadius float
 * @param aRadiusVariance float
 * @param aColor Color3f
 * @param aColorVariance Color3f
 */
public NodeFactory(float aRadius, float aRadiusVariance, Color3f aColor, Color3f aColorVariance) {
	super();
	radius = aRadius;
	radiusVariance = aRadiusVariance;
	colorFactory = new ColorFactory(aColor, aColorVariance);
}
	/**
	 * Clamps a float to the range between the low and high values.
	 */
	protected float clamp(float aFloat, float aLowValue, float aHighValue) {
	// NaN fails both comparisons and is returned unchanged.
	float answer = aFloat;
	if (aFloat < aLowValue) {
		answer = aLowValue;
	} else if (aFloat > aHighValue) {
		answer = aHighValue;
	}
	return answer;
}
	/**
	 * This method creates a line based box for showing collision bounds.
	 */
	protected Node getCollisionBoundsVisual(BoundingBox aBoundingBox) {
	// handle appearance
	Appearance appearance = new Appearance();
	LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, true);
	appearance.setLineAttributes(la);
	PolygonAttributes pa = new PolygonAttributes();
	// Line mode with no culling draws every edge of the box as a wire frame.
	pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
	pa.setCullFace(PolygonAttributes.CULL_NONE);
	appearance.setPolygonAttributes(pa);
	Material m = new Material();
	m.setAmbientColor(1.0f, 1.0f, 0.0f);
	appearance.setMaterial(m);

	Point3d upper = new Point3d();
	Point3d lower = new Point3d();
	Point3d delta = new Point3d();
	aBoundingBox.getUpper(upper);
	aBoundingBox.getLower(lower);
	delta.sub(upper, lower);
	// Box takes half extents, so bounds of 4 by 2 by 2 give 2, 1, 1. The box is centered on the
	// local origin, not on the center of the bounds.
	Box box = new Box((float) delta.x/2.0f, (float) delta.y/2.0f, (float) delta.z/2.0f, appearance);
	return box;
}
	/**
	 * Handles applying debug properties to a particular node either returning it itself or
	 * adding a group around it to depict collision bounds information.
	 */
	protected Node getDebugVisual(Node aNode) {
	if (isDebugging() == false) {
		return aNode;
	}
	Group g = new Group();
	g.setCapability(Group.ALLOW_CHILDREN_READ);
	BoundingBox bb = null;
	if (aNode instanceof Shape3D) {
		// The cast supports only BoundingBox collision bounds. Reading them from a live node needs
		// ALLOW_COLLISION_BOUNDS_READ.
		bb  = (BoundingBox) ((Shape3D) aNode).getCollisionBounds();
		g.setCollisionBounds(bb);
	}
	if (aNode instanceof Group) {
		bb = (BoundingBox) ((Group) aNode).getCollisionBounds();
		g.setCollisionBounds(bb);
	}
	Node debugVisual = getCollisionBoundsVisual(bb);
	g.addChild(aNode);
	g.addChild(debugVisual);  // draw our wire frame box for collision
	return g;
}
	public Color3f getEqualVaryingColor3f() {
	return colorFactory.createEqualVaryingColor3f();
}
	/**
	 * Returns the current variation instance for this class and subclasses.
	 * @return com.ellevo.genesis.common.IVariation
	 */
	public IVariation getVariation() {
	// This lazily defaults to a RandomVariation, so setting null brings the default back on the
	// next call.
	if (variation == null) {
		variation = new RandomVariation();
	}
	return variation;
}
	public Color3f getVaryingColor3f() {
	return colorFactory.createVaryingColor3f();
}

	/**
	 * Returns the varying radius based upon the radius and its variance.
	 */
	public float getVaryingRadius() {
	// random() lies in (-1, 1], so radius 2 with variance 0.5 gives values from just above 1.5 up
	// to 2.5.
	return radius + random()*radiusVariance;
}
	/**
	 * Returns true if this factory is in debugging mode, and false otherwise.
	 */
	public boolean isDebugging() {
	return debugging;
}
	/**
	 * Returns true if this node needs collision bounds, and false if it doesn't.
	 */
	protected boolean needsCollisionBounds(Node aNode) {
	Bounds b = null;
	if (aNode instanceof Shape3D) {
		b = ((Shape3D) aNode).getCollisionBounds();
	}
	if (aNode instanceof Group) {
		b = ((Group) aNode).getCollisionBounds();
	}
	// Shape3D and Group do not overlap, so at most one branch applies. Other node types always
	// report true.
	if (b == null) {
		return true;
	}
	return false;
}
	/** A shared random function for creating (-1, 1) random values. */
	public float random() {
	// Math.random() is in [0, 1), so the result runs from 1 down to just above -1.
	return 2.0f*(0.5f - (float) Math.random());
}
	/**
	 * Sets the debugging mode for this factory.
	 */
	public void setDebugging(boolean debug) {
	debugging = debug;
}
	/**
	 * Permits the setting of new variations as needed to the factory.
	 */
	public void setVariation(IVariation aVariation) {
	variation = aVariation;
}
	/**
	 * Returns the next variation.
	 * @return float
	 */
	public float variation() {
	return getVariation().nextValue();
}
}
