package com.ellevo.genesis.j3d;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.vecmath.Color3f;

/**
 * Produces soft fuzzy balls of varying size and colour, all sharing the texture of the current
 * CubicDensityTextureFactory.
 */
public class FuzzBallFactory extends Shape3DFactory
{
    /**
     * Applied to every ball this factory creates; constructors that take no size use 1.
     */
    private int preferredGeometrySize;

    public FuzzBallFactory(float aRadius, float aRadiusVariance, Color3f aColor, 
            Color3f aColorVariance)
    {
        this(aRadius, aRadiusVariance, aColor, aColorVariance, 1);
    }

    public FuzzBallFactory(float aRadius, float aRadiusVariance, Color3f aColor, 
            Color3f aColorVariance, int aGeometrySize)
    {
        super(aRadius, aRadiusVariance, aColor, aColorVariance);
        preferredGeometrySize = aGeometrySize;
    }

    public FuzzBallFactory(float aRadius, float aRadiusVariance, Color3f aColor, 
            Color3f aColorVariance, float aTransparency, float aTransparencyVariance)
    {
        super(aRadius, aRadiusVariance, aColor, aColorVariance, aTransparency, aTransparencyVariance);
        preferredGeometrySize = 1;
    }

    /**
     * Creates a new ball on every call, with a varied colour.
     */
    public Shape3D createShapeBasic(float aRadius)
    {
        ImplicitSurface ball = new ImplicitSurface(aRadius, getVaryingColor3f(), 0, preferredGeometrySize)
        {
            public Texture2D getTexture()
            {
                return CubicDensityTextureFactory.getCurrent().createTexture();
            }
        };
        ball.postConstructionInitialization();
        return ball;
    }
}
