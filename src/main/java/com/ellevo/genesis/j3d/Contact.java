package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

class Contact {
	
	// pool of contacts available for reuse
	private static LinkedList list;

	/**
	 * Normal speeds within plus or minus this value count as resting contact, not collision.
	 */
	private static float RESTING_VELOCITY_THRESHOLD = 0.2F;
	
	public static final int REDUCED_CONTACT_SET = -1;
	
	public static final int VERTEX_LOWER_LEFT_BACK = 1;
	public static final int VERTEX_LOWER_LEFT_FRONT = 0;
	public static final int VERTEX_LOWER_RIGHT_BACK = 3;
	public static final int VERTEX_LOWER_RIGHT_FRONT = 2;
	public static final int VERTEX_UPPER_LEFT_BACK = 7;
	public static final int VERTEX_UPPER_LEFT_FRONT = 6;
	public static final int VERTEX_UPPER_RIGHT_BACK = 5;
	public static final int VERTEX_UPPER_RIGHT_FRONT = 4;
	
/**
 * Method checkIn.
 * @param aContact Contact
 */
protected static void checkIn(Contact aContact) {
	getList().addLast(aContact);
}
/**
 * Method checkOut.
 * @param aFeature int
 * @return Contact
 */
protected static Contact checkOut(int aFeature) {
	Contact aContact;
	// When the pool is empty a new contact is allocated. A pooled one keeps its old geometry until
	// reset or set is called.
	if (getList().isEmpty()) {
		aContact = new Contact();
	} else {
		aContact = (Contact)getList().removeFirst();
	}
	// The particle is cleared so a reused contact never points at a particle from a former
	// check-out.
	aContact.setParticle(null);
	aContact.setFeature(aFeature);
	return aContact;
}
/**
 * Method checkOut.
 * @param aParticle Particle
 * @param aFeature int
 * @return Contact
 */
protected static Contact checkOut(Particle aParticle, int aFeature) {
	Contact aContact = checkOut(aFeature);
	aContact.setParticle(aParticle);
	return aContact;
}
/**
 * Method getList.
 * @return LinkedList
 */
private static LinkedList getList() {
	if (list == null) {
		list = new LinkedList();
	}
	return list;
}

private BoundingBox collisionBounds;
private Point3d collisionLocation;//Point of impact

private Vector3f collisionNormal;

private Vector3f collisionRadius;

private int featureId;

private Point3d intersection;

private Transform3D localToWorld;
private Particle particle;

private Vector3f relativeVelocity;

private Contact() {

}

/**
 * @param aFeature int
 */
private Contact(int aFeature) {
	super();

	featureId = aFeature;
}

/**
 * @param aParticle Particle
 * @param aFeature int
 */
private Contact(Particle aParticle, int aFeature) {
	this(aFeature);
	particle = aParticle;
}

/**
 * Method isColliding.
 * @param aVelocity Vector3f
 * @return boolean
 */
protected boolean isColliding(Vector3f aVelocity) {

	Vector3f normal = getCollisionNormal();
	// This is the approach speed along the normal. With the 0.2 threshold, -0.5 counts as
	// colliding, while -0.1 (resting) and 0.3 (separating) do not.
	float relativeVelocity = normal.dot(aVelocity);
	if (relativeVelocity > RESTING_VELOCITY_THRESHOLD) {
		return false;//Moving fast in the right direction above a resting threshold
	}
	if (relativeVelocity > -RESTING_VELOCITY_THRESHOLD) {
		return false;//Moving slow, below a resting threshold
	}
	return true;//Moving fast in the wrong direction
}

/**
 * Method getInterpentrationDepth returns the depth info.
 * @return float
 */
protected float getInterpentrationDepth() {
	// The depth is the distance from the intersection point to the collision location.
	return (float)getIntersection().distance(getCollisionLocation());
}
/**
 * Returns the collisionBounds.
 * @return BoundingBox
 */
protected BoundingBox getCollisionBounds() {
	// Lazily allocated, then reused. Setters copy values into this instance, so callers share the
	// returned object.
	if (collisionBounds == null)//this can save allocations
		collisionBounds = new BoundingBox();
	return collisionBounds;
}
/**
 * Returns the collisionLocation.
 * @return Point3d
 */
protected Point3d getCollisionLocation() {
	if (collisionLocation == null)//this can save allocations
		collisionLocation = new Point3d();
	return collisionLocation;
}
/**
 * Sets this contact to the average of the given contacts.
 * @param aList LinkedList
 */
protected void set(LinkedList aList) {

	int size = aList.size();
	// The accumulators start from zero. An empty list therefore leaves all geometry at zero.
	reset();
	
	Vector3f normal = getCollisionNormal();
	Point3d location = getCollisionLocation();
	Vector3f radius = getCollisionRadius();
	Point3d intersection = getIntersection();
	int actualSize = 0;

	for (int i = 0; i < size; i++) {
		Contact contact = (Contact)aList.get(i);
			normal.add(contact.getCollisionNormal());
			location.add(contact.getCollisionLocation());
			radius.add(contact.getCollisionRadius());
			intersection.add(contact.getIntersection());
			actualSize++;
	}

	// With one contact the sums already equal that contact. With four, each sum is scaled by 0.25.
	if (actualSize > 1) {//Truly an average
		float scale = 1F/(float)actualSize; 
		normal.scale(scale);
		location.scale(scale);
		radius.scale(scale);
		intersection.scale(scale);
	}

}
/**
 * Sets the collisionLocation.
 * @param collisionLocation The collisionLocation to set
 */
protected void setCollisionLocation(Point3d collisionLocation) {
	getCollisionLocation().set(collisionLocation);
}
/**
 * Returns the collisionNormal.
 * @return Vector3f
 */
protected Vector3f getCollisionNormal() {
	if (collisionNormal == null)//this can save allocations
		collisionNormal = new Vector3f();
	return collisionNormal;
}
/**
 * Returns the relativeVelocity.
 * @return Vector3f
 */
protected Vector3f getRelativeVelocity() {
	if (relativeVelocity == null)//this can save allocations
		relativeVelocity = new Vector3f();
	return relativeVelocity;
}
/**
 * Sets the relativeVelocity.
 * @param relativeVelocity The relativeVelocity to set
 */
protected void setRelativeVelocity(Vector3f relativeVelocity) {
	getRelativeVelocity().set(relativeVelocity);
}
/**
 * Sets the collisionNormal.
 * @param collisionNormal The collisionNormal to set
 */
protected void setCollisionNormal(Vector3f collisionNormal) {
	getCollisionNormal().set(collisionNormal);
}
/**
 * Returns the collisionRadius.
 * @return Vector3f
 */
protected Vector3f getCollisionRadius() {
	if (collisionRadius == null)//this can save allocations
		collisionRadius = new Vector3f();
	return collisionRadius;
}

/**
 * Sets the collisionRadius.
 * @param aNormal The collisionRadius to set
 */
protected void setCollisionRadius(Vector3f aNormal) {
	getCollisionRadius().set(aNormal);
}
/**
 * Sets the collisionRadius.
 * @param aPoint The collisionRadius to set
 */
protected void setCollisionRadius(Point3d aPoint) {
	getCollisionRadius().set(aPoint);
}
/**
 * Returns the featureId.
 * @return int
 */
protected int getFeature() {
	return featureId;
}
/**
 * Returns the intersection.
 * @return Point3d
 */
protected Point3d getIntersection() {
	if (intersection == null)//this can save allocations
		intersection = new Point3d();
	return intersection;
}
/**
 * Sets the intersection.
 * @param aIntersection The intersection to set
 */
protected void setIntersection(Point3d aIntersection) {
	getIntersection().set(aIntersection);
}
/**
 * Returns the localToWorld.
 * @return Transform3D
 */
protected Transform3D getLocalToWorld() {
	if (localToWorld == null)//this can save allocations
		localToWorld = new Transform3D();
	return localToWorld;
}
/**
 * Method getParticle returns the particle.
 * @return Particle
 */
protected Particle getParticle() {
	return particle;
}
/**
 * Clears the location, normal, radius, intersection and bounds.
 */
protected void reset() {
	getCollisionLocation().set(0D,0D,0D);
	getCollisionNormal().set(0F,0F,0F);
	getCollisionRadius().set(0F,0F,0F);
	getIntersection().set(0D,0D,0D);
	getCollisionBounds().setLower(0D,0D,0D);
	getCollisionBounds().setUpper(0D,0D,0D);
}
/**
 * Sets the collisionBounds.
 * @param aBoundingBox The collisionBounds to set
 */
protected void setCollisionBounds(BoundingBox aBoundingBox) {
	getCollisionBounds().set(aBoundingBox);
}
/**
 * Sets the featureId.
 * @param aFeatureId The featureId to set
 */
protected void setFeature(int aFeatureId) {
	this.featureId = aFeatureId;
}
/**
 * Sets the localToWorld.
 * @param localToWorld The localToWorld to set
 */
protected void setLocalToWorld(Transform3D localToWorld) {
	getLocalToWorld().set(localToWorld);
}
/**
 * @param particle Particle
 */
protected void setParticle(Particle particle) {
	this.particle = particle;
}

}
