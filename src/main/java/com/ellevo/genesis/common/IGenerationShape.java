/*
 * Emitter shape contract: initialize a particle's position, rotation and velocity, copy the shape,
 * and report its mode flags; DiskGenerationShape needs the position set before the velocity.
 */
package com.ellevo.genesis.common;

public interface IGenerationShape
{

    public Object clone();

    public void initializeParticlePosition(Particle aParticle);

    public void initializeParticleRotation(Particle aParticle);

    public void initializeParticleVelocity(Particle aParticle);

    public boolean isAutomatic();
    public boolean isManual();

    public boolean isRotatingParticles();

    public void setRotatingParticles(boolean aRotating);

}
