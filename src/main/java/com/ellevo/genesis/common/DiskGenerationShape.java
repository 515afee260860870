/*
 * Emits particles from a ring in the local xz plane. Each particle is placed at y = 0 with a
 * varied radius and angle. Its velocity is then tilted from +y by up to the spread angle, along
 * its own radius. The velocity is derived from the position already stored on the particle, so
 * initializeParticlePosition must run before initializeParticleVelocity.
 */
package com.ellevo.genesis.common;

import com.ellevo.genesis.Genesis;

import javax.vecmath.Vector3f;

public class DiskGenerationShape extends GenerationShape implements IGenerationShape
{
    private float radius;
    private float radiusVariance;

    public DiskGenerationShape(double aSpreadAngle, double aRadius, double aParticleSpeed)
    {
        this((float) aSpreadAngle, (float) aRadius, (float) aParticleSpeed);
    }

    public DiskGenerationShape(float aSpreadAngle, float aRadius, float aParticleSpeed)
    {
        // Default variances are Genesis.VARIANCE times the base value, e.g. radius 5 gets a
        // variance of 1 at 0.2.
        this(aSpreadAngle, aRadius, Genesis.VARIANCE * aRadius, aParticleSpeed, Genesis.VARIANCE * aParticleSpeed);
    }

    public DiskGenerationShape(float aSpreadAngle, float aRadius, float aRadiusVariance, float aParticleSpeed, float aParticleSpeedVariance)
    {
        this(aSpreadAngle, aRadius, aRadiusVariance, aParticleSpeed, aParticleSpeedVariance, null, null);
    }

    public DiskGenerationShape(float aSpreadAngle, float aRadius, float aRadiusVariance, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance)
    {
        this(aSpreadAngle, aRadius, aRadiusVariance, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, null, null);
    }

    public DiskGenerationShape(float aSpreadAngle, float aRadius, float aRadiusVariance, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance, Vector3f anOrientation, Vector3f anOrientationVariance)
    {
        super(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, anOrientation, anOrientationVariance);
        radius = aRadius;
        radiusVariance = aRadiusVariance;
    }

    protected float getVaryingRadius()
    {
        // e.g. radius 5, variance 1 and variation 0.5 give 5.5.
        return radius + variation() * radiusVariance;
    }

    public void initializeParticlePosition(Particle aParticle)
    {
        float thisRadius = getVaryingRadius();
        // The angle around the y axis is 2π times one variation value.
        double radians = 2 * variation() * Math.PI;
        double x = thisRadius * Math.cos(radians);
        double z = thisRadius * Math.sin(radians);
        aParticle.setInitialLocalPosition((float) x, 0, (float) z);
    }

    public void initializeParticleVelocity(Particle aParticle)
    {
        float[] position = aParticle.getLocalPosition();
        float phi = getSpreadAngle() * variation();
        float v = getVaryingParticleSpeed();

        aParticle.getLocalVelocity();
        float distance = (float) Math.sqrt((position[2] * position[2]) + (position[0] * position[0]));
        // At the centre these divisions give NaN, which the branch below replaces.
        float cosTheta = position[0] / distance;
        float sinTheta = -position[2] / distance;
        // A particle at the centre has no radius of its own, so it leans along a drawn one.
        if (distance == 0) {
            double radians = 2 * variation() * Math.PI;
            cosTheta = (float) Math.cos(radians);
            sinTheta = (float) Math.sin(radians);
        }
        // The horizontal part is v·sin(phi) along (x, z)/distance: outward for positive phi,
        // inward for negative. e.g. phi 0 sends the particle straight up at speed v.
        float x = v * (float) (cosTheta * Math.sin(phi));
        float y = v * (float) Math.cos(phi);
        float z = -v * (float) (sinTheta * Math.sin(phi));
        aParticle.setLocalVelocity(x, y, z);
    }
}
