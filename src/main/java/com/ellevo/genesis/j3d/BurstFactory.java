/*
 * Produces burst shapes whose radius and colours vary around configured means. It adds a varying
 * emissive colour and a preferred geometry size to what the base shape factory provides. The
 * constructors chain toward the two base constructors, with or without transparency, and default
 * the geometry size to 1.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.Genesis;

import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

/**
 * <p>A burst factory.<br><br>
 * 
 * A burst has emissive properties that need to be accounted for to increase realism. 
 * Emissive properties are the appearance that an object has light coming off of it, 
 * but doesn't in fact, emit light unto surrounding objects.</p> 
 *          
 */

public class BurstFactory extends Shape3DFactory
{
    private int preferredGeometrySize;
    
    public BurstFactory()
    {
        this(1.0f, 0.0f, new Color3f(0.5f, 0.5f, 0.5f), new Color3f(0.5f, 0.5f, 0.5f));
    }

    public BurstFactory(float aRadius, Color3f aColor)
    {
        // Derives both variances from the means: the radius variance is Genesis.VARIANCE times the
        // radius, and each colour channel's variance is Genesis.VARIANCE times that channel, so
        // doubling the radius doubles its variance.
        this(aRadius, Genesis.VARIANCE * aRadius, aColor, 
                new Color3f( 
                        Genesis.VARIANCE * aColor.x, 
                        Genesis.VARIANCE * aColor.y,
                        Genesis.VARIANCE * aColor.z),
                1);
    }

    public BurstFactory(float aRadius, float aRadiusVariance, Color3f aColor, 
            Color3f aColorVariance)
    {
        this(aRadius, aRadiusVariance, aColor, aColorVariance, 1);
    }
    
    public BurstFactory(float aRadius, float aRadiusVariance, Color3f aColor, 
            Color3f aColorVariance, int aGeometrySize)
    {
        super(aRadius, aRadiusVariance, aColor, aColorVariance);
        preferredGeometrySize = aGeometrySize;
    }

    public BurstFactory(float aRadius, float aRadiusVariance, Color3f aColor, 
            Color3f aColorVariance, float aTransparency, float aTransparencyVariance)
    {
        this(aRadius, aRadiusVariance, aColor, 
                aColorVariance, aTransparency, aTransparencyVariance, 1);
    }

    public BurstFactory(float aRadius, float aRadiusVariance, Color3f aColor, Color3f aColorVariance, float aTransparency, float aTransparencyVariance, int aGeometrySize)
    {
        super(aRadius, aRadiusVariance, aColor, aColorVariance, aTransparency, aTransparencyVariance);
        preferredGeometrySize = aGeometrySize;

    }

    public Shape3D createShapeBasic(float aRadius)
    {
        // Takes the colour and emissive colour from the base factory's varying-colour methods,
        // then overrides the burst's geometry size with this factory's setting.
        Burst burst = new Burst(aRadius, 
                getVaryingColor3f(), getVaryingEmissiveColor3f());
        burst.setPreferredGeometrySize(preferredGeometrySize);
        
        return burst;
    }
    
}
