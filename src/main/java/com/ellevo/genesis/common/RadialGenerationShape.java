/*
 * Places each particle on a circle of varying radius in the x-z plane (y is 0) around the emitter,
 * then aims its velocity straight outward from the emitter centre. The spread angle is passed to
 * the superclass as 0. Position must be initialized before velocity, because the velocity's
 * direction is read back from the particle's local position through the emitter.
 */
package com.ellevo.genesis.common;

import com.ellevo.genesis.Genesis;

import javax.vecmath.Vector3f;

public class RadialGenerationShape extends GenerationShape implements IGenerationShape {
    private float radius;
    private float radiusVariance;
    
    public RadialGenerationShape(double aRadius, double aParticleSpeed) {
        // Both variances default to Genesis.VARIANCE times their base values.
        this((float)aRadius, Genesis.VARIANCE * (float)aRadius, (float)aParticleSpeed, Genesis.VARIANCE * (float)aParticleSpeed);
    }
    
    public RadialGenerationShape(float aRadius, float aParticleSpeed) {
        this(aRadius, Genesis.VARIANCE * aRadius, aParticleSpeed, Genesis.VARIANCE * aParticleSpeed);
    }

    public RadialGenerationShape(float aRadius, float aRadiusVariance, float aParticleSpeed, float aParticleSpeedVariance) {
        this(aRadius, aRadiusVariance, aParticleSpeed, aParticleSpeedVariance, null, null);
    }
    
    public RadialGenerationShape(float aRadius, float aRadiusVariance, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance) {
        this(aRadius, aRadiusVariance, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, null, null);
    }
    
    public RadialGenerationShape(float aRadius, float aRadiusVariance, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance, Vector3f anOrientation, Vector3f anOrientationVariance) {
        super(0.0f, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, anOrientation, anOrientationVariance);
        this.radius = aRadius;
        this.radiusVariance = aRadiusVariance;
    }

    protected float getVaryingRadius() {
        // For example, radius 2, radiusVariance 0.5 and variation() returning -0.4 give 2 + (-0.4
        // × 0.5) = 1.8.
        return this.radius + this.variation() * this.radiusVariance;
    }

    public void initializeParticlePosition(Particle aParticle) {
        float thisRadius = this.getVaryingRadius();
        // The angle is variation() times PI. For example, 0.5 gives PI/2, which puts the particle
        // at (0, 0, r).
        double radians = this.variation() * Math.PI;
        double x = thisRadius * Math.cos(radians);
        double z = thisRadius * Math.sin(radians);
        aParticle.setInitialLocalPosition((float)x,0.0f,(float)z);
    }
    
    public void initializeParticleVelocity(Particle aParticle) {
        Vector3f velocity = aParticle.getLocalVelocity();
        float[] position = aParticle.getLocalPosition();
        float magnitude = this.getVaryingParticleSpeed();
        // The y component is dropped so the direction is horizontal and radial. Scaling the
        // normalized vector gives it exactly the chosen speed.
        velocity.set(position[0], 0.0f, position[2]);
        velocity.normalize();
        velocity.scale(magnitude);
        // velocity is the particle's own vector, so this call writes the same values back into it.
        aParticle.setLocalVelocity(velocity);
    }
}
