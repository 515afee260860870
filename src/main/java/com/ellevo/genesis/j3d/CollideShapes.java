package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.vecmath.Vector3f;

class CollideShapes extends InterparticleCollisionInfluence {

public CollideShapes() {
	super();
}

/**
 * Method collide handles the basic collision detection phase.
 * @param particleA Particle
 * @param particleB Particle
 * @param dt float
 */
protected void collide(Particle particleA, Particle particleB, float dt) {
		// World-space velocities are read before the test because intersect sweeps both particles
		// over dt.
		Vector3f velocityA = particleA.getWorldVelocity();
		Vector3f velocityB = particleB.getWorldVelocity();
		
		if (intersect(particleA,velocityA,particleB,velocityB,dt)) {
			
			// On a hit, both particles stop moving and rotating, whichever one caused the contact.
			particleA.setLocalVelocity(new Vector3f(0,0,0));//TODO should be movable objects not immovable
			particleA.stopRotating();
			particleB.setLocalVelocity(new Vector3f(0,0,0));//TODO should be movable objects not immovable
			particleB.stopRotating();
		}
			
}

}
