/*
 * Pushes particles along a flow axis around a point. Particles upstream of the point are pulled
 * toward it and those downstream are pushed away, with a strength that falls off with the square
 * of the distance. The point and the flow direction are defined in this influence's local frame
 * and converted to world space on every update. The vectors involved are fields reused across
 * calls.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Venturi extends Influence {
    
	protected static final float MAXIMUM_SPEED = Float.MAX_VALUE;
	
    private Vector3f acceleration;
    
    private Vector3f alignment;
    
    /**
     * Kept squared so it can be compared with squared distances without a square root; particles
     * this close get no force.
     */
    private float innerRadius2;
    
    private Point3f particleLocation;
    
    private float rate;
    
    private float maximumSpeed;
    
    private Point3f location;
    
    private Vector3f particleRadius;
    
    /** The world alignment of this influence, this is re-used. */
    private Vector3f worldAlignment;
    
    public Venturi() {
        this(500.0f);
    }
    
    public Venturi(float aRate) {
        this(aRate, 1.0f);
    }
    
    public Venturi(float aRate, float aRadius) {
        this(aRate, aRadius, new Vector3f(0, 1, 0));
    }
    
    public Venturi(float aRate, float aRadius, Vector3f aFlowDirection) {
        this(aRate, aRadius, aFlowDirection, MAXIMUM_SPEED);
    }

    public Venturi(float aRate, 
        float aRadius, 
        Vector3f aFlowDirection, 
        float aMaximumSpeed) {
        
        this.rate = aRate;
        this.particleLocation = new Point3f();
        this.acceleration = new Vector3f();
        this.innerRadius2 = aRadius * aRadius;
        // The caller's vector itself is stored, so later changes to it change the flow.
        this.alignment = aFlowDirection;
        maximumSpeed = aMaximumSpeed;
    }
    
    /** Pushes particles outside the inner radius toward or away from this venturi, by inverse square distance. */
    public void applyInfluence(final Particle aParticle, final float dt) {
        
        particleLocation = aParticle.getWorldPositionPoint3f();
    	
        // Transform my local location to the world.
        Point3f myLocation = getLocation();
    	// Reset to the origin on each call, because the transform below overwrites it in place
    	// with this influence's world position.
    	myLocation.set(0, 0, 0);
        
    	Transform3D localToWorld = this.getLocalToWorld();
    	
    	localToWorld.transform(myLocation);
        
        float distance2 = myLocation.distanceSquared(particleLocation);
        
        if(distance2 > innerRadius2) {
        	Vector3f flow = getAlignment();
        	
        	// Transform the flow (velocity to the world coordinate space)
        	Vector3f worldFlow = getWorldAlignment();
        	
        	// Transforming a vector applies rotation and scale but not translation, so the flow
        	// stays a direction.
        	localToWorld.transform(flow, worldFlow);
        	
        	Vector3f radius = this.getParticleRadius();
        	radius.sub(particleLocation, myLocation);
        	
        	float relativeDirection = worldFlow.dot(radius);
    	    // With rate 500 and a particle 10 units away, distance2 is 100 and the applied
    	    // acceleration is 5.
    	    float applied = rate / distance2;
        	
        	// A non-positive dot product means the particle lies behind or beside the flow, so it
        	// is drawn toward the centre; otherwise it is pushed further along the flow.
        	if(relativeDirection <= 0) {
		    	acceleration.sub(myLocation, particleLocation);
		    } else {
		        acceleration.sub(particleLocation, myLocation);
		    }
	        acceleration.normalize();
	        Vector3f v = aParticle.getWorldVelocity();
	        // Only the velocity component along the push is compared with the limit, and the
	        // default limit is Float.MAX_VALUE.
	        if(v.dot(acceleration) < maximumSpeed) {
		        acceleration.scale(applied);
		        aParticle.addWorldAcceleration(acceleration);
	        }
        }
    }
    
    private Point3f getLocation() {
    	if(location == null) {
    		location = new Point3f();
    	}
    	return location;
    }
    
    private Vector3f getAlignment() {
    	if(alignment == null) {
    		alignment = new Vector3f(0, 1, 0);
    	}
    	return alignment;
    }
    
	public void initializeParticle(Particle aParticle) {
	}
	
	public boolean isCompatible(final Particle aParticle) {
		return true;
	}
	
	/**
	 * Returns the re-used vector holding the particle's offset from this venturi.
	 * 
	 * @return the particle radius
	 */
	private Vector3f getParticleRadius() {
		if(particleRadius == null) {
			particleRadius = new Vector3f();
		}
		return particleRadius;
	}
	
	/** Returns the world alignment vector for this venturi. */
	private Vector3f getWorldAlignment() {
		if(worldAlignment == null) {
			worldAlignment = new Vector3f(0, 1, 0);
		}
		return worldAlignment;
	}
}
