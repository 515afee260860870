package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A box in world space: a centre, three unit axes and the half-extents along them. Two moving
 * boxes are tested with the separating axes of two boxes, taking their relative motion into
 * account.
 */
class OrientedBoundingBox
{
    private Point3d center = new Point3d();
    private Vector3d[] axes = { new Vector3d(), new Vector3d(), new Vector3d() };
    private double[] extents = new double[3];

    /**
     * Scratch objects, reused by every call.
     */
    private Matrix4d matrix = new Matrix4d();
    private Point3d lower = new Point3d(), upper = new Point3d();
    private Vector3d axis = new Vector3d(), offset = new Vector3d(), motion = new Vector3d();

    protected OrientedBoundingBox()
    {
    }

    /**
     * Copies the particle's collision box into world space. The inputs are copied, so the same
     * transform may be reused for the next box.
     */
    protected void set(Particle aParticle, BoundingBox aBox, Transform3D aLocalToWorld)
    {
        aLocalToWorld.get(matrix);
        aBox.getLower(lower);
        aBox.getUpper(upper);
        center.interpolate(lower, upper, 0.5);
        aLocalToWorld.transform(center);
        double[] half = { (upper.x - lower.x) / 2, (upper.y - lower.y) / 2, (upper.z - lower.z) / 2 };
        for (int i = 0; i < 3; i++)
        {
            axes[i].set(matrix.getElement(0, i), matrix.getElement(1, i), matrix.getElement(2, i));
            // the axis length is the scale along it
            double scale = axes[i].length();
            axes[i].scale(1 / scale);
            extents[i] = half[i] * scale;
        }
    }

    /**
     * Whether the boxes, each moving at its velocity, overlap at any time within dt: on each of
     * the fifteen separating axes the projections overlap during an interval of time, and the
     * boxes meet when those intervals share a time within 0..dt. Touching boxes meet.
     */
    protected boolean intersect(OrientedBoundingBox aBoxA, Vector3d aVelocityA, OrientedBoundingBox aBoxB,
        Vector3d aVelocityB, float dt)
    {
        offset.sub(aBoxB.center, aBoxA.center);
        motion.sub(aVelocityB, aVelocityA);
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 15; i++)
        {
            if (i < 3)
            {
                axis.set(aBoxA.axes[i]);
            }
            else if (i < 6)
            {
                axis.set(aBoxB.axes[i - 3]);
            }
            else
            {
                axis.cross(aBoxA.axes[(i - 6) / 3], aBoxB.axes[(i - 6) % 3]);
                // parallel edges give no axis of their own
                if (axis.lengthSquared() < 1e-12)
                {
                    continue;
                }
            }
            double reach = aBoxA.getProjectedRadius(axis) + aBoxB.getProjectedRadius(axis);
            double distance = offset.dot(axis), speed = motion.dot(axis);
            if (speed == 0)
            {
                if (Math.abs(distance) > reach)
                {
                    return false;
                }
                continue;
            }
            double first = (-reach - distance) / speed, second = (reach - distance) / speed;
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (enter > exit)
            {
                return false;
            }
        }
        return enter <= dt && exit >= 0;
    }

    /**
     * Half the length of the box's shadow on the axis.
     */
    private double getProjectedRadius(Vector3d anAxis)
    {
        return extents[0] * Math.abs(axes[0].dot(anAxis)) + extents[1] * Math.abs(axes[1].dot(anAxis))
            + extents[2] * Math.abs(axes[2].dot(anAxis));
    }
}
