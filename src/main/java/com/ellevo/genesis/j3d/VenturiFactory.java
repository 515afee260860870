/*
 * Builds Venturi influences for an emitter, each from a base rate and radius nudged by the
 * inherited variation() times its own variance, plus a fixed (0,1,0) vector and the stored maximum
 * speed. The shorter constructors chain down to the full one, filling in defaults.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.Genesis;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.ParticleEmitter;

import javax.vecmath.Vector3f;

public class VenturiFactory extends InfluenceFactory
{
    private float maximumSpeed;
    private float radius;
    private float radiusVariance;
    private float rate;
    private float rateVariance;

    public VenturiFactory(ParticleEmitter anEmitter)
    {
        this(anEmitter, 500f, 1.0f);
    }

    public VenturiFactory(ParticleEmitter anEmitter, float aRate, float aRadius)
    {
        // Variances default to the base value times Genesis.VARIANCE, so a zero rate or radius
        // never varies.
        this(anEmitter, aRate, aRate*Genesis.VARIANCE, aRadius, aRadius*Genesis.VARIANCE);
    }

    public VenturiFactory(ParticleEmitter anEmitter, float aRate, float aRateVariance, float aRadius, float aRadiusVariance)
    {
        // Float.MAX_VALUE, the largest float, is passed on as the maximum speed when none is
        // given.
        this(anEmitter, aRate, aRateVariance, aRadius, aRadiusVariance, Float.MAX_VALUE);
    }

    public VenturiFactory(ParticleEmitter anEmitter, float aRate, float aRateVariance, float aRadius, float aRadiusVariance, float aMaximumSpeed)
    {
        super(anEmitter);
        rate = aRate;
        rateVariance = aRateVariance;
        radius = aRadius;
        radiusVariance = aRadiusVariance;
        maximumSpeed = aMaximumSpeed;
    }

    public IExternalInfluence createInfluence()
    {
        Venturi v = new Venturi(getVaryingRate(), getVaryingRadius(), new Vector3f(0f,1f,0f), maximumSpeed);
        return v;
    }

    private float getVaryingRadius()
    {
        return radius + variation() * radiusVariance;
    }

    private float getVaryingRate()
    {
        return rate + variation() * rateVariance;
    }
}
