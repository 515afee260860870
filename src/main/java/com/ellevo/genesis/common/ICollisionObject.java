/*
 * Collision geometry: writes the hit point along a ray and the surface normal into objects passed
 * in, and tests a point against it.
 */
package com.ellevo.genesis.common;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public interface ICollisionObject
{
    public void getCollisionLocation(Point3d aFromPosition, Vector3f aDirection, Point3d aCollisionLocation);

    public void getCollisionNormal(Point3d aLocationOnSurface, Vector3f aCollisionNormal);

    public boolean intersect(Point3d aPosition);

}
