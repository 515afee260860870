/*
 * Paints a textured collision object at a particle's collision location, and sets up particles.
 */
package com.ellevo.genesis.common;

import com.ellevo.genesis.j3d.ITexturedCollisionObject;

import javax.vecmath.Point3d;

public interface IBrush
{
    public void paint(ITexturedCollisionObject aCollisionObject, Particle aParticle, Point3d aCollisionLocation);

    public void initializeParticle(Particle aParticle);
}
