/*
 * Builds Vortex influences whose spread angle, inner and outer radius, angular velocity and height
 * velocity are each a base value plus variation() times a per-parameter variance, and gives every
 * Vortex a cubic influence bound sized from the same outer radius it was built with. Constructors
 * without an emitter pass null to the superclass, and constructors without variances derive each
 * one as base times Genesis.VARIANCE. All constructors end in the eleven-argument one, which only
 * stores the values.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.Genesis;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.ParticleEmitter;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

public class VortexFactory extends InfluenceFactory
{
    private float angularVelocity;
    private float angularVelocityVariance;
    private float heightVelocity;
    private float heightVelocityVariance;
    private float innerRadius;
    private float innerRadiusVariance;
    private float outerRadius;
    private float outerRadiusVariance;
    private float spreadAngle;
    private float spreadAngleVariance;

    public VortexFactory()
    {
        // Defaults are spread angle 0, inner radius 0.1, outer radius 20, angular velocity
        // 0.3926991 and height velocity 0; because the variances are base times Genesis.VARIANCE,
        // the zero spread angle and height velocity stay exactly zero in every Vortex built this
        // way.
        this(null, 0.0f, 0.1f, 20f, 0.3926991f, 0f);
    }

    public VortexFactory(ParticleEmitter anEmitter)
    {
        this(anEmitter, 0.0f, 0.1f, 20f, 0.3926991f, 0f);
    }

    public VortexFactory(ParticleEmitter anEmitter, float aSpreadAngle, float anInnerRadius, float anOuterRadius, float anAngularVelocity, float aHeightVelocity)
    {
        this(anEmitter,  aSpreadAngle, aSpreadAngle*Genesis.VARIANCE, anInnerRadius, anInnerRadius*Genesis.VARIANCE, anOuterRadius, anOuterRadius*Genesis.VARIANCE, anAngularVelocity, anAngularVelocity*Genesis.VARIANCE, aHeightVelocity, aHeightVelocity*Genesis.VARIANCE);
    }

    public VortexFactory(float aSpreadAngle, float anInnerRadius, float anOuterRadius, float anAngularVelocity, float aHeightVelocity)
    {
        this(null, aSpreadAngle, aSpreadAngle*Genesis.VARIANCE, anInnerRadius, anInnerRadius*Genesis.VARIANCE, anOuterRadius, anOuterRadius*Genesis.VARIANCE, anAngularVelocity, anAngularVelocity*Genesis.VARIANCE, aHeightVelocity, aHeightVelocity*Genesis.VARIANCE);
    }

    public VortexFactory(ParticleEmitter anEmitter, float aSpreadAngle, float aSpreadAngleVariance, float anInnerRadius, float anInnerRadiusVariance, float anOuterRadius, float anOuterRadiusVariance, float anAngularVelocity, float anAngularVelocityVariance, float aHeightVelocity, float aHeightVelocityVariance)
    {
        super(anEmitter);
        angularVelocity = anAngularVelocity;
        angularVelocityVariance = anAngularVelocityVariance;
        heightVelocity = aHeightVelocity;
        heightVelocityVariance = aHeightVelocityVariance;
        innerRadius = anInnerRadius;
        innerRadiusVariance = anInnerRadiusVariance;
        outerRadius = anOuterRadius;
        outerRadiusVariance = anOuterRadiusVariance;
        spreadAngle = aSpreadAngle;
        spreadAngleVariance = aSpreadAngleVariance;
    }

    public VortexFactory(float aSpreadAngle, float aSpreadAngleVariance, float anInnerRadius, float anInnerRadiusVariance, float anOuterRadius, float anOuterRadiusVariance, float anAngularVelocity, float anAngularVelocityVariance, float aHeightVelocity, float aHeightVelocityVariance)
    {
        this(null, aSpreadAngle, aSpreadAngleVariance, anInnerRadius, anInnerRadiusVariance, anOuterRadius, anOuterRadiusVariance, anAngularVelocity, anAngularVelocityVariance, aHeightVelocity, aHeightVelocityVariance);
    }

    public IExternalInfluence createInfluence()
    {
        // The outer radius is drawn once and held so the Vortex and its bounding box share one
        // value; calling getVaryingOutterRadius() again for the box would call variation() a
        // second time.
        float outer = getVaryingOutterRadius();
        // Vortex takes Math.tan of the spread angle, so it is read as radians, and a varied value
        // near a right angle makes that tangent very large.
        Vortex v = new Vortex(getVaryingSpreadAngle(),
                getVaryingInnerRadius(),
                outer,
                getVaryingAngularVelocity(),
                getVaryingHeightVelocity());
        // Cube centred on the local origin with half-width outer; for example outer 20 gives
        // corners (-20,-20,-20) and (20,20,20), covering horizontal distances up to 20 over a
        // height of plus or minus 20.
        BoundingBox bb = new BoundingBox(new Point3d(-outer, -outer, -outer),
                                         new Point3d( outer,  outer,  outer));
        v.setInfluenceBounds(bb);
        return v;
    }

    private float getVaryingAngularVelocity()
    {
        // Same pattern as the other getVarying methods: one variation() call per parameter, scaled
        // by that parameter's own variance.
        return angularVelocity + variation() * angularVelocityVariance;
    }

    private float getVaryingHeightVelocity()
    {
        return heightVelocity + variation() * heightVelocityVariance;
    }

    private float getVaryingInnerRadius()
    {
        return innerRadius + variation() * innerRadiusVariance;
    }

    private float getVaryingOutterRadius()
    {
        return outerRadius + variation() * outerRadiusVariance;
    }

    private float getVaryingSpreadAngle()
    {
        return spreadAngle + variation() * spreadAngleVariance;
    }
}
