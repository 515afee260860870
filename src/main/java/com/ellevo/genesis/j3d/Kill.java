package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Kill strikes down any particle that passes below a certain point in
 * the y axis. Be careful.
 */
public class Kill extends PointCollisionInfluence {

	/**
	 * Kill constructor.
	 */
	public Kill() {
		// The default box spans -500 to 500 in x and z, with its top at y = 0, so the ground plane
		// is y = 0.
		this(new BoundingBox(new Point3d(-500, -500, -500), new Point3d(500, 0, 500)));
	}

	/**
	 * Kill constructor.
	 */
	public Kill(BoundingBox aGroundBounds) {
		super(aGroundBounds);
	}

	/**
	 * Kill constructor.
	 */
	public Kill(ICollisionObject aCollisionObject) {
		super(aCollisionObject);
	}

	/**
	 * Kill constructor.
	 */
	public Kill(ITexturedCollisionObject aTexturedCollisionObject, IBrush aBrush) {
		super(aTexturedCollisionObject, aBrush);
	}

	/**
	 * Apply the influence to the particle.
	 */
	public void applyInfluence(Particle aParticle, float dt) {
		// Get the world velocity of the particle.
		//
		Vector3f velocity = aParticle.getWorldVelocity();

		// If the particle is about to intersect the ground,
		// then kill it.
		//
		if (intersect(aParticle, dt, velocity)) {
			// The splat happens before death and notification, while the particle is still alive.
			splat(aParticle);
			aParticle.die();
			notifyCollision(aParticle, getCollisionLocation(), getCollisionNormal());
		}
	}

	/**
	 * Initialize the particle. Particles that are 'killed' may wish to
	 * randomly choose their brush to deliver to for splat operations.
	 */
	public void initializeParticle(Particle aParticle) {
		// A brush is chosen per particle only when splatting is on.
		if (isSplatting()) {
			IBrush brush = getBrush();
			brush.initializeParticle(aParticle);
		}
	}

	/**
	 * Answer true if this influence is compatible with the supplied Particle.
	 */
	public boolean isCompatible(Particle aParticle) {
		// Kill applies to every particle.
		return true;
	}
}
