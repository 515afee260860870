package com.ellevo.genesis.common;

import javax.vecmath.Vector3f;

/**
 * The <code>PointGenerationShape</code> class represents a point in three
 * dimensions in which a <code>ParticleEmitter</code> is located.  In other 
 * words the shape is a point.  Particles are always created at the center of 
 * the emitter.
 * 
 * @see Particle
 * @see ParticleEmitter
 */
public class PointGenerationShape extends GenerationShape implements IGenerationShape {

    public PointGenerationShape(double aSpreadAngle, double aParticleSpeed) {
        super(aSpreadAngle, aParticleSpeed);
    }
    
    public PointGenerationShape(double aSpreadAngle, double aParticleSpeed, double aParticleSpeedVariance) {
        // Narrows the arguments to float and passes no rotation rate or rotation variance.
        this((float)aSpreadAngle, (float)aParticleSpeed, (float)aParticleSpeedVariance, null, null);
    }

    public PointGenerationShape(float aSpreadAngle, float aParticleSpeed) {
        super(aSpreadAngle, aParticleSpeed);
    }
    
    public PointGenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance) {
        super(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance);
    }
    
    public PointGenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance) {
        super(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance);
    }
    
    public PointGenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance, Vector3f anOrientation, Vector3f anOrientationVariance) {
        super(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, anOrientation, anOrientationVariance);
    }

    /**
     * Encapsulates placing a <code>Particle</code> at the center of the 
     * emitter which corresponds to the center of the shape.
     * 
     * @param aParticle The particle to place at the center of the Shape.
     */
    public void initializeParticlePosition(Particle aParticle) {
        // Every particle starts at the origin of the emitter's local frame.
        aParticle.setInitialLocalPosition(0.0f,0.0f,0.0f);
    }
    
    /**
     * Initializes the velocity of the <code>Particle</code>.  The direction 
     * is picked around the y axis over the <code>PI * 2</code> radians range 
     * of polar coordinates, tilted by the varying spread angle, and scaled by
     * the varying particle speed.
     * 
     * @param aParticle The particle whose velocity is initialized.
     */
    public void initializeParticleVelocity(Particle aParticle) {
        // Spherical coordinates with y as the polar axis, where phi = PI/2 - spread. A spread of 0
        // gives horizontal velocity in the x-z plane; a spread of PI/2 points straight up the y
        // axis.
        float phi = (float)(Math.PI/2) - this.getVaryingSpreadAngle();   
        float theta = (float)((Math.PI * 2) * this.variation());
        float v = this.getVaryingParticleSpeed();
        // The three terms form a unit direction for any theta and phi, so the speed equals v.
        // Example: phi PI/2 and theta 0 give (0, 0, v).
        float x = v * (float)(Math.sin(theta) * Math.sin(phi));
        float y = v * (float)(Math.cos(phi));
        float z = v * (float)(Math.cos(theta) * Math.sin(phi));
        aParticle.setLocalVelocity(x,y,z);
    }
}
