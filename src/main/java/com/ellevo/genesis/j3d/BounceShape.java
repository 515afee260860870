package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * BounceShape is a collision response or influence algorithm which models the
 * collision of a particle with a flat box-like ground plane used as the
 * boundary for the collisions. BounceShape makes use of physics models to
 * determine the motion of the particle after a collision. These physics models
 * take into account coefficients of friction and restitution as well as
 * translational and rotational effects.
 * 
 */
public class BounceShape extends ShapeGroundCollisionInfluence {
	/**
	 * Noise band is the band around zero below which an acceleration vector is
	 * considered to be vector noise and is constrained to "noise" or zero.
	 */
	private static float NOISE_BAND = 0.001f;
	/**
	 * The Threshold Velocity: If the resting contact velocity is lower than
	 * this velocity then the particle will be placed into resting contact mode.
	 * If higher than this velocity, the particle will behave in isolated
	 * collision fashion.
	 */
	private static float RESTING_VELOCITY_THRESHOLD = 0.3f;
	/**
	 * The Micro Rocking Threshold is the minimum dot product value between the
	 * particle and the surface normal when a particle is placed in resting
	 * contact which will cause the particle to be set "to rest" and no longer
	 * have any rotation rate. When the dot product is beyond this value, the
	 * particle will bounce around like a weeble-wobble.
	 */
	private static float MICRO_ROCKING_THRESHOLD = 0.999f;
	/**
	 * Coefficient of restitution determines how "springy" the bounce is. A
	 * value of 1 is maximum bounce, a value of zero represents no bounce. A
	 * value greater than 1 would provide a successive increase in bounciness.
	 */
	static private float COEFFICIENT_OF_RESTITUTION = 0.5f;
	/**
	 * Static friction represents the coefficient of drag between two objects
	 * when the two objects are not moving with respect to each other. Once of
	 * the objects is moving then kinetic or dynamic friction comes into play.
	 * The dynamic friction is generally a factor of the static friction and
	 * therefore only the static friction is accounted for.
	 */
	static private float STATIC_FRICTION = 0.5f;
	/**
	 * Dynamic friction factor used to calculate the dynamic friction when the
	 * static friction is set.
	 */
	static private float DYNAMIC_FRICTION_FACTOR = 0.75f;
	/**
	 * The dynamic friction used when the dynamic friction is set through the
	 * static friction. This defaults to 0.75 times the default
	 * STATIC_FRICTION constant.
	 */
	static private float DYNAMIC_FRICTION = DYNAMIC_FRICTION_FACTOR * STATIC_FRICTION;

	/**
	 * dynamicFriction follows staticFriction through setStaticFriction at DYNAMIC_FRICTION_FACTOR
	 * times its value, unless it is set afterwards with setDynamicFriction.
	 */
	private float staticFriction;
	private float dynamicFriction;
	private float restitution;

	// Working vectors used to avoid cons in loop
	private Vector3f workingRadius;
	/**
	 * These are allocated once in postConstructionInitialization and shared across calls, so one
	 * instance must handle one particle at a time.
	 */
	private Vector3f radiusXnormal;
	private Vector3f J;
	private Vector3f Jt;
	private Vector3f unitRadius;
	private Vector3f totalVelocity;
	private Vector3f deltaW;

	/**
	 * BounceShape Influence which models ground as a box located at
	 * Point3d(-500, -500, -500) to Point3d(500,0,500) with a static friction of
	 * 0.5 and a restitution of 0.5. Coefficient of restitution determines how
	 * "springy" the bounce is. A value of 1 is maximum bounce, a value of zero
	 * represents no bounce. A value greater than 1 would provide a successive
	 * increase in bounciness.
	 */
	public BounceShape() {
		this(new BoundingBox(new Point3d(-500, -500, -500), new Point3d(500, 0,
				500)));
	}

	/**
	 * BounceShape Influence which models ground as a given box simulated as a
	 * flat plane. The static friction is 0.5 and the coefficient of
	 * restitution is 0.5.
	 * 
	 * @param aGroundBounds
	 *            A BoundingBox which represents the spatial constraints of the
	 *            BounceShape Influence.
	 */
	public BounceShape(BoundingBox aGroundBounds) {
		this(aGroundBounds, STATIC_FRICTION, COEFFICIENT_OF_RESTITUTION);
	}

	/**
	 * 
	 * BounceShape Influence which simulates bouncing off of boxes such as the
	 * ground.
	 * 
	 * @param aGroundBounds
	 *            A BoundingBox which represents the spatial constraints of the
	 *            BounceShape Influence.
	 * @param aDrag
	 *            The coefficient of drag.
	 * @param aRestitution
	 *            The coefficient of restituation.
	 */
	public BounceShape(BoundingBox aGroundBounds, float aDrag,
			float aRestitution) {
		super(aGroundBounds);
		postConstructionInitialization(aDrag, aRestitution);
	}

	/**
	 * BounceShape Influence with the given ICollisionObject with the static
	 * drag coefficient set at 0.5 and the coefficient of restitution to 0.5.
	 * 
	 * @param aCollisionObject
	 *            The ICollisionObject which determines collisions with
	 *            particles.
	 */
	public BounceShape(ICollisionObject aCollisionObject) {
		this(aCollisionObject, STATIC_FRICTION, COEFFICIENT_OF_RESTITUTION);
	}

	/**
	 * BounceShape Influence with the given ICollisionObject with the static
	 * drag coefficient set at aDrag and the coefficient of restitution to
	 * aRestitution.
	 * 
	 * @param aCollisionObject
	 *            The ICollisionObject which determines collisions.
	 * @param aDrag
	 *            The static drag coefficient between the two collision objects
	 *            when at rest with respect to each other.
	 * @param aRestitution
	 *            The coefficient of restitution indicating the amount of bounce
	 *            that will be imparted in this collision.
	 */
	public BounceShape(ICollisionObject aCollisionObject, float aDrag,
			float aRestitution) {
		super(aCollisionObject);
		postConstructionInitialization(aDrag, aRestitution);
	}

	/**
	 * 
	 * BounceShape Influence with the given ITexturedCollisionObject with the
	 * static drag coefficient set at 0.5 and the coefficient of restitution to
	 * 0.5. If the ITexturedCollisionObject happens to be a splat of another type
	 * of Influence type then this Influence will "knit" that splatter properly
	 * in combination to the Influence that created the particle to start with.
	 * 
	 * @param aTexturedCollisionObject
	 *            The ITexturedCollisionObject which is the collision algorithm
	 *            used to determine collisions.
	 * @param aBrush
	 *            The texture brush used to provide textual details to this
	 *            collisions as depicted otherwise only as a point.
	 */
	public BounceShape(ITexturedCollisionObject aTexturedCollisionObject,
			IBrush aBrush) {
		this(aTexturedCollisionObject, aBrush, STATIC_FRICTION,
				COEFFICIENT_OF_RESTITUTION);
	}

	/**
	 * 
	 * BounceShape Influence with the given ITexturedCollisionObject with the
	 * static drag coefficient set at aDrag and the coefficient of restitution
	 * to aRestitution. If the ITexturedCollisionObject happens to be a splat of
	 * another type of Influence type then this Influence will "knit" that
	 * splatter properly in combination to the Influence that created the
	 * particle to start with.
	 * 
	 * @param aTexturedCollisionObject
	 *            The ITexturedCollisionObject which is the collision algorithm
	 *            used to determine collisions.
	 * @param aBrush
	 *            The texture brush used to provide textual details to this
	 *            collisions as depicted otherwise only as a point.
	 * @param aDrag
	 *            The static drag coefficient between the two collision objects
	 *            when at rest with respect to each other.
	 * @param aRestitution
	 *            The coefficient of restitution indicating the amount of bounce
	 *            that will be imparted in this collision.
	 */
	public BounceShape(ITexturedCollisionObject aTexturedCollisionObject,
			IBrush aBrush, float aDrag, float aRestitution) {
		super(aTexturedCollisionObject, aBrush);
		postConstructionInitialization(aDrag, aRestitution);
	}

	/**
	 * Zeroes each component whose magnitude is below NOISE_BAND, so (0.0005, -2, 0.0009) becomes
	 * (0, -2, 0). A component of exactly 0.001 is kept.
	 */
	private void constrain(Vector3f aVector) {
		if (Math.abs(aVector.x) < NOISE_BAND) {
			aVector.x = 0f;
		}
		if (Math.abs(aVector.y) < NOISE_BAND) {
			aVector.y = 0f;
		}
		if (Math.abs(aVector.z) < NOISE_BAND) {
			aVector.z = 0f;
		}
	}

	/**
	 * Bounces the particle off the ground, taking into account translation
	 * and rotation of the particle:
	 * 
	 * <pre>
	 *  j  = -(1+e) Vp . n / ( 1/m + |r x n|^2 / I )
	 *  jt = m * |Vt|, limited to kd * j
	 *  J  = j n - jt Vt / |Vt|
	 *  V' = V + J / m
	 *  w' = w + (r x J) / I      (when bouncing)
	 * 
	 * Where:
	 *  Vp = Total velocity of the particle at the collision radius
	 *  Vt = Tangential component of Vp
	 *   V = Translational velocity of the particle
	 *   w = Rotational velocity of the particle
	 *   r = Collision radius
	 *   n = Normal to the collision plane
	 *   e = Coefficient of restitution
	 *  kd = Coefficient of dynamic friction
	 *   m = Mass of the particle
	 *   I = Moment of inertia of the particle
	 * </pre>
	 */
	public void applyInfluence(Particle aParticle, float dt) {
		// Set up the velocity of particle i.
		Vector3f iVelocity = aParticle.getWorldVelocity();

		if (intersect(aParticle, dt, iVelocity)) {
			splat(aParticle);

			// Retrieve the collision plane normal associated with the
			// intersection
			Vector3f normalPlane = getCollisionNormal(getIntersection());
			workingRadius.set(getCollisionRadius());

			// Get the particle's rotation rate

			Vector3f w = aParticle.getWorldEulerRotationRate();

			// Calculate the total linear particle velocity at the collision
			// radius
			// vp = vt + w X rp
			// Where:
			// vp = total velocity at collision radius
			// vt = translational velocity
			// w = rotational velocity
			// rp = collision radius
			getTotalParticleVelocity(aParticle, iVelocity, w, workingRadius,
					totalVelocity);

			// Compute the normal component of the velocity so that we can
			// check to see if we are bouncing fast enough to
			// remain a bouncing particle or enter rolling resting contact
			float dotProduct = normalPlane.dot(totalVelocity);

			// If the dot product is very small then consider entering rolling
			// resting contact
			if (Math.abs(dotProduct) < RESTING_VELOCITY_THRESHOLD) {
				// Only the magnitude is tested, so a particle approaching at 0.2 enters resting
				// contact just as one leaving at 0.2 does.
				aParticle.setAtRestingContact(true);
			} else {
				aParticle.setAtRestingContact(false);
			}

			// If the dot product is positive then the particle is already
			// moving away from the surface.
			if (dotProduct > 0.0f) {
				// Notify of possible constant collision but don't notify if
				// in resting contact
				if (!aParticle.isAtRestingContact()) {
					notifyCollision(aParticle, getCollisionLocation(), getCollisionNormal());
				}
				// Returns before any repositioning or impulse, so a separating particle keeps its
				// velocity and rotation. Its resting flag has already been updated above.
				return;
			}

			// We want to place the particle where it would have been sitting at
			// the beginning of the last frame.
			// The translational velocity is mutuplied by the normal to the
			// surface to get dt amount of
			// deltaV component in the normal direction.

			Jt.scale(dotProduct, normalPlane);

			// Since this particle advanced beyond the surface in the past, we
			// will pull the particle back.
			// and place it at the location it would have been at when the
			// penetration was first detected.
			positionCollision(aParticle, dt, Jt, normalPlane);

			// Moment of intertia
			float I = getMomentOfInertia(aParticle);

			// Particle mass
			float mass = aParticle.getMass();

			// Perform the calculation for J
			// Normal impulse
			//
			float j = 0;

			// totalVelocity includes the rotational part w x r, so a spinning particle gets a
			// different impulse than a non-spinning one with the same translational velocity.
			j = getCollisionImpulse(aParticle, totalVelocity, workingRadius,
					mass, I, normalPlane);

			// The tangential velocity vt is the difference between the total
			// particle
			// velocity and the normal component of the velocity.
			Jt.sub(totalVelocity, Jt);

			// The length of the tangential velocity vt is the scalar factor
			// of the tangential velocity along the collision normal.
			float vt = Jt.length();
			// The vt > 0 test also keeps Jt.normalize() from running on a zero vector, which would
			// give NaN. Here dotProduct <= 0, so for e >= -1 and positive mass and I, j is
			// non-negative. Example with kd = 0.375, j = 3 (jt_max = 1.125) and mass 2: vt = 0.1
			// gives jt = 0.2 and grips, while vt = 2 gives jt = 4, which is capped at 1.125, and
			// the particle slides.
			float jt = 0;

			// Perform the calculation for Jt ( consider dynamic friction
			// here
			if (vt > 0.0f && getDynamicFriction() > 0.0f) {
				// Tangential impulse = mass * vt
				jt = mass * vt;

				// Maximum frictional force, at which point the particle slides
				float jt_max = getDynamicFriction() * j;

				// Normalize the tangential velocity vector Jt
				Jt.normalize();

				// If the calculated friction is less than the maximum allowed
				// for dry friction
				// then scale Jt by the calculated friction jt.
				if (Math.abs(jt) <= jt_max) {
					// This opposes the sliding direction with the full impulse jt = mass * vt.
					Jt.scale(-jt);

					// Otherwise scale Jt only by the maximum and the particle
					// will slide.
				} else {
					// The impulse is capped at kd * j, which models sliding friction.
					Jt.scale(-jt_max);
				}

				// No tangential frictional force.
			} else {
				// With no sliding or no friction, the impulse is purely normal.
				Jt.set(0f, 0f, 0f);
			}

			// Perform a final calculation for J
			J.scale(j, normalPlane);
			// mass must be non-zero, because J is divided by it next.
			J.add(Jt);

			// Integrate the impulses to the particle's translational velocity
			// Particle's linear velocity after collision
			// vn = v + J/m
			// Where:
			// vn = Particle's linear velcocity after collision
			// v = Particle's linear velcocity prior to collision
			// J = normal impulse
			// m = Particle's mass
			iVelocity.scaleAdd(1.0f / mass, J, iVelocity);

			// Now update the particle's velocity
			aParticle.setWorldVelocity(iVelocity);

			// Determine whether to start or stop the particle's rotation based
			// upon
			// the cosine of the unit collision radius and the normal vector
			// alignment.
			float cosine = 0.0f;
			// cosine is the absolute cosine of the angle between the contact radius and the
			// normal. A value of 1 means the contact point lies straight along the normal, so the
			// normal impulse gives no torque. For r = (0.1,-1,0) and n = (0,1,0), cosine is about
			// 0.995, which is below 0.999.
			unitRadius.set(workingRadius);
			// A zero radius gives NaN here. Every cosine test below is then false, so rotation
			// never starts, and resting contact stops it.
			unitRadius.normalize();
			cosine = Math.abs(normalPlane.dot(unitRadius));

			// If the particle has a tangential velocity and the micro-rocking
			// threshold is breached, then start particle rotation.
			if ((aParticle.isRotating() == false) && vt > 0.0f && (cosine <= MICRO_ROCKING_THRESHOLD)) {
				// Rotation starts only while sliding against an off-axis contact. Once started, it
				// continues below until it is explicitly stopped.
				aParticle.startRotating();
			}

			// If the particle is rotating then calculate the new rotation
			// rate.
			// If the particle is about to stop rotating then stop the rotation.
			// otherwise, the particle is in resting contact and so it will hug
			// the surface as a result of rolling.
			if (aParticle.isRotating()) {
				// Resting contact was decided above from the normal speed at the contact point.
				if (!aParticle.isAtRestingContact()) // bouncing
				{
					// wn = w + I^-1 x Cross(r, J)
					// Where:
					// wn = Particle's rotational velcocity after collision
					// w = Particle's rotational velocity prior to collsion
					// I = Particle's moment of inertia
					// r = Collision radius
					// j = normal impulse
					deltaW.cross(workingRadius, J);
					deltaW.scale(1.0f / I);
					deltaW.add(w);
					// w is updated in place and then written back to the particle.
					w.set(deltaW);
					aParticle.setWorldEulerRotationRate(w);

				} else // resting contact
				{
					// If the surface normal and collision normal are not
					// perfectly co-linear, the particle will continue to roll.
					if (cosine <= MICRO_ROCKING_THRESHOLD) {
						// In resting contact, the particle's own acceleration over one step, mass
						// * a * dt, acts as an impulse at the contact radius and keeps the
						// particle rolling.
						deltaW.set(aParticle.getWorldAcceleration()); // am
						deltaW.scale(mass * dt); // mass * a * dt
						deltaW.cross(deltaW, workingRadius); // Cross(r,mg)
						deltaW.scale(1.0f / I); // I^-1 * Cross(r,mg)
						deltaW.add(w); // wn = w + I^-1 * Cross(r,mg)

						// Update particle angular velocity
						aParticle.setWorldEulerRotationRate(deltaW);

					} else // almost aligned with the normal; stop rotating
					{
						// Within the micro-rocking threshold the rate is zeroed and rotation
						// stops. isRotating then stays false until sliding and an off-axis contact
						// restart it.
						deltaW.set(0f, 0f, 0f);
						// if we have almost stopped moving about the unit
						// normal then stop any rotation about it.
						aParticle.setWorldEulerRotationRate(deltaW);
						aParticle.stopRotating();
					}
				}
			}

			// Notify the client object that this particle has collided.
			// Notify of possible constant collision but don't notify if
			// in resting contact
			if (!aParticle.isAtRestingContact()) {
				// Resting particles collide on every step, so they are not reported.
				notifyCollision(aParticle, getCollisionLocation(), getCollisionNormal());
			}
		} else {
			// A miss undoes the trial move, since the particle's own step moves it.
			reposition(aParticle, -dt, iVelocity);
		}
	}

	/**
	 * Return the particle's normal impulse for the given velocity at the
	 * collision radius, mass, moment of inertia and collision normal.
	 */
	private float getCollisionImpulse(Particle aParticle, Vector3f aVelocity, Vector3f aRadius,
			float mass, float I, Vector3f aNormal) {
		float j = 0.0f;

		radiusXnormal.cross(aRadius, aNormal);
		float radiusXnormal2 = radiusXnormal.dot(radiusXnormal);
		float epsilon = getRestitution();

		// j = -(1+e) vrR(dot)n / 1/m + ( (r X n) (dot) (r X n) ) / I
		j = -(1 + epsilon) * aVelocity.dot(aNormal)
				/ ((1 / mass) + (radiusXnormal2 / I));

		return j;

	}

	/**
	 * getDynamicFriction retrieves teh coefficient of drag associated when the
	 * objects are movign with respect to another.
	 * 
	 * @return The coefficient of dynamic friction between the two moving
	 *         objects.
	 */
	private float getDynamicFriction() {
		return dynamicFriction;
	}

	/**
	 * getRestitution retrieves the coefficient of restitution associated with
	 * this BounceShape Influence.
	 * 
	 * @return The coefficient of restitution associated with this BounceShape
	 *         instance.
	 */
	public float getRestitution() {
		return restitution;
	}

	/**
	 * getStaticFriction retrieves the coefficient of drag associated when the
	 * objects are not moving with respect to one another.
	 * 
	 * @return The coefficient of static friction between the two objects which
	 *         are not moving with respect to one another.
	 */
	public float getStaticFriction() {
		return staticFriction;
	}

	// Post-construction initialization
	private void postConstructionInitialization(float aDrag,
			float aRestitution) {
		// Set the drag and restitution coefficients.
		setStaticFriction(aDrag);

		// Every constructor ends here, and applyInfluence uses these vectors without null checks.
		totalVelocity = new Vector3f();
		J = new Vector3f();
		Jt = new Vector3f();
		deltaW = new Vector3f();

		restitution = aRestitution;

		workingRadius = new Vector3f();
		radiusXnormal = new Vector3f();
		unitRadius = new Vector3f();
	}

	/**
	 * setDynamicFriction sets the coefficient of dynamic friction between the
	 * two objects which are moving with respect to one another.
	 * 
	 * @param dynamicDrag
	 *            The coefficient of dynamic friction.
	 */
	public void setDynamicFriction(float dynamicDrag) {
		// This value lasts only until the next setStaticFriction, which overwrites it.
		dynamicFriction = dynamicDrag;
	}

	/**
	 * Sets the coefficient of restituion for this BounceShape Influence to
	 * aRestitution.
	 * 
	 * @param aRestitution
	 *            the coefficient of restitution.
	 */
	public void setRestitution(float aRestitution) {
		// There is no range check, and the new value applies from the next applyInfluence call.
		restitution = aRestitution;
	}

	/**
	 * Sets the coefficient of static friction between the two objects which are
	 * not moving with respect to one another.
	 * 
	 * @param aDrag
	 *            The coefficient of static friction.
	 */
	public void setStaticFriction(float aDrag) {
		// A static friction of 0.5 gives a dynamic friction of 0.375. To keep a different dynamic
		// value, call setDynamicFriction after this method, not before.
		staticFriction = aDrag;

		// Now set the dynamic friction to 0.75 times that of the static
		setDynamicFriction(aDrag * DYNAMIC_FRICTION_FACTOR);
	}
}
