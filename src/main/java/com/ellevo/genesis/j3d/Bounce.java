package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 *
 * Bounce is a collision response or influence algorithm which models the
 * collision of a particle with objects of known geometry. Bounce makes use of a
 * physics model in order to determine the velocity of a particle upon
 * collision.<p>
 *
 *
 */

public class Bounce extends PointCollisionInfluence {
	/**
	 * Coefficient of restitution determines how "springy" the bounce is. A value
	 * of 1 is maximum bounce, a value of zero represents no bounce. A value
	 * greater than 1 would provide a successive increase in bounciness.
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
	 * Scratch vectors are reused by every applyInfluence call, so one instance must not process
	 * particles concurrently.
	 */
	private Vector3f Jt;
	private Vector3f J;
	private float restitution;
	private float staticFriction;
	
	/**
	 * Bounce Influence described by a Box located at Point3d(-500,
	 * -500, -500) to Point3d(500,0,500) with a static friction of 0.5 and a
	 * resitution of 0.5. Coefficient of restitution determines how "springy" the bounce
	 * is. A value of 1 is maximum bounce, a value of zero represents no bounce. A value
	 * greater than 1 would provide a successive increase in bounciness.
	 */
	public Bounce() {
		// The top face lies at y = 0, the box is 1000 units wide in x and z, and it reaches 500
		// units below.
		this( new BoundingBox(new Point3d(-500,-500,-500), new Point3d( 500,0,500)) );
	}

	/**
	 * The Bounce Influence collides the particles with the box-bounded space
	 * for collisions. The static friction is 0.5 and the coefficient of restitution
	 * is 0.5.
	 * 
	 * @param aGroundBounds
	 *            A BoundingBox which represents the spatial constraints of the
	 *            Bounce influence.
	 */
	public Bounce( BoundingBox aGroundBounds ) {
		this( aGroundBounds, STATIC_FRICTION, COEFFICIENT_OF_RESTITUTION );
	}

	/**
	 * The Bounce Influence which simulates bouncing off of boxes such as the ground.
	 * 
	 * @param aGroundBounds
	 *            A BoundingBox which represents the spatial constraints of the
	 *            Bounce influence.
	 * @param aDrag
	 *            The coefficient of drag.
	 * @param aRestitution
	 *            The coefficient of restituation.
	 */
	public Bounce( BoundingBox aGroundBounds, float aDrag, float aRestitution ) {
		super( aGroundBounds );
		// Every constructor must end here, because applyInfluence uses J and Jt without null
		// checks.
		postConstructionInitialization(aDrag, aRestitution);
	}

	private void postConstructionInitialization(float aDrag, float aRestitution) {
		// Set the drag and restitution coefficients.
		staticFriction = aDrag;
		restitution = aRestitution;

		J = new Vector3f();
		Jt = new Vector3f();
	}
	
	/**
	 * Bounce Influence with the given ICollisionObject with the static drag
	 * coefficient set at 0.5 and the coefficient of restitution to 0.5.
	 * @param aCollisionObject 
	 * 	The IcollisionObject which represents the ground for the Bounce to bounce from.
	 */
	public Bounce( ICollisionObject aCollisionObject ) {
		this( aCollisionObject, STATIC_FRICTION, COEFFICIENT_OF_RESTITUTION );
	}

	/**
	 * 	Bounce Influence with the given ICollisionObject with the static drag
	 * coefficient set at aDrag and the coefficient of restitution to
	 * aRestitution.
	 * 
	 * @param aCollisionObject
	 *            The IcollisionObject which represents the ground for the
	 *            Bounce to bounce from.
	 * @param aDrag
	 *            The static drag coefficient between the two collision objects
	 *            when at rest with respect to each other.
	 * @param aRestitution
	 *            The coefficient of restitution indicating the amount of bounce
	 *            that will be imparted in this collision.
	 */
	public Bounce( ICollisionObject aCollisionObject, float aDrag, float aRestitution ) {
		super( aCollisionObject );
		postConstructionInitialization(aDrag, aRestitution);
	}

	/**
	 * 
	 * 	Bounce Influence with the given ITexturedCollisionObject with the static
	 * drag coefficient set at 0.5 and the coefficient of restitution to 0.5. If
	 * the ITexturedCollisionObject happens to be a splat of another type of
	 * Influence type then this Influence will "knit" that splatter properly in
	 * combination to the Influence that created the particle to start with.
	 * 
	 * @param aTexturedCollisionObject
	 *            The ITexturedCollisionObject which is the collision algorithm
	 *            used to determine collisions.
	 * @param aBrush
	 *            The texture brush used to provide textual details to this
	 *            collisions as depicted otherwise only as a point.
	 */
	public Bounce( ITexturedCollisionObject aTexturedCollisionObject, IBrush aBrush ) {
		this( aTexturedCollisionObject, aBrush, STATIC_FRICTION, COEFFICIENT_OF_RESTITUTION );
	}

	/**
	 * 
	 * 	Bounce Influence with the given ITexturedCollisionObject with the static
	 * drag coefficient set at aDrag and the coefficient of restitution to
	 * aRestitution. If the ITexturedCollisionObject happens to be a splat of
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
	public Bounce( ITexturedCollisionObject aTexturedCollisionObject, IBrush aBrush, float aDrag, 
					float aRestitution ) {
		super( aTexturedCollisionObject, aBrush );
		postConstructionInitialization(aDrag, aRestitution);
	}

	/**
	 * Bounces the particle off the collision object. The normal component of
	 * the velocity is reflected and scaled by the coefficient of restitution,
	 * and a tangential impulse opposing the sliding velocity is applied,
	 * scaled by the static friction:
	 * 
	 * <pre>
	 *  Jt = -k * (V - (V . n) n)
	 *  j  = -(1+e) V . n
	 *  V' = V + j n + Jt
	 * 
	 * Where:
	 *   k = Coefficient of static friction
	 *   e = Coefficient of restitution
	 *   V = Velocity of the particle
	 *   n = Normal to the collision plane
	 * </pre>
	 */
	public void applyInfluence(Particle aParticle, float dt) {
		// Set up the velocity of particle i.
		Vector3f iVelocity = aParticle.getWorldVelocity();

		// Without a collision in this step, the particle's velocity is left untouched.
		if( intersect(aParticle, dt, iVelocity) ) {
			splat( aParticle );	
			// This call receives the velocity before the response below is applied to it.
			positionCollision( aParticle, dt, iVelocity );
			
			// Retrieve the collision plane normal associated with the intersection
			Vector3f normalPlane = getCollisionNormal( getIntersection() );

			// Determine the relative velocity with respect to the collision plane's normal.
			float dotProduct = normalPlane.dot( iVelocity );

			// Perform the calculation for vT
			// Jt = dotProduct * normalPlane
			// Tangential impulse due to friction
			//
			Jt.scale( dotProduct, normalPlane );
			// Subtracting the normal part (V . n) n from V leaves only the tangential, sliding
			// part of the velocity.
			Jt.sub( iVelocity, Jt );
			// The sign is flipped so that the friction term opposes sliding. k = 1 cancels the
			// tangential velocity entirely, and k = 0 leaves it as is.
			Jt.scale( -getStaticFriction() );

			// The restitution and friction terms assume normalPlane has unit length. With V . n =
			// -4 and e = 0.5, j = 6, so the normal speed goes from -4 to +2.
			float j = -( 1.0f + restitution ) * iVelocity.dot( normalPlane );

			// Perform the calculation for J
			//      J = j * normalPlane + Jt
			//
			J.scale( j, normalPlane );
			// Example with n = (0,1,0), V = (2,-4,0) and k = e = 0.5: the tangential part is
			// (2,0,0), Jt = (-1,0,0), j = 6, J = (-1,6,0), and the new velocity is (1,2,0).
			J.add( Jt );

			// Update the appropriate velocities
			iVelocity.add( J );
			// iVelocity has been changed in place and is written back explicitly here.
			aParticle.setWorldVelocity( iVelocity );
			
			// Notification follows the velocity update, so listeners see the particle with its
			// post-bounce velocity.
			notifyCollision( aParticle, getCollisionLocation(), getCollisionNormal() );
		}
	}

	/**
	 * getRestitution retrieves the coefficient of restitution associated with
	 * this Bounce.
	 * 
	 * @return The coefficient of restitution associated with this Bounce
	 *         instance.
	 */
	public float getRestitution() {
		return restitution;
	}

	/**
	 * getStaticFriction retrieves the coefficient of drag associated when the
	 * objects are not moving with respect to one another.
	 * 
	 * @return
	 * 	The coefficient of static friction between the two objects which are not
	 * moving with respect to one another.
	 */
	public float getStaticFriction() {
		return staticFriction;
	}

	/**
	 * initializeParticle supports the Influence interface. When splatting,
	 * the particle is initialized by the brush of this Influence.
	 * 
	 * @param aParticle
	 *            The particle to be initialized.
	 */
	public void initializeParticle(Particle aParticle) {
		// Without splatting, the particle is left as it is.
		if( isSplatting() ) {
			IBrush brush = getBrush();
			brush.initializeParticle( aParticle );
			}
	}

	/**
	 * isCompatible supports the Influence interface. Influences use the
	 * isCompatible() method in order to determine whether or not an Influence
	 * will work with a specific particle. Bounce works with every particle.
	 * 
	 * @param aParticle
	 *            The particle which is used to determine if this Bounce
	 *            influence will work with the particle type.
	 * 
	 * @return
	 *  Always true.
	 */
	public boolean isCompatible(Particle aParticle) {
		return true;
	}	

	/**
	 * Sets the coefficient of restituion for this Bounce to aRestitution.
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
	 * @param aDrag The coefficient of static friction.
	 */
	public void setStaticFriction(float aDrag) {
		// There is no range check, and the new value applies from the next applyInfluence call.
		staticFriction = aDrag;
	}
}
