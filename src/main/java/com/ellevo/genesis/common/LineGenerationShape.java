/*
 * Emits particles from a segment on the local x axis, centred on the origin, with velocities in
 * the yz plane. The angle from getVaryingSpreadAngle is measured from +z. Its π/2 centre therefore
 * points straight up, and the spread tilts the velocity toward +z or -z.
 */
package com.ellevo.genesis.common;

import com.ellevo.genesis.Genesis;

import javax.vecmath.Vector3f;

public class LineGenerationShape extends GenerationShape implements IGenerationShape
{
    float length;

    public LineGenerationShape(double aSpreadAngle, double aParticleSpeed, double aLength)
    {
        // The default speed variance is Genesis.VARIANCE times the speed.
        this((float) aSpreadAngle, (float) aParticleSpeed, Genesis.VARIANCE * (float) aParticleSpeed, (float) aLength);
    }

    public LineGenerationShape(float aSpreadAngle, float aParticleSpeed, float aLength)
    {
        this(aSpreadAngle, aParticleSpeed, Genesis.VARIANCE * aParticleSpeed, aLength);
    }

    public LineGenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance, float aLength)
    {
        this(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, null, null, aLength);
    }

    public LineGenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance, float aLength)
    {
        this(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, aLength, null, null);
    }

    public LineGenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance, float aLength, Vector3f anOrientation, Vector3f anOrientationVariance)
    {
        super(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, anOrientation, anOrientationVariance);
        length = aLength;
    }

    public void initializeParticlePosition(Particle aParticle)
    {
        // A variation of ±1 reaches the ends at ±length/2, e.g. length 4 and variation 0.5 give x
        // = 1.
        aParticle.setInitialLocalPosition(length * variation() / 2, 0, 0);
    }

    public void initializeParticleVelocity(Particle aParticle)
    {
        final float radians = getVaryingSpreadAngle();
        final float v = getVaryingParticleSpeed();
        // e.g. speed v with zero spread gives an angle of π/2 and a velocity of (0, v, about 0).
        aParticle.setLocalVelocity(0, v * (float) Math.sin(radians), v * (float) Math.cos(radians));
    }
}
