package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IParticleCollisionListener;
import com.ellevo.genesis.common.Particle;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Base for influences that collide particles, taken as points at their world positions, with a
 * ground BoundingBox or an ICollisionObject, all in world coordinates. A collision object takes
 * precedence over the box.
 */
public abstract class PointCollisionInfluence extends Influence {

    private IBrush brush;
    private Point3d collisionLocation;
    private Vector3f collisionNormal;
    private ICollisionObject collisionObject;
    private List collisionListeners;
    private BoundingBox ground;
    private Point3d intersection;
    private ITexturedCollisionObject texturedCollisionObject;
    private Point3d upper = new Point3d();

    public PointCollisionInfluence(BoundingBox aGroundBounds) {
        // With a box, the contact surface is the box's upper y face.
        ground = aGroundBounds;
    }

    public PointCollisionInfluence(ICollisionObject aCollisionObject) {
        collisionObject = aCollisionObject;
    }

    /**
     * The textured object's texture must hold an ImageComponent2D at level 0; the brush paints
     * where particles hit. Capabilities are set here, so this must run before the object is live.
     */
    public PointCollisionInfluence(ITexturedCollisionObject aTexturedCollisionObject, IBrush aBrush) {
        collisionObject = aTexturedCollisionObject;
        texturedCollisionObject = aTexturedCollisionObject;
        brush = aBrush;
        aTexturedCollisionObject.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        aTexturedCollisionObject.getAppearance().setCapability(Appearance.ALLOW_TEXTURE_READ);
        Texture texture = aTexturedCollisionObject.getSpecialEffectsTexture();
        texture.setCapability(Texture.ALLOW_IMAGE_READ);
        ImageComponent image = texture.getImage(0);
        image.setCapability(ImageComponent.ALLOW_IMAGE_READ);
        image.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
        image.setCapability(ImageComponent.ALLOW_SIZE_READ);
    }

    public void addCollisionListener(IParticleCollisionListener aListener) {
        synchronized (getCollisionListeners()) {
            getCollisionListeners().add(aListener);
        }
    }

    private List getCollisionListeners() {
        if (collisionListeners == null) {
            collisionListeners = new ArrayList();
        }
        return collisionListeners;
    }

    protected IBrush getBrush() {
        return brush;
    }

    protected Point3d getCollisionLocation() {
        if (collisionLocation == null) {
            collisionLocation = new Point3d();
        }
        return collisionLocation;
    }

    /**
     * The unit surface normal at the last collision location; straight up for a box.
     */
    protected Vector3f getCollisionNormal() {
        if (collisionNormal == null) {
            collisionNormal = new Vector3f(0, 1, 0);
        }
        return collisionNormal;
    }

    /**
     * The unit surface normal at the given world point; straight up for a box.
     */
    protected Vector3f getCollisionNormal(Point3d aPoint) {
        if (collisionObject != null) {
            collisionObject.getCollisionNormal(aPoint, getCollisionNormal());
            getCollisionNormal().normalize();
        }
        return getCollisionNormal();
    }

    /**
     * The world point the particle would reach at the end of the step.
     */
    protected Point3d getIntersection() {
        if (intersection == null) {
            intersection = new Point3d();
        }
        return intersection;
    }

    protected ITexturedCollisionObject getTexturedCollisionObject() {
        return texturedCollisionObject;
    }

    /**
     * Answers whether the particle reaches the ground or object within this step. On a hit the
     * intersection, the collision location and its normal are set; the particle does not move.
     */
    protected boolean intersect(Particle aParticle, float dt, Vector3f aWorldVelocity) {
        float[] position = aParticle.getWorldPosition();
        Point3d next = getIntersection();
        next.set(position[0] + aWorldVelocity.x * dt, position[1] + aWorldVelocity.y * dt,
                position[2] + aWorldVelocity.z * dt);
        boolean intersected = collisionObject != null ? collisionObject.intersect(next) : ground.intersect(next);
        if (intersected) {
            if (collisionObject != null) {
                collisionObject.getCollisionLocation(next, getCollisionNormal(), getCollisionLocation());
            } else {
                ground.getUpper(upper);
                getCollisionLocation().set(next.x, upper.y, next.z);
            }
            getCollisionNormal(getCollisionLocation());
        }
        return intersected;
    }

    protected boolean isSplatting() {
        return brush != null;
    }

    protected void notifyCollision(Particle aParticle, Point3d aLocation, Vector3f aNormal) {
        synchronized (getCollisionListeners()) {
            int aSize = getCollisionListeners().size();
            for (int i = 0; i < aSize; i++) {
                IParticleCollisionListener aListener = (IParticleCollisionListener) getCollisionListeners().get(i);
                // external influences are only notified if enabled
                if (!(aListener instanceof IExternalInfluence) || ((IExternalInfluence) aListener).isEnabled()) {
                    aListener.collision(aParticle, aLocation, aNormal);
                }
            }
        }
    }

    /**
     * Puts the particle back on the surface at the collision location.
     */
    protected void positionCollision(Particle aParticle, float dt, Vector3f aWorldVelocity) {
        Point3d location = getCollisionLocation();
        aParticle.setWorldPosition((float) location.x, (float) location.y, (float) location.z);
    }

    /**
     * Paints with the brush at the last collision location, so call it after a hit.
     */
    protected void splat(Particle aParticle) {
        if (isSplatting()) {
            getBrush().paint(getTexturedCollisionObject(), aParticle, getCollisionLocation());
        }
    }
}
