package com.ellevo.genesis.common;

import com.ellevo.genesis.Genesis;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * The <code>Particle</code> class is used to represent a single element being
 * contained in a <code>ParticleEmitter</code>.  Most of the state of a 
 * <code>Particle</code> (positions, world velocities and accelerations) is 
 * read and written through its parent <code>ParticleEmitter</code>.
 * 
 * @see ParticleEmitter
 */
public class Particle {
    
    /**
     * Angular velocity is kept as a unit pure quaternion (w = 0) for direction, plus a separate
     * magnitude in radians per second. Both are derived in setLocalEulerRotationRate.
     */
    private Quat4f angularVelocityDirection;
    private float angularVelocityMagnitude;
    private boolean atRestingContact;
    private ParticleEmitter emitter;
    private Vector3f eulerOrientation;
    private Vector3f eulerRotationRate;
    private int indice;
    /**
     * Time to live and life span start at zero, so a particle counts as dead until setLifeSpan is
     * called.
     */
    private float lifeSpan;
    private Vector3f localAcceleration;
    private float[] localPositionArray;
    private Vector3f localVelocity;
    /**
     * Default mass is 5 and default scale is 1.
     */
    private float mass = 5.0f;
    private Quat4f orientation;
    private boolean rotatable;
    private boolean rotating;
    private Quat4f rotationChange;
    private float scale = 1.0f;
    private float timeToLive;
    /**
     * The world fields and the position arrays are reusable buffers that the emitter fills on each
     * getter call. The same object is returned and overwritten every time, so copy a value before
     * the next call.
     */
    private Vector3f worldAcceleration;
    private Vector3f worldEulerRotationRate;
    private Point3d worldPosition3d;
    private Point3f worldPosition3f;
    private float[] worldPositionArray;
    private Vector3f worldVelocity;
    
    /**
     * Creates a <code>Particle</code> object owned by the given 
     * <code>ParticleEmitter</code>.
     */
    protected Particle(int indice, ParticleEmitter emitter) {
        super();
        this.indice = indice;
        this.emitter = emitter;
    }
    
    /**
     * Changes the <code>Particle's</code> acceleration.
     * 
     * @param anAcceleration the <code>Vector3f</code> to add to the current 
     * local acceleration of the <code>Particle</code>.
     */
    public void addLocalAcceleration(Vector3f anAcceleration) {
        Vector3f a = this.getLocalAcceleration();
        // Adds to the acceleration already accumulated. Forces added in one step carry into the
        // next unless resetAcceleration runs in between.
        a.add(anAcceleration);
    }
    
    /**
     * Adds an acceleration in world coordinates to the <code>Particle</code>.
     * <br />
     * Note that this call is a wrapper on the emitter's 
     * <code>addWorldAcceleration</code> method.
     * 
     * @param anAcceleration The acceleration in world coordinates to add.
     */
    public void addWorldAcceleration(Vector3f anAcceleration) {
        this.emitter.addWorldAcceleration(this,anAcceleration);
    }
    
    
    /**
     * Increases the age of the <code>Particle</code>.
     * 
     * @param dt The time difference to increase the <code>Particle's</code> 
     * age.  
     */
    protected void age(float dt) {
        // Time to live may go below zero; nothing clamps it.
        this.timeToLive -= dt;
    }
    
    /**
     * Kills the <code>Particle</code>.
     */
    public void die() {
        // Sets time to live to exactly zero, so the age becomes equal to the life span and isDead
        // returns true.
        this.timeToLive = 0.0f;
    }
    
    /**
     * Returns the current age of the <code>Particle</code> in seconds or 
     * fraction thereof.
     * 
     * @return float The current age of the <code>Particle</code>.
     */
    public float getAge() {
        // Example: a life span of 3 with a time to live of 1.25 gives an age of 1.75.
        return this.lifeSpan - this.timeToLive;
    }
    
    private Quat4f getAngularVelocityDirection() {
        if (this.angularVelocityDirection == null) {
            this.angularVelocityDirection = new Quat4f();
        }
        return this.angularVelocityDirection;
    }
    
    private float getAngularVelocityMagnitude() {
        return this.angularVelocityMagnitude;
    }
    
    /**
     * Returns the <code>ParticleEmitter</code> which owns this 
     * <code>Particle</code>.
     * 
     * @return ParticleEmitter Emitter controlling the <code>Particle.</code>
     */
    public ParticleEmitter getEmitter() {
        return emitter;
    }

    /**
     * Rotation of <code>Particle</code> in radians.
     * 
     * @return Vector3f E(x,y,z) where <br /> 
     * x = The rotation about the x axis in radians.<br />
     * y = The rotation about the y axis in radians.<br />
     * z = The rotation about the z axis in radians.<br />
     */
    public Vector3f getEulerOrientation() {
        if(this.eulerOrientation == null) {
            this.eulerOrientation = new Vector3f();
        }
        return this.eulerOrientation;
    }
    
    /**
     * Same as <code>getLocalEulerRotationRate</code>.
     * 
     * @return Vector3f
     */
    public Vector3f getEulerRotationRate() {
        // Returns the same vector object as getLocalEulerRotationRate.
        return this.getLocalEulerRotationRate();
    }

    /**
     * The index of the <code>Particle</code> within the current 
     * <code>ParticleEmitter</code>.
     * 
     * @return int indice.
     */
    public int getIndice() {
        return this.indice;
    }

    /**
     * Returns the time difference (in seconds) of the last movement, aging,
     * or rotating update to the <code>Particle</code>, as reported by the 
     * emitter.
     * 
     * @return float the time difference of the last direct change to the 
     * <code>Particle's</code> position because of any emitter controlled 
     * method.
     */
    protected float getLastTimeDifferential() {
        return this.emitter.getLastTimeDifferential(this);
    }

    /**
     * Returns the life span which is used when initializing the 
     * <code>Particle's</code> time to live.
     * 
     * @return float The original life span of the <code>Particle</code>.
     */
    public float getLifeSpan() {
        return this.lifeSpan;
    }
    
    /**
     * Returns the percentage of the <code>Particle's</code> life span.  Will be
     * a value between zero and one;
     * 
     * @return The amount of the <code>Particle's</code> life span which has 
     * elapsed.  A value of zero means no life span has expired to a value of 
     * one meaning all of the <code>Particle's</code> life span has elapsed.
     */
    public float getLifeSpanPercentage() {
        // Example: a life span of 4 with 1 left gives 0.75. Aging below zero time to live pushes
        // this above one (life span 2 with time to live -0.5 gives 1.25). A zero life span gives a
        // non-finite result.
        return (this.lifeSpan - this.timeToLive) / this.lifeSpan;
    }

    /**
     * Returns the acceleration added to the <code>Particle</code>.  The vector
     * is created on first use and is never <code>null</code>.
     * 
     * @return Vector3f The acceleration vector in local coordinates.
     */
    protected Vector3f getLocalAcceleration() {
        if(this.localAcceleration == null) {
            this.localAcceleration = new Vector3f();
        }
        return this.localAcceleration;
    }

    /**
     * Writing into the returned vector directly does not update the angular direction and
     * magnitude used by rotate. Set the rate through setLocalEulerRotationRate instead.
     */
    public Vector3f getLocalEulerRotationRate() {
        if(this.eulerRotationRate == null) {
            this.eulerRotationRate = new Vector3f();
        }
        return this.eulerRotationRate;
    }

    /**
     * Returns the local position of this particle.  The float array will always
     * have three elements;
     * - float[0] is the x position
     * - float[1] is the y position
     * - float[2] is the z position
     * The coordinate system is in local coordinates meaning that the origin 
     * represents zero.
     *
     * @return float[] The local location of the particle.  
     */
    public float[] getLocalPosition() {
        // The emitter fills the same array on every call.
        float[] p = this.getLocalPositionArray();
        this.emitter.getLocalPosition(this,p);
        return p;
    }
    
    private float[] getLocalPositionArray() {
        if(this.localPositionArray == null) {
            this.localPositionArray = new float[3];
        }
        return this.localPositionArray;
    }
    
    /**
     * Returns the local velocity of the <code>Particle</code>.
     * 
     * @return Vector3f if (dx,dy,dz) where:
     * <li/> dx is velocity of the  on the x coordinate
     * <li/> dy is velocity of the  on the y coordinate
     * <li/> dz is velocity of the  on the z coordinate
     * <br />
     * The velocity is in <code>position-units/second</code>.
     */
    public Vector3f getLocalVelocity() {
        if(this.localVelocity == null) {
            this.localVelocity = new Vector3f();
        }
        return this.localVelocity;
    }
    
    /**
     * Returns the mass of the <code>Particle</code>.
     * 
     * @return The mass of the <code>Particle</code>.
     */
    public float getMass() {
        return this.mass;
    }
    
    /**
     * Returns the Orientation of the <code>Particle</code>.  If none has been
     * set it is built from the Euler orientation.
     * 
     * @return Quat4f of the current orientation.
     */
    public Quat4f getOrientation() {
        // The quaternion is built only when none is cached. setEulerOrientation clears the cache,
        // so the next call rebuilds it from the new angles.
        if(this.orientation == null) {
            this.orientation = new Quat4f();
            
            // Euler to Quaternion; the conversion takes the half angles itself
            float x = this.getEulerOrientation().x;
            float y = this.getEulerOrientation().y;
            float z = this.getEulerOrientation().z;
            // The result is written into the cached orientation in place.
            Genesis.convertEulerToQuaternion(x,y,z,this.orientation);
        }
        return this.orientation;
    }
    
    /**
     * Returns the scale of the <code>Particle</code>.
     * 
     * @return float the scale of the object.
     */
    public float getScale() {
        return this.scale;
    }

    /**
     * Returns the acceleration vector from the world frame reference.
     * 
     * @return Vector3f acceleration of the particle.
     */
    public Vector3f getWorldAcceleration() {
        Vector3f a = this.getWorldAccelerationVector3f();
        this.emitter.getWorldAcceleration(this,a);
        return a;
    }

    private Vector3f getWorldAccelerationVector3f() {
        if(this.worldAcceleration == null) {
            this.worldAcceleration = new Vector3f();
        }
        return this.worldAcceleration;
    }
        
    public Vector3f getWorldEulerRotationRate() {
        Vector3f w = this.getWorldEulerRotationRateVector3f();
        this.emitter.getWorldEulerRotationRate(this,w);
        return w;

    }

    private Vector3f getWorldEulerRotationRateVector3f() {
        if(this.worldEulerRotationRate == null) {
            this.worldEulerRotationRate = new Vector3f();
        }
        return this.worldEulerRotationRate;
    }

    /**
     * Returns the world position of this particle.  The float array will always
     * have three elements;
     * - float[0] is the x position
     * - float[1] is the y position
     * - float[2] is the z position
     * The coordinate system is in center at world center.
     *
     * @return float[] The world location of the particle.  The same array is 
     * reused and overwritten on each call.
     */
    public float[] getWorldPosition() {
        float[] a = this.getWorldPositionArray();
        this.emitter.getWorldPosition(this, a);
        return a;
    }

    private Point3d getWorldPosition3d() {
        if(this.worldPosition3d == null) {
            this.worldPosition3d = new Point3d();
        }
        return this.worldPosition3d;
    }

    private Point3f getWorldPosition3f() {
        if(this.worldPosition3f == null) {
            this.worldPosition3f = new Point3f();
        }
        return this.worldPosition3f;
    }

    private float[] getWorldPositionArray() {
        if(this.worldPositionArray == null) {
            this.worldPositionArray = new float[3];
        }
        return this.worldPositionArray;
    }

    public Point3d getWorldPositionPoint3d() {
        Point3d p = this.getWorldPosition3d();
        this.emitter.getWorldPositionPoint3d(this,p);
        return p;
    }
    
    public Point3f getWorldPositionPoint3f() {
        Point3f p = this.getWorldPosition3f();
        this.emitter.getWorldPositionPoint3f(this,p);
        return p;
    }

    /**
     * Returns the velocity vector from the world frame reference.
     * 
     * @return Vector3f velocity of the particle.
     */
    public Vector3f getWorldVelocity() {
        Vector3f v = this.getWorldVelocityVector3f();
        this.emitter.getWorldVelocity(this,v);
        return v;
    }

    private Vector3f getWorldVelocityVector3f() {
        if(this.worldVelocity == null) {
            this.worldVelocity = new Vector3f();
        }
        return this.worldVelocity;
    }

    /**
     * Returns true/false whether the particle is still alive.
     * 
     * @return boolean true if the particle is not dead.
     */
    public boolean isAlive() {
        return !this.isDead();
    }
    
    /**
     * Returns <code>true</code>/<code>false</code> whether the particle is 
     * flagged as being in resting contact.
     * 
     * @return boolean <code>true</code> if the particle is at rest or 
     * <code>false</code> otherwise.
     */
    public boolean isAtRestingContact() {
        return atRestingContact;
    }
    
    /**
     * Returns true/false whether the particle is dead, i.e. its time to live
     * has run out.
     * 
     * @return boolean true if the particle is dead.
     */
    public boolean isDead() {
        // Zero counts as dead, so a particle whose life span was never set is dead.
        if(this.timeToLive <= 0.0f) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns <code>true</code> if the <code>Particle</code> is rotatable.
     * 
     * @return boolean true or false depending on whether or not this 
     * <code>Particle</code> may rotate.
     */
    public boolean isRotatable() {
        return rotatable;
    }

    public boolean isRotating() {
        return rotating;
    }
    /**
     * Moves the particle according to the current velocity value multiplied by 
     * the time difference (dt).  It is assumed that the dt precision will be 
     * in seconds or partial seconds.
     * 
     * @param dt The time difference to use to compute the new position of the 
     * <code>Particle.</code>
     */
    protected void move(float dt) {
        // Semi-implicit Euler: velocity is advanced by the acceleration first, and the position
        // then uses the new velocity. Example: v 0, a 10 and dt 0.1 give v 1 and a move of 0.1,
        // whereas using the old velocity would not move at all.
        float[] position = this.getLocalPosition();
        Vector3f v = this.getLocalVelocity();
        Vector3f a = this.getLocalAcceleration();
        
        // Determine the new velocity
        v.scaleAdd(dt, a, v);
        
        // Now determine the new position
        float x = position[0] + (v.x * dt);
        float y = position[1] + (v.y * dt);
        float z = position[2] + (v.z * dt);
        // All three coordinates are computed before the write, since position is the shared buffer
        // the emitter fills.
        this.setLocalPosition(x, y, z);
    }
        
    /**
     * Sets the <code>Particle's</code> acceleration vector to (0,0,0).
     */
    protected void resetAcceleration() {
        Vector3f a = this.getLocalAcceleration();
        a.set(0.0f,0.0f,0.0f);
    }
    
    /**
     * Rotates the particle according to the current angular velocity 
     * multiplied by the time difference (dt).  It is assumed that the dt 
     * precision will be in seconds or partial seconds.
     * 
     * @param dt The time difference to use to compute the new rotation of the 
     * <code>Particle.</code>
     */
    protected void rotate(float dt) {
        // Three gates apply: rotatable, rotating and a positive angular speed. The speed check
        // also skips a direction derived from a zero rate.
        if(this.isRotatable() && this.isRotating() && this.getAngularVelocityMagnitude() > 0.0f) {

            // Integrates the orientation quaternion by the angular velocity
            // and renormalizes it.
            
            if(this.rotationChange == null) {
                this.rotationChange = new Quat4f();
            }
            
            Quat4f aRotation = this.getOrientation();
            // First-order step q += 0.5 * |w| * dt * (q * d), where d is the unit direction.
            // Example: a speed of 2 and dt of 0.01 scale the product by 0.01.
            this.rotationChange.mul(aRotation, this.getAngularVelocityDirection());
            this.rotationChange.scale(this.getAngularVelocityMagnitude() * dt * 0.5f);
            aRotation.add(this.rotationChange);
            // The additive step always leaves the quaternion slightly longer than unit length, so
            // it is renormalized every time.
            aRotation.normalize();
        }
    }
    
    private void setAngularVelocityDirection(float x, float y, float z) {
        Quat4f vd = this.getAngularVelocityDirection();
        // Stored as a pure quaternion with w = 0, then scaled to unit length.
        vd.set(x,y,z,0.0f);
        vd.normalize();
    }
    
    private void setAngularVelocityMagnitude(float aMagnitude) {
        this.angularVelocityMagnitude = aMagnitude;
    }
    
    public void setAtRestingContact(boolean aBoolean) {
        this.atRestingContact = aBoolean;
    }
    
    public void setEulerOrientation(Vector3f anOrientation) {
        this.getEulerOrientation().set(anOrientation);
        // Drops the cached quaternion so getOrientation rebuilds it from these angles. Any
        // orientation set directly is discarded.
        this.orientation = null;
    }
    
    public void setEulerRotationRate(Vector3f aRate) {
        this.setLocalEulerRotationRate(aRate);
    }
        
    /**
     * Sets the initial position of the <code>Particle</code> based on local 
     * coordinates, i.e. changes to the emitter itself will not affect this 
     * position.
     * 
     * @param x The x location to position the <code>Particle</code> at.
     * @param y The y location to position the <code>Particle</code> at.
     * @param z The z location to position the <code>Particle</code> at.
     */
    public void setInitialLocalPosition(float x, float y, float z) {
        this.emitter.setInitialLocalPosition(this,x,y,z);
    }
    
    /**
     * Sets the <code>Particle's</code> life span.
     * 
     * @param lifeSpan sets the life span of the <code>Particle</code>.
     */
    protected void setLifeSpan(float lifeSpan) {
        // Resets time to live as well, so the age restarts at zero.
        this.timeToLive = lifeSpan;
        this.lifeSpan = lifeSpan;
    }
    
    public void setLocalEulerRotationRate(Vector3f aRate) {
        // Make a safe copy of the Vector3f
        this.getLocalEulerRotationRate().set(aRate);
        // Direction and magnitude are split out for rotate. Example: (0,3,4) gives magnitude 5 and
        // direction (0,0.6,0.8,0). A zero rate gives magnitude 0, which rotate skips. A null rate
        // throws NullPointerException.
        this.setAngularVelocityDirection(aRate.x,aRate.y,aRate.z);
        this.setAngularVelocityMagnitude(aRate.length());

    }
    
    /**
     * Sets the local position of the <code>Particle</code>.
     * 
     * @param x The x location to position the <code>Particle</code> at.
     * @param y The y location to position the <code>Particle</code> at.
     * @param z The z location to position the <code>Particle</code> at.
     */
    protected void setLocalPosition(float x, float y, float z) {
        this.emitter.setLocalPosition(this,x,y,z);
    }
    
    /**
     * Copies the components into the stored vector; no new object is kept.
     */
    protected void setLocalVelocity(float vx, float vy, float vz) {
        Vector3f v = this.getLocalVelocity();
        v.set(vx,vy,vz);
    }

    /**
     * Sets the velocity of the <code>Particle</code>.
     * 
     * @param aVelocity The new <code>Particle</code> velocity.
     */
    public void setLocalVelocity(Vector3f aVelocity) {
        Vector3f v = this.getLocalVelocity();
        // Copies into the stored vector. A null argument throws NullPointerException.
        v.set(aVelocity);
    }

    /**
     * Sets the <code>Particle's</code> mass.
     * 
     * @param aMass set the mass of the <code>Particle</code>.
     */
    public void setMass(float aMass) {
        this.mass = aMass;
    }

    /**
     * Sets the orientation of the <code>Particle</code>.
     * 
     * @param aQuaternion A Quaternion with the correct orientation encoded 
     * within.
     */
    public void setOrientation(Quat4f aQuaternion) {
        // getOrientation runs first so there is a cached quaternion to copy into. When none is
        // cached, one is briefly built from the Euler angles and then overwritten.
        Quat4f anOrientation = this.getOrientation();
        anOrientation.set(aQuaternion);
    }

    /**
     * Sets whether or not the <code>Particle</code> may rotate.
     * 
     * @param aBoolean <code>true</code> if the <code>Particle</code> may 
     * rotate, <code>false</code> otherwise.
     */
    public void setRotatable(boolean aBoolean) {
        rotatable = aBoolean;
    }
    
    /**
     * Sets the scale of the <code>Particle</code>.
     * 
     * @param f the scale for the <code>Particle.</code>
     */
    public void setScale(float f) {
        this.scale = f;
    }
    
    /**
     * Sets the rate in changing orientation for the <code>Particle</code> in 
     * the world frame of reference.
     * 
     * @param aRate The new rotational rate for the <code>Particle</code>.
     */
    public void setWorldEulerRotationRate(Vector3f aRate) {
        this.emitter.setWorldEulerRotationRate(this,aRate);
    }
    
    /**
     * Sets the position of the <code>Particle</code> in world coordinates.
     * 
     * @param x The x location to position the <code>Particle</code> at.
     * @param y The y location to position the <code>Particle</code> at.
     * @param z The z location to position the <code>Particle</code> at.
     */
    public void setWorldPosition(float x, float y, float z) {
        // Reuses the same Point3f buffer that getWorldPositionPoint3f and toString read.
        Point3f p = this.getWorldPosition3f();
        p.x = x;
        p.y = y;
        p.z = z;
        this.emitter.setWorldPosition(this,p);
    }
    
    
    
    private void setWorldPositionArray(float[] worldPositionArray) {
        this.worldPositionArray = worldPositionArray;
    }
    
    /**
     * Sets the velocity of the <code>Particle</code> in the world frame of 
     * reference.
     * 
     * @param worldVelocity The new <code>Particle</code> world velocity.
     */
    public void setWorldVelocity(Vector3f worldVelocity) {
        this.emitter.setWorldVelocity(this, worldVelocity);
    }
    
    
    /**
     * This only sets a flag; rotate also requires the particle to be rotatable and to have a
     * nonzero rate.
     */
    public void startRotating() {
        this.rotating = true;
    }
    
    public void stopRotating() {
        this.rotating = false;
    }
    
    public String toString() {
        // The location and the velocity are both fetched from the emitter.
        return new StringBuffer("particle: [").append(indice).append("] location: ").
        append(this.getWorldPositionPoint3f()).append(" velocity: ").append(this.getWorldVelocity()).toString();
    }
    
    /**
     * Ages the particle and, if it is still alive, lets the emitter update it.
     * 
     * @param dt The time difference to use to compute the new position of the
     * <code>Particle.</code>
     */
    protected void update(float dt) {
        // Aging happens first, so a step that brings time to live to zero or below skips the
        // emitter update. Example: 0.05 left with dt 0.1 gives no update.
        this.age(dt);
        if(this.isAlive()) {
            this.emitter.updateParticle(this,dt);
        }
    }
}
