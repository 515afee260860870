package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IAlpha;

import javax.media.j3d.Material;
import javax.vecmath.Color3f;

/**
 * Moves the emissive colour of each particle's shape as ChangeShapeColor moves its colour.
 */
public class ChangeShapeEmissiveColor extends ChangeShapeColor {

	public ChangeShapeEmissiveColor(Color3f aTargetColor) {
		super(aTargetColor);
	}

	public ChangeShapeEmissiveColor(Color3f aTargetColor, IAlpha anAlpha) {
		super(aTargetColor, anAlpha);
	}

	protected void getColor(Material aMaterial, Color3f aColor) {
		aMaterial.getEmissiveColor(aColor);
	}

	protected void setColor(Material aMaterial, Color3f aColor) {
		aMaterial.setEmissiveColor(aColor);
	}
}
