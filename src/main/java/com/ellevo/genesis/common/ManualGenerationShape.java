package com.ellevo.genesis.common;

import javax.vecmath.Point3d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * A generation shape whose particle location, velocity, orientation and 
 * rotation rate are set by hand.  These values are used by an emitter when 
 * initializing a <code>Particle</code>.
 * 
 * @see Particle
 * @see ParticleEmitter
 */
public class ManualGenerationShape implements IGenerationShape, Cloneable {
	
    /**
     * Each value object is created on first access and from then on only written through set, so a
     * reference returned by a getter keeps tracking later setter calls.
     */
    private Point3d particleLocation;
    private Quat4f particleOrientation;
    private Vector3f particleRotationRate;
    private Vector3f particleVelocity;
    private boolean rotatingParticles;

	/**
	 * <code>ManualGenerationShape</code> constructor
	 */
	public ManualGenerationShape() {
		// Rotation stays off until an orientation or a rotation rate is set. Both of those setters
		// switch it on.
		this.setRotatingParticles(false);
	}

    /**
     * Returns a shallow copy of this shape, or <code>null</code> if cloning 
     * is not supported.
     * 
     * @return Object clone.
     */
    public Object clone() {
        // super.clone copies field references. Once the value objects exist, the clone and this
        // shape share them, so a setter called on either one changes both.
        Object myClone = null;
		try {
			myClone = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return myClone;
    }
    
    /**
     * Returns the particleLocation.
     * 
     * @return Point3d a location in 3 space (x,y,z)
     */
    public Point3d getParticleLocation() {
        if(particleLocation == null) {
            particleLocation = new Point3d();
        }
        return particleLocation;
    }
    
    /**
     * Returns the <code>Particles</code> orientation as an encoded Quaternion.
     * 
     * @return Quat4f
     */
    public Quat4f getParticleOrientation() {
        if(particleOrientation == null) {
            particleOrientation = new Quat4f(0, 0, 0, 1);
        }
        return particleOrientation;
    }
    
    /**
     * Returns the <code>Particles</code> rotating rate.
     * 
     * @return Vector3f
     */
    public Vector3f getParticleRotationRate() {
        if(particleRotationRate == null) {
            particleRotationRate = new Vector3f();
        }
        return particleRotationRate;
    }
    
    /**
     * Returns the particleVelocity.
     * 
     * @return Vector3f
     */
    public Vector3f getParticleVelocity() {
        if(particleVelocity == null) {
            particleVelocity = new Vector3f();
        }
        return particleVelocity;
    }
    
	/**
     * Places the <code>Particle</code> at the manually set particle location.
     * 
     * @param aParticle <code>Particle</code> to be positioned.
     */
    public void initializeParticlePosition(Particle aParticle) {
        // Coordinates are held as doubles and narrowed to float for the particle.
        Point3d p = this.getParticleLocation();
    	aParticle.setInitialLocalPosition((float)p.x, (float)p.y, (float)p.z);
    }
	
	/**
     * Sets whether the <code>Particle</code> rotates, its rotation rate if it
     * does, and its orientation.
     * 
     * @param aParticle <code>Particle</code> to be oriented and rotated.
     */
    public void initializeParticleRotation(Particle aParticle) {
        // Rotatable is set before rotation starts. With rotation on but no rate set, the rate is
        // the zero vector, and the particle's zero angular speed keeps its rotate step from
        // turning it.
        aParticle.setRotatable(this.isRotatingParticles());
        if(this.isRotatingParticles()) {
        	aParticle.startRotating();
        	aParticle.setLocalEulerRotationRate(this.getParticleRotationRate());
        }
        // The orientation is copied whether or not rotation is on.
        aParticle.setOrientation(this.getParticleOrientation());
    }

	/**
     * Gives the <code>Particle</code> the manually set particle velocity.
     * 
     * @param aParticle <code>Particle</code> whose velocity to create.
     */
    public void initializeParticleVelocity(Particle aParticle) {
        Vector3f v = this.getParticleVelocity();
    	aParticle.setLocalVelocity(v.x, v.y, v.z);
    }

    /**
     * Returns <code>false</code>.
     * 
     * @return boolean <code>false</code> Since this is a manually operated 
     * object.
     */
    public boolean isAutomatic() {
        return false;
    }

    /**
     * Returns <code>true</code>.
     * 
     * @return boolean <code>true</code> Since this is a manually operated 
     * object.
     */
    public boolean isManual() {
        return true;
    }
    
    /**
     * Determines whether or not the <code>Particle</code> rotating.
     * 
     * @return boolean rotatingParticles
     */
    public boolean isRotatingParticles() {
        return this.rotatingParticles;
    }
    
    /**
     * Sets the location of the <code>Particle</code>.
     * 
     * @param aLocation The location to set the <code>Particle's</code> 
     * location too. A safe clone will be made of the <code>Point3d</code>.
     */
    public void setParticleLocation(Point3d aLocation) {
        // Copies into the existing point, so the caller's object is not kept. Unlike the other
        // setters there is no null check, and a null argument throws NullPointerException.
        this.getParticleLocation().set(aLocation);
    }
    
    /**
     * Sets the orientation of the <code>Particle</code>.
     * 
     * @param anOrientation A <code>Quat4f</code> object encoding the 
     * orientation of the <code>Particle</code>.  A <code>null</code> value 
     * does nothing - preserving the existing orientation.  A safe clone will
     * be made of the <code>Quat4f</code>.  Since there is an orientation 
     * specified the <code>Particle</code> is assumed to have rotation change 
     * specified.
     */
    public void setParticleOrientation(Quat4f anOrientation) {
        if (anOrientation != null) {
            this.getParticleOrientation().set(anOrientation);
            // Setting an orientation on its own also switches rotation on.
            this.setRotatingParticles(true);
        }
    }
    
    /**
     * Copies a non-null rate and switches rotation on. A null leaves both the rate and the
     * rotation flag unchanged.
     */
    public void setParticleRotationRate(Vector3f aParticleRotationRate) {
        if (aParticleRotationRate != null) {
            this.getParticleRotationRate().set(aParticleRotationRate);
            this.setRotatingParticles(true);
        }
    }
    
    /**
     * Sets the initial velocity of the <code>Particle</code>.
     * 
     * @param aVector A Vector3f object encoding the start velocity of the 
     * <code>Particle</code>.  A <code>null</code> value does nothing - 
     * preserving the previous velocity.  A safe clone will be made of the 
     * <code>Vector3f</code>.
     */
    public void setParticleVelocity(Vector3f aVector) {
        if(aVector != null) {
            this.getParticleVelocity().set(aVector);
        }
    }
    
    /**
     * Determines whether or not the particles of this shape should be rotating.
     * 
     * @param rotatingParticles boolean
     */
    public void setRotatingParticles(boolean rotatingParticles) {
        this.rotatingParticles = rotatingParticles;
    }
}
