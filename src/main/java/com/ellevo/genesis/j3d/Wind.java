/*
 * Applies a constant world acceleration to a particle only while its speed along the
 * acceleration's direction is below that particle's own cap. Each cap is drawn in
 * initializeParticle as base plus variation() times variance and kept in an array indexed by
 * getIndice(), created on first use with one slot per maximum particle of the first particle's
 * system.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.vecmath.Vector3f;

/**
 * Particle system influence that implements a wind and/or current.
 */
public class Wind extends Influence
{
    private Vector3f acceleration;
    private Vector3f direction;
    private float maximumSpeed;
    private float[] maximumSpeeds;
    private float maximumSpeedVariance;

    public Wind()
    {
        this(new Vector3f(-5f,0f,0f), 15F);
    }

    public Wind(Vector3f anAcceleration, float aMaximumSpeed)
    {
        this(anAcceleration, aMaximumSpeed, 0f);
    }

    public Wind(Vector3f anAcceleration, float aMaximumSpeed, float aMaximumSpeedVariance)
    {
        acceleration = anAcceleration;
        // A normalized copy, so acceleration itself keeps its magnitude for applyInfluence.
        direction = new Vector3f(anAcceleration);
        direction.normalize();
        maximumSpeed = aMaximumSpeed;
        maximumSpeedVariance = aMaximumSpeedVariance;
    }

    /**
     * Apply the wind. If the particle is moving slower than the maximum speed
     * in the wind direction accelerate it towards that maximum.
     */
    public void applyInfluence(Particle aParticle, float dt)
    {
        Vector3f v = aParticle.getWorldVelocity();
        float varyingSpeed = getMaximumSpeed(aParticle);
        // With the defaults, acceleration (-5,0,0) and cap 15: velocity (-10,0,0) projects to 10,
        // below 15, so it is pushed; at (-16,0,0) it projects to 16 and is left alone.
        if (v.dot(direction) < varyingSpeed)
        {
            aParticle.addWorldAcceleration(acceleration);
        }
    }

    private float getMaximumSpeed(Particle aParticle)
    {
        getMaximumSpeeds(aParticle);
        // A particle never passed to initializeParticle reads the array's default of 0.
        return maximumSpeeds[aParticle.getIndice()];
    }

    private float[] getMaximumSpeeds(Particle aParticle)
    {
        if (maximumSpeeds == null)
        {
            IParticleSystem ps = aParticle.getEmitter().getParticleSystem();
            maximumSpeeds = new float[ps.getMaximumParticles()];
        }
        return maximumSpeeds;
    }

    private float getVaryingMaximumSpeed()
    {
        return maximumSpeed + variation() * maximumSpeedVariance;
    }

    public void initializeParticle(Particle aParticle)
    {
        setMaximumSpeed(aParticle, getVaryingMaximumSpeed());
    }

    public boolean isCompatible(Particle aParticle)
    {
        return true;
    }

    private void setMaximumSpeed(Particle aParticle, float aSpeed)
    {
        getMaximumSpeeds(aParticle);
        maximumSpeeds[aParticle.getIndice()] = aSpeed;
    }
}
