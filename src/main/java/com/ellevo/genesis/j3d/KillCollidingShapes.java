package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.vecmath.Vector3f;

/**
 * KillCollidingShapes strikes down both particles of any pair that
 * collide with each other.
 */
public class KillCollidingShapes extends InterparticleCollisionInfluence {

	/**
	 * Test a and b for collision.
	 */
	protected void collide(Particle particleA, Particle particleB, float dt) {

		Vector3f velocityA = particleA.getWorldVelocity();
		Vector3f velocityB = particleB.getWorldVelocity();

		// World velocities are used, so particles from different frames are compared alike.
		if (intersect(particleA, velocityA, particleB, velocityB, dt)) {
			// Both particles of a colliding pair die.
			particleA.die();
			particleB.die();
		} 
	}
}
