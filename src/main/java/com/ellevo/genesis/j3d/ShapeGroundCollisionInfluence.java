package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.Particle;

import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Collides particles against either a ground BoundingBox or an ICollisionObject. When a collision
 * object is set it always takes precedence over the box.
 */
public abstract class ShapeGroundCollisionInfluence extends ShapeCollisionInfluence {

    /**
     * Time tolerance at which the bisection in positionCollision stops.
     */
    private static float BISECTION_ERROR = .005F;
    private static float VELOCITY_THRESHOLD = .2F;

    private IBrush brush;
    private Point3d collisionLocation;
    private Vector3f collisionNormal;
    private ICollisionObject collisionObject;
    private Vector3f collisionRadius;
    private LinkedList contacts;
    private BoundingBox ground;
    private Point3d intersection;
    private Point3d intersectionCheck;
    private Point3d origin;
    private Vector3f restingContactAdjustment;
    private ITexturedCollisionObject texturedCollisionObject;

    private Vector3f radius;
    private Point3d anIntersection;

    /**
     *  Constructs new influence check by its collision bounds, which may
     * reside in World Coordinates.
     */
    public ShapeGroundCollisionInfluence(BoundingBox aGroundBounds) {
        // With a box, the contact surface is the box's upper y face.
        ground = aGroundBounds;
        origin = new Point3d();
    }

    public ShapeGroundCollisionInfluence(ICollisionObject aCollisionObject) {
        collisionObject = aCollisionObject;
        origin = new Point3d();
    }

    public ShapeGroundCollisionInfluence(ITexturedCollisionObject aTexturedCollisionObject, IBrush aBrush) {
        origin = new Point3d();
        collisionObject = aTexturedCollisionObject;
        // The textured object's texture must hold an ImageComponent2D at level 0. The given brush
        // enables splatting.
        setTexturedCollisionObject(aTexturedCollisionObject);
        brush = aBrush;
    }

    /**
     * The inter-penetration depth between the current particle position
     * and the collision location.
     *
     * @return the depth.
     */

    protected float getInterpentrationDepth() {
        // Distance from the averaged intersection point to the surface location. It is only
        // meaningful after intersect(Particle) has returned true.
        return (float) getIntersection().distance(getCollisionLocation());
    }

    /**
     * Finds the point of collision which, along with the collision normal,
     * reflects contacts with the surface, whether collision object or
     * generic element.
     */

    private void calculateCollisionLocation() {
        if (isUsingCollisionObject()) {
            collisionObject.getCollisionLocation(
                getIntersection(),
                getCollisionNormal(),
                getCollisionLocation()
            );
        }
        else {
            // This reuses the shared upper scratch point, so it must run only after intersect has
            // finished with the box corners.
            ground.getUpper(getUpper());
            // The intersection is dropped straight onto the top face. With a top y of 0, the point
            // (2,-0.3,5) becomes (2,0,5).
            getCollisionLocation().x = getIntersection().x;
            getCollisionLocation().y = getUpper().y;
            getCollisionLocation().z = getIntersection().z;
        }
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
     * Upwards surface normal.
     *
     * @return in direction of (0, 1, 0).
     */

    protected Vector3f getCollisionNormal() {
        // Defaults to straight up. In collision object mode it is overwritten in place by the
        // object.
        if (collisionNormal == null) {
            collisionNormal = new Vector3f(0, 1, 0);
        }
        return collisionNormal;
    }

    protected Vector3f getCollisionNormal(Point3d aPoint) {
        if (isUsingCollisionObject()) {
            collisionObject.getCollisionNormal(
                aPoint,
                getCollisionNormal()
            );
        }
        return getCollisionNormal();
    }

    /**
     * Gets the euclidian distance from the particle
     * origin to the collision point.
     *
     * @return the vector from the particle origin.
     */

    protected Vector3f getCollisionRadius() {
        if (collisionRadius == null) {
            // intersect resets this to zero before summing the corner offsets, so the (0,1,0)
            // start applies only before the first test.
            collisionRadius = new Vector3f(0, 1, 0);
        }
        return collisionRadius;
    }

    /**
     * The intersection of the particle bounds and the ground.
     *
     * @return  the best approximated center of intersection.
     */

    protected Point3d getIntersection() {
        if (intersection == null) {
            intersection = new Point3d();
        }
        return intersection;
    }

    private Point3d getIntersectionCheck() {
        if (intersectionCheck == null) {
            intersectionCheck = new Point3d();
        }
        return intersectionCheck;
    }

    private Vector3f getRestingContactAdjustment() {
        if (restingContactAdjustment == null) {
            restingContactAdjustment = new Vector3f();
        }
        return restingContactAdjustment;
    }

    private ITexturedCollisionObject getTexturedCollisionObject() {
        return texturedCollisionObject;
    }

    /**
     *  Checks the intersection of 8 points (the bounds) against the ground.
     *  Those that intersect are used to calculate a shadow center.
     * @param aParticle to check against the ground.
     * @return true if at least one point intersects,
     * otherwise false if no intersection found.
     */

    protected boolean intersect(Particle aParticle) {
        boolean debug = false;
        BoundingBox bb = getCollisionBounds(aParticle);
        Transform3D t3d = getLocalToWorld(aParticle);
        // The particle's local origin expressed in world coordinates.
        origin.set(0, 0, 0);
        t3d.transform(origin);
        Vector3f radius = getCollisionRadius();
        radius.set(0, 0, 0);
        Point3d upper = getUpper();
        Point3d lower = getLower();
        Point3d delta = getDelta();
        bb.getUpper(upper);
        bb.getLower(lower);
        delta.sub(upper, lower);

        int vertexCount = 0;
        Point3d aPoint = getIntersectionCheck();
        Point3d anIntersection = getIntersection();
        anIntersection.set(0, 0, 0);

        // Each of the 8 corners is built from lower plus parts of delta, moved to world space and
        // tested. Each hit adds its position to the intersection and its offset from the origin to
        // the radius.
        aPoint.x = lower.x;
        aPoint.y = lower.y;
        aPoint.z = lower.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            // aPoint is reused, so it is turned into the offset only after its world position has
            // been added.
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("lower left front"); }
        }

        aPoint.x = lower.x;
        aPoint.y = lower.y;
        aPoint.z = lower.z + delta.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("lower left back"); }
        }

        aPoint.x = lower.x + delta.x;
        aPoint.y = lower.y;
        aPoint.z = lower.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("lower right front"); }
        }

        aPoint.x = lower.x + delta.x;
        aPoint.y = lower.y;
        aPoint.z = lower.z + delta.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("lower right back"); }
        }

        aPoint.x = lower.x + delta.x;
        aPoint.y = lower.y + delta.y;
        aPoint.z = lower.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("upper right front"); }
        }

        aPoint.x = lower.x + delta.x;
        aPoint.y = lower.y + delta.y;
        aPoint.z = lower.z + delta.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("upper right back"); }
        }

        aPoint.x = lower.x;
        aPoint.y = lower.y + delta.y;
        aPoint.z = lower.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("upper left front"); }
        }

        aPoint.x = lower.x;
        aPoint.y = lower.y + delta.y;
        aPoint.z = lower.z + delta.z;
        t3d.transform(aPoint);
        if (intersect(aPoint)) {
            anIntersection.add(aPoint);
            aPoint.sub(origin);
            radius.x += aPoint.x;
            radius.y += aPoint.y;
            radius.z += aPoint.z;
            vertexCount++;
            if (debug) { System.out.println("upper left back"); }
        }

        // Averages the hits. Corners at (0,0,0) and (2,0,0) give an intersection of (1,0,0). A
        // single hit needs no scaling.
        if (vertexCount > 1) {
            float scale = 1F / vertexCount;
            radius.scale(scale);
            anIntersection.scale(scale);
        }

        // On a miss the intersection and radius stay zero and the collision location is not
        // updated.
        if (vertexCount == 0) {
            return false;
        }

        calculateCollisionLocation();
        if (debug) { System.out.println(radius); }
        return true;
    }

    /**
     * Utility method that repositions the particle
     * along its velocity component.
     *
     * @param   aParticle   to displace.
     * @param   dt          time step.
     * @param   aWorldVelocity   to displace with.
     * @return true if there is an intersection with the ground.
     */
    
    protected boolean intersect(Particle aParticle, float dt, Vector3f aWorldVelocity) {
        // The move is kept. Callers undo it by passing a negative dt.
        reposition(aParticle, dt, aWorldVelocity);
        return intersect(aParticle);
    }

    protected boolean intersect(Point3d aPoint) {
        boolean intersected = false;
        if (isUsingCollisionObject()) {
            intersected = collisionObject.intersect(aPoint);
        }
        else {
            intersected = ground.intersect(aPoint);
        }
        return intersected;
    }

    protected boolean isSplatting() {
        if (getBrush() != null) {
            return true;
        }
        return false;
    }

    public void initializeParticle(Particle aParticle) {
        super.initializeParticle(aParticle);
        if (isSplatting()) {
            IBrush brush = getBrush();
            brush.initializeParticle(aParticle);
        }
    }

    private boolean isUsingCollisionObject() {
        if (collisionObject != null) {
            return true;
        }
        return false;
    }

    /**
     * Realigns the particle against the surface. Backs the particle out
     * along its velocity, then bisects toward the point of contact; at
     * resting contact, pushes it out by the penetration depth along the normal.
     *
     * @param   aParticle  to apply post impact.
     * @param   dt          the time step that was passed over from the start of traversal.
     * @param   aWorldVelocity   our non delta time velocity.
     * @param   aNormal     of the collision surface.
     */

    protected void positionCollision(
        Particle aParticle,
        float dt,
        Vector3f aWorldVelocity,
        Vector3f aNormal
    ) {
        if (radius == null) {
            radius = new Vector3f();
        }
        if (anIntersection == null) {
            anIntersection = new Point3d();
        }
        float currentTime = 0F;
        float low = 0F;
        float high = 0F;
        Vector3f velocity = aWorldVelocity;
        Vector3f normal = aNormal;
        // go the other way;
        boolean intersect = true;
        // Outside resting contact, the particle steps back by dt until it is clear, with at most
        // 100 steps. high collects the time stepped back, and the particle is then bisected
        // forward from that point.
        if (!aParticle.isAtRestingContact()) {
            int count = 0;
            while (intersect) {
                intersect = intersect(aParticle, -dt, velocity);
                high += dt;
                if (++count >= 100) {
                    break;
                }
            }

            float delta = 0F;
            float midpoint = (high + low) / 2F;
            delta = midpoint - currentTime;
            count = 0;
            while (Math.abs(delta) > BISECTION_ERROR) {
                // Each step moves only by the difference between the new midpoint and the time
                // already applied, backwards after a hit, so the particle ends near the last
                // midpoint.
                currentTime = currentTime + delta;
                intersect = intersect(aParticle, delta, velocity);
                if (intersect) {
                    // The last intersecting radius and intersection are saved, and restored after
                    // a miss, so the collision data always comes from a contact that was found.
                    radius.set(getCollisionRadius());
                    anIntersection.set(getIntersection());
                    high = midpoint;
                }
                else {
                    low = midpoint;
                    getCollisionRadius().set(radius);
                    getIntersection().set(anIntersection);
                }
                midpoint = (high + low) / 2F;
                delta = midpoint - currentTime;
                // Bisection runs at most 11 steps.
                if (++count > 10) {
                    System.out.println(aParticle.getIndice() + " EARLY COLLISION REPOSITION EXIT");
                    break;
                }
            }
        }
        else {
            // At resting contact, the particle is pushed out by the penetration depth along the
            // normal. A depth of 0.02 with normal (0,1,0) raises y by 0.02.
            Point3f location = aParticle.getWorldPositionPoint3f();
            if (intersect) {
                float depth = getInterpentrationDepth();
                // move particle away from intersection
                // by depth along collision normal.
                Vector3f adjustment = getRestingContactAdjustment();
                adjustment.set(normal);
                adjustment.scale(depth);
                adjustment.add(location);
                aParticle.setWorldPosition(adjustment.x, adjustment.y, adjustment.z);
            }
        }
    }

    /**
     * Java 3D accepts capability changes only before a node is live or compiled, so this must run
     * before the object joins a live scene.
     */
    protected void setTexturedCollisionObject(ITexturedCollisionObject aTCO) {
        this.texturedCollisionObject = aTCO;
        aTCO.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        // allow texture read
        aTCO.getAppearance().setCapability(Appearance.ALLOW_TEXTURE_READ);
        Texture2D texture = aTCO.getSpecialEffectsTexture();
        // allow image read
        texture.setCapability(Texture2D.ALLOW_IMAGE_READ);
        // The cast requires the level-0 image to be an ImageComponent2D.
        ImageComponent2D image = (ImageComponent2D) texture.getImage(0);
        image.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
        image.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);
        image.setCapability(ImageComponent2D.ALLOW_SIZE_READ);
    }

    /**
     * Paints at the last computed collision location, so call it after a successful intersect.
     */
    protected void splat(Particle aParticle) {
        if (isSplatting()) {
            IBrush aBrush = getBrush();
            aBrush.paint(
                getTexturedCollisionObject(),
                aParticle,
                getCollisionLocation()
            );
        }
    }
}
