/*
 * Brakes a particle with an acceleration of fixed size that points against its local velocity,
 * whatever the speed and the time step.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.vecmath.Vector3f;

public class Slow extends Influence {

    private Vector3f force;
    private float rate;
    
    public Slow() {
        this(5.0f);
    }
    
    public Slow(float aRate) {
        super();
        rate = aRate;
    	force = new Vector3f();
    }
    
	public void initializeParticle(final Particle aParticle) {
		/* Do nothing. */
	}
    
	public void applyInfluence(final Particle aParticle, final float dt) {
    	force.set(aParticle.getLocalVelocity());
    	// A particle at rest has no direction to slow down along.
    	if (force.lengthSquared() == 0.0f) {
    		return;
    	}
    	// Velocity (3, 4, 0) with rate 5 negates to (-3, -4, 0), normalizes to (-0.6, -0.8, 0) and
    	// scales to (-3, -4, 0); force is reused between calls.
    	force.negate();
    	force.normalize();
    	force.scale(rate);
    	aParticle.addLocalAcceleration(force);
    }

	public boolean isCompatible(final Particle aParticle) {
		return true;
	}

}
