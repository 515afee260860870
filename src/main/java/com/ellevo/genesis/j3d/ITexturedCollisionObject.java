package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ICollisionObject;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

/**
 * A collision object with a texture, whose world points can be
 * converted to texture points.
 */
public interface ITexturedCollisionObject extends ICollisionObject, ITexturedObject {

	  /**
	   * Fills the caller's integer texture point instead of returning one, so a point can be
	   * reused.
	   */
	  public void convertWorldToTexture(Point3d aWorldPoint, Point3i aTexturePoint);
}
