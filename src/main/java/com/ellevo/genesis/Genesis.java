/*
 * Static helpers that turn a velocity or Euler angles into a rotation quaternion, written into a
 * quaternion the caller passes in, plus the default variance fraction the shape constructors use.
 * The Euler converter reuses two static scratch quaternions on every call.
 */
package com.ellevo.genesis;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public final class Genesis
{
    /**
     * Default variance as a fraction of its base value: a speed of 10 gets a variance of 2.
     */
    public static float VARIANCE = 0.2f;
    private static Quat4f yQuaternion;
    private static Quat4f zQuaternion;

    public static final void convertVelocityToQuaternion(Vector3f aWorldVelocity, Quat4f aQuaternion)
    {
        final Vector3f velocity = new Vector3f();
        velocity.set(aWorldVelocity);
        final Vector3f up = new Vector3f(0,1,0);
        
        final float angle = velocity.angle(up);
        final AxisAngle4f axisAngle = new AxisAngle4f();
        // Overwrites the copy with up × velocity, the axis about which turning +y by the angle
        // above lands it on the velocity's direction.
        velocity.cross( up, velocity);
        // A velocity straight up or down leaves no axis; any horizontal one turns +y by 0 or by pi.
        if (velocity.lengthSquared() == 0) {
            velocity.set(1, 0, 0);
        }
        axisAngle.set( velocity, angle);
        aQuaternion.set(axisAngle);
    }

    public static final void convertEulerToQuaternion(float x,float y,float z,Quat4f aQuaternion)
    {
        float sine = (float)Math.sin(x/2);
        float cosine = (float)Math.cos(x/2);
        // y and z are cleared too, so a quaternion that holds an earlier rotation can be reused.
        aQuaternion.set(sine, 0, 0, cosine);
        sine = (float)Math.sin(y/2);
        cosine = (float)Math.cos(y/2);
        if(yQuaternion == null)
        {
        	yQuaternion = new Quat4f();
        }
        else
        {
        	yQuaternion.set(0, 0, 0, 0);
        }
        yQuaternion.y = sine;
        yQuaternion.w = cosine;
        sine = (float)Math.sin(z/2);
        cosine = (float)Math.cos(z/2);
        if(zQuaternion == null)
        {
        	zQuaternion = new Quat4f();
        }
        else
        {
        	zQuaternion.set(0, 0, 0, 0);
        }
        zQuaternion.z = sine;
        zQuaternion.w = cosine;

        // The result is qx·qy·qz; e.g. x = π with y = z = 0 gives about (1, 0, 0, 0).
        aQuaternion.mul(yQuaternion);
        aQuaternion.mul(zQuaternion);
    }
}
