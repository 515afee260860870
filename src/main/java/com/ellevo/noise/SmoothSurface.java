/*
 * Builds a surface of concentric cosine ripples centered at local point (L/2, -L/2), with heights
 * from -10 to 0, using a green-tinted shiny material. A point collides when it lies on or below
 * the surface height.
 */
package com.ellevo.noise;

import com.ellevo.genesis.common.ICollisionObject;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class SmoothSurface extends Surface implements ICollisionObject {
	private static final float DEFAULT_SCALE = 10.0f;
	private float scale;

	public SmoothSurface(float sideLength, int divisions) {
		super(sideLength, divisions);
	}

	public void nextFrame(int ticks) {
	}

	protected float calculateHeight(double x, double y, double z) {
		double xx = x / getSideLength() - 0.5, zz = z / getSideLength() + 0.5;
		// The angle is 7π times the distance as a fraction of side length L. At the center this
		// gives height 0, and at distance 1/7 the angle is π, so the height is 5 × (-2) = -10.
		double angle = 3.5 * 2 * Math.PI * Math.sqrt(xx*xx + zz*zz);
		double height = 5.0 * (Math.cos(angle) - 1);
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
		material.setAmbientColor(0.2f, 0.5f, 0.0f);
		material.setSpecularColor(0.5f, 0.5f, 0.5f);
		material.setDiffuseColor(0.3f, 0.3f, 0.3f);
		material.setShininess(18.0f);
		appearance.setMaterial(material);
		return appearance;
	}

	public void getCollisionNormal(Point3d aPoint, Vector3f aNormal) {
		getNormal(aPoint, aNormal);
	}

	public boolean intersect(Point3d aPoint) {
		double height = getHeight(aPoint);
		// A point on or below the surface height counts as a hit.
		if (aPoint.y <= height) {
			return true;
		}
		return false;
	}
}
