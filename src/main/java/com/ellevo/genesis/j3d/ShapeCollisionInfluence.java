/*
 * Gives particle influences the shared pieces for colliding particle shapes: reading a shape's or
 * group's collision bounds, estimating a box moment of inertia, combining spin and linear velocity
 * at a contact point, stepping a particle's world position, and sending collision events to
 * registered listeners. initializeParticle must run first, since Java 3D lets a node's collision
 * bounds be read only once that capability is set, typically before the node goes live. The delta,
 * lower and upper points are lazily created scratch objects shared by all methods, so each call
 * overwrites values left by the previous one.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IParticleCollisionListener;
import com.ellevo.genesis.common.Particle;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public abstract class ShapeCollisionInfluence extends ShapeInfluence {

    private Point3d delta;
    private Point3d lower;
    private Point3d upper;
    private List collisionListeners;

    /**
     * Utility method called during
     * particle initialization to allow
     * reading of collision bounds.
     *
     * @param aNode to modify.
     */

    public void allowReadCollisionBounds(Node aNode) {
        // Nodes that are neither Shape3D nor Group are left untouched, and getCollisionBounds then
        // returns null for them.
        if (aNode instanceof Shape3D) {
            Shape3D aShape = (Shape3D) aNode;
            // allow collision bounds read
            aShape.setCapability(Shape3D.ALLOW_COLLISION_BOUNDS_READ);
        } else if (aNode instanceof Group) {
            Group aGroup = (Group) aNode;
            // allow collision bounds read
            aGroup.setCapability(Group.ALLOW_COLLISION_BOUNDS_READ);
        }
    }

    /**
     * Adds a collision listener for notification.
     *
     * @param aListener for notification.
     */

    public void addCollisionListener(IParticleCollisionListener aListener) {
        List aList = getCollisionListeners();
        // Adding and notifying lock the same list, so a listener added from another thread waits
        // until a running notification finishes.
        synchronized (aList) {
            aList.add(aListener);
        }
    }

    private List getCollisionListeners() {
        if (collisionListeners == null) {
            collisionListeners = new ArrayList();
        }
        return collisionListeners;
    }

    /**
     * Tells collision listener of event.
     *
     * @param   aParticle    for collision.
     * @param   aLocation    of intersection.
     * @param   aNormal      of collision surface.
     */

    protected void notifyCollision(Particle aParticle, Point3d aLocation, Vector3f aNormal) {
        // The lock is held while every listener runs; the size is read once, so the loop covers
        // the listeners present on entry.
        synchronized (getCollisionListeners()) {
            int aSize = getCollisionListeners().size();
            for (int i = 0; i < aSize; i++) {
                IParticleCollisionListener aListener = (IParticleCollisionListener) getCollisionListeners().get(i);
                // external influences are only
                // notified if enabled
                if (aListener instanceof IExternalInfluence) {
                    IExternalInfluence influence = (IExternalInfluence) aListener;
                    if (influence.isEnabled()) {
                        aListener.collision(aParticle, aLocation, aNormal);
                    }
                }
                else {
                    aListener.collision(aParticle, aLocation, aNormal);
                }
            }
        }
    }

    /**
     * Gets the collision bounds of the particle's node.
     *
     * @param   aParticle   to examine.
     * @return  the bounding box of the particle.
     */
    
    protected BoundingBox getCollisionBounds(Particle aParticle) {
        BoundingBox bb = null;
        Node aNode = getNode(aParticle);
        if (aNode instanceof Shape3D) {
        		Shape3D aShape = (Shape3D) aNode;
        		// The cast assumes the bounds were set as a BoundingBox; any other Bounds type
        		// throws ClassCastException.
        		bb = (BoundingBox) aShape.getCollisionBounds();
        } else if (aNode instanceof Group) {
        		Group aGroup = (Group) aNode;
        		bb = (BoundingBox) aGroup.getCollisionBounds();
        }
        return bb;
    }

    protected Point3d getDelta() {
        if (delta == null) {
            delta = new Point3d();
        }
        return delta;
    }

    protected Point3d getLower() {
        if (lower == null) {
            lower = new Point3d();
        }
        return lower;
    }

    /**
     * Approximates the moment of inertia based on bounding box shape.
     *
     * @param   aParticle   to use for box and mass.
     * @return  an approximate moment of inertia.
     */

    protected float getMomentOfInertia(Particle aParticle) {
        // A null particle yields an effectively infinite inertia.
        if (aParticle == null) {
            return Float.MAX_VALUE;
        }
        BoundingBox bb = getCollisionBounds(aParticle);
        // Throws NullPointerException if the particle's node had no collision bounds to read.
        bb.getUpper(getUpper());
        bb.getLower(getLower());
        Point3d delta = getDelta();
        delta.sub(getUpper(), getLower());
        float mass = aParticle.getMass();
        // Uses the solid cuboid formula m/12 times the sum of two squared extents; only the x-axis
        // value is returned. For a 2×4×6 box of mass 12, Ix = 1 × (16 + 36) = 52.
        double a2 = delta.x * delta.x;
        double b2 = delta.y * delta.y;
        double c2 = delta.z * delta.z;
        double Ix = (mass / 12.0) * (b2 + c2);
        double Iy = (mass / 12.0) * (c2 + a2);
        double Iz = (mass / 12.0) * (a2 + b2);
        return (float) Ix;
    }

    protected void getTotalParticleVelocity(
        Particle aParticle,
        Vector3f linear,
        Vector3f w,
        Vector3f aCollisionRadius,
        Vector3f aVelocity
    ) {
        // Contact velocity is w × r plus the linear velocity, and the spin term is added only for
        // rotating particles. For w = (0,0,1), r = (1,0,0) and linear (1,0,0), the cross product
        // is (0,1,0), so the result is (1,1,0).
        aVelocity.set(0, 0, 0);
        if (aParticle.isRotating()) {
            aVelocity.cross(w, aCollisionRadius);
        }
        aVelocity.add(linear);
    }

    protected Point3d getUpper() {
        if (upper == null) {
            upper = new Point3d();
        }
        return upper;
    }

    public void initializeParticle(Particle aParticle) {
        Node aNode = getNode(aParticle);
        allowReadCollisionBounds(aNode);
        allowReadLocalToWorld(aNode);
    }

    protected void reposition(Particle aParticle, float dt, Vector3f aWorldVelocity) {
	    // One explicit Euler step of world position; a negative dt moves the particle back along
	    // its velocity. Position (0,5,0), velocity (0,-2,0) and dt 0.5 give (0,4,0).
	    float[] position = aParticle.getWorldPosition();
	    float x = position[0] + aWorldVelocity.x * dt;
	    float y = position[1] + aWorldVelocity.y * dt;
	    float z = position[2] + aWorldVelocity.z * dt;
	    aParticle.setWorldPosition(x, y, z);
    }
}
