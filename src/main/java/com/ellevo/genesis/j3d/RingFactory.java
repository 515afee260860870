/*
 * Produces Ring shapes for Shape3DFactory, each made with the radius passed to createShapeBasic
 * and a color from getVaryingColor3f. Each ring uses Ring's default inner-radius ratio and image
 * size, then has this factory's preferred geometry size stored on it.
 */
package com.ellevo.genesis.j3d;

import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

public class RingFactory extends Shape3DFactory
{
	private int preferredGeometrySize;

	public RingFactory()
	{
		this(1f, 0f, new Color3f(.5f, .5f, .5f), new Color3f(.5f, .5f, .5f));
	}

	public RingFactory(float aRadius, float aRadiusVariance, Color3f aColor, Color3f aColorVariance)
	{
		this(aRadius, aRadiusVariance, aColor, aColorVariance, 1);
	}

	public RingFactory(float aRadius, float aRadiusVariance, Color3f aColor, Color3f aColorVariance,
			int aGeometrySize)
	{
		super(aRadius, aRadiusVariance, aColor, aColorVariance);
		preferredGeometrySize = aGeometrySize;
	}

	@Override
	public Shape3D createShapeBasic(float aRadius)
	{
		Ring fr = new Ring(aRadius, getVaryingColor3f());
		fr.setPreferredGeometrySize(preferredGeometrySize);
		return fr;
	}
}
