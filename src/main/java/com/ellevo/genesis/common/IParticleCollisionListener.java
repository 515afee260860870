/*
 * Notified of a particle's collision, with its contact point and surface normal.
 */
package com.ellevo.genesis.common;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public interface IParticleCollisionListener
{
    public void collision(Particle aParticle, Point3d aCollisionLocation, Vector3f aCollisionNormal);
}
