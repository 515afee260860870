/*
 * Produces Rock shapes for Shape3DFactory and tints each one by replacing the ambient color of the
 * material already on the Rock's appearance with a color from getVaryingColor3f. The default color
 * is (.1, .1, 0) with zero variance.
 */
package com.ellevo.genesis.j3d;

import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

public class RockFactory extends Shape3DFactory
{
	public RockFactory()
	{
		this(1f, .4f);
	}

	public RockFactory(float aRadius, float aRadiusVariance)
	{
		this(aRadius, aRadiusVariance, new Color3f(.1f, .1f, 0), new Color3f());
	}

	public RockFactory(float aRadius, float aRadiusVariance, Color3f aColor, Color3f aColorVariance)
	{
		super(aRadius, aRadiusVariance, aColor, aColorVariance);
	}

	@Override
	public Shape3D createShapeBasic(float aRadius)
	{
		Rock aShape = new Rock(aRadius);
		Material m = aShape.getAppearance().getMaterial();
		m.setAmbientColor(getVaryingColor3f());
		return aShape;
	}
}
