package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Swirls particles about its local y axis: a tangential push at emission and a centripetal pull on
 * each update. The scratch vectors are reused across calls.
 */
public class Vortex extends Influence implements IParticleLifeCycleListener
{
    private float angularVelocity;
    private float heightVelocity;
    private float innerRadius;
    private float innerRadiusSquared;
    private float outerRadius;
    private float outerRadiusSquared;
    private float spreadAngle;
    private float tangent;
    private Vector3f up;
    //scratch
    private Vector3f radialVector;
    private Vector3f newVelocity;
    private Vector3f centripetal;
    private float maximumVelocity2;

    public Vortex(double aSpreadAngle, float anInnerRadius, float anOuterRadius, double anAngularVelocity, float aHeightVelocity)
    {
        this((float) aSpreadAngle, anInnerRadius, anOuterRadius, (float) anAngularVelocity, aHeightVelocity);
    }

    public Vortex(float spreadAngle, float innerRadius, float outerRadius, float angularVelocity, float heightVelocity)
    {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.spreadAngle = spreadAngle;
        // The spread angle is in radians; tan(0) is 0, which makes the inward drift in
        // applyInfluence zero.
        tangent = (float)Math.tan(spreadAngle);
        innerRadiusSquared = innerRadius*innerRadius;
        outerRadiusSquared = outerRadius*outerRadius;
        this.angularVelocity = angularVelocity;
        this.heightVelocity = heightVelocity;
        up = new Vector3f(0f,1f,0f);
        // what is a good guess at the maximum tangential velocity that could occur within the
        // defined area of effect?
        //
        // velocity = radius * angularVelocity
        // maximumVelocity2 = sqr(velocity)
        float maximumVelocity = (innerRadius + outerRadius) * angularVelocity / 2;
        // Example: inner 2, outer 10 and angular velocity 0.5 give (12 * 0.5) / 2 = 3, so the cap
        // on squared speed is 9.
        maximumVelocity2 = maximumVelocity * maximumVelocity;
    }

    public void aboutToDie(Particle aParticle, float dt)
    {
    }

    public void aboutToEmit(Particle aParticle, float dt)
    {
        Point3f aPoint = aParticle.getWorldPositionPoint3f();
        Transform3D t3d = getWorldToLocal();
        t3d.transform(aPoint);
        float x = aPoint.x;
        float y = aPoint.y;
        float z = aPoint.z;
        // Only x and z count: the distance is measured from the local y axis, whatever the height.
        float distanceSquared = x*x + z*z;       // always test early and drop through impossible conditions.
        float thisRadius = (float)Math.sqrt(distanceSquared);
        // Emission accepts up to 5% past the outer radius but nothing inside the inner radius;
        // applyInfluence instead allows 5% inside the inner radius.
        if (thisRadius >= outerRadius*1.05) return; // test for outside if you are too far away immediate exit.
        if (thisRadius < innerRadius) return;

        if (radialVector == null) radialVector = new Vector3f();
        radialVector.set(x,0,z);
        radialVector.normalize();
        if (newVelocity == null) newVelocity = new Vector3f();
        // up x radial has zero y and points around the axis, perpendicular to the horizontal
        // radius.
        newVelocity.cross(up, radialVector);
        float tangentialVelocity = thisRadius * angularVelocity;
        newVelocity.scale(tangentialVelocity);
        // Replaces the zero y of the cross product with the rising speed.
        newVelocity.y = heightVelocity;
        getLocalToVworld(t3d);
        // Transform3D.transform on a Vector3f ignores translation, so only rotation and scale
        // carry into world space.
        t3d.transform(newVelocity);
        // Now add this velocity to the particle's new velocity...
        newVelocity.add(aParticle.getWorldVelocity());
        aParticle.setWorldVelocity(newVelocity); // Set the particles new world velocity.
    }

    public void applyInfluence(Particle aParticle, float dt)
    {
        Point3f aPoint = aParticle.getWorldPositionPoint3f();
        Transform3D t3d = getWorldToLocal();
        t3d.transform(aPoint);
        float x = aPoint.x;
        float y = aPoint.y;
        float z = aPoint.z;
        float distanceSquared = x*x + z*z;       // always test early and drop through impossible conditions.
        float thisRadius = (float)Math.sqrt(distanceSquared);
        if (thisRadius >= outerRadius*1.05) return;   // test for outside is you are too far away immediate exit.
        if (thisRadius < innerRadius*0.95) return;

        // Calculate how much inwards our centripetal acceleration will make us move.
        // Find out how much movement in y we may make in this time slice.
        float dRadius = heightVelocity * dt * tangent;
        // Example for the pull below: heightVelocity 4, dt 0.25 and tangent 0.5 give dRadius 0.5;
        // squared speed 9 at radius 4 then gives an acceleration of 9 / 4.5 = 2.
        Vector3f velocity = aParticle.getWorldVelocity(); // We want our velocity in local coordinates
        t3d.transform(velocity);
        // Establish the tangential velocity at thisRadius.
        float velocity2 = velocity.x * velocity.x + velocity.z * velocity.z;
        velocity2 = Math.min(velocity2, maximumVelocity2);  // Make sure it never exceeds a certain value or fly's away.
        // Substitute the new radius to maintain orbit.
        float newCentripetal = velocity2 / (thisRadius + dRadius);
        // calculate the new local coordinates vector.
        if (centripetal == null) centripetal = new Vector3f();
        // Points from the particle towards the axis in the horizontal plane; y stays zero so the
        // pull never lifts.
        centripetal.set(-x,0,-z);
        centripetal.normalize();
        centripetal.scale(newCentripetal);
        t3d = getLocalToWorld();
        t3d.transform(centripetal);
        aParticle.addWorldAcceleration(centripetal);
    }

    public void initializeParticle(Particle aParticle)
    {
    }

    public void aboutToUpdate(Particle aParticle, float dt)
    {
    }

    public boolean isCompatible(Particle aParticle)
    {
        return true;
    }
}
