package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

/**
 * KillShape strikes down any particle that passes below a certain point in
 * the y axis. Be careful - ground planes make great brushes.
 */
public class KillShape extends ShapeGroundCollisionInfluence {

	/**
	 * KillShape constructor.
	 */
	public KillShape() {
		// The default box matches Kill: 1000 units wide, with its top at y = 0.
		this(new BoundingBox(new Point3d(-500, -500, -500), new Point3d(500, 0, 500)));
	}

	/**
	 * KillShape constructor.
	 */
	public KillShape(BoundingBox aGroundBounds) {
		super(aGroundBounds);
	}

	/**
	 * KillShape constructor.
	 */
	public KillShape(ICollisionObject aCollisionObject) {
		super(aCollisionObject);
	}

	/**
	 * KillShape constructor.
	 */
	public KillShape(ITexturedCollisionObject aTexturedCollisionObject, IBrush aBrush) {
		super(aTexturedCollisionObject, aBrush);
	}

	/**
	 * Apply the influence to the particle.
	 */
	public void applyInfluence(Particle aParticle, float dt) {
		// Unlike Kill, this test takes no velocity or time step.
		if (intersect(aParticle)) {
			// The splat comes before death and notification, in the same order as Kill.
			splat(aParticle);
			aParticle.die();
			notifyCollision(aParticle, getCollisionLocation(), getCollisionNormal(getCollisionLocation()));
		}
	}
}
