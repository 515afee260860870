package com.ellevo.genesis.j3d;

import com.ellevo.genesis.Genesis;
import com.ellevo.genesis.common.ColorFactory;

import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

/**
 * Factory for generating cloud puffs.
 */
public class CloudPuffFactory extends Shape3DFactory {
	/**
	 * Weight passed to each CloudPuff along with the blend color. It starts at 0.5 in every
	 * constructor and only setBlend changes it.
	 */
	private double blend;
	private int noiseMode;
	private ColorFactory blendColorFactory;
	private int octaves;
	private int octavesVariance;
/**
 */
public CloudPuffFactory() {
	// Defaults: radius 10 and mid-grey ambient color.
	this(10.0F,new Color3f(0.5f,0.5f,0.5f));
}
/**
 * @param aRadius float
 * @param anAmbientColor Color3f
 */
public CloudPuffFactory(float aRadius, Color3f anAmbientColor) {
	// Both the radius variance and the color variance are the base values scaled by
	// Genesis.VARIANCE, channel by channel.
	this(aRadius,Genesis.VARIANCE*aRadius,anAmbientColor,new Color3f(Genesis.VARIANCE*anAmbientColor.x,Genesis.VARIANCE*anAmbientColor.y,Genesis.VARIANCE*anAmbientColor.z));
}
/**
 * @param aRadius float
 * @param aVariance float
 * @param anAmbientColor Color3f
 * @param aColorVariance Color3f
 */
public CloudPuffFactory(float aRadius, float aVariance, Color3f anAmbientColor, Color3f aColorVariance) {
	// Defaults to 6 octaves, varying by 1 either way before rounding.
	this(aRadius,aVariance,anAmbientColor,aColorVariance,6,1);
}
/**
 * @param aRadius float
 * @param aVariance float
 * @param anAmbientColor
 * @param aColorVariance
 * @param anEmissiveColor
 * @param anEmissiveColorVariance
 * @param anNumberOfOctaves int
 * @param anOctaveVariance int
 */
public CloudPuffFactory(float aRadius, float aVariance, Color3f anAmbientColor, Color3f aColorVariance, Color3f anEmissiveColor, Color3f anEmissiveColorVariance, int anNumberOfOctaves, int anOctaveVariance) {
	this(aRadius,aVariance,anAmbientColor,aColorVariance,anEmissiveColor,anEmissiveColorVariance,anNumberOfOctaves,anOctaveVariance,0);
}
/**
 * @param aRadius float
 * @param aVariance float
 * @param anAmbientColor Color3f
 * @param aColorVariance Color3f
 * @param anEmissiveColor
 * @param anEmissiveColorVariance
 * @param anNumberOfOctaves int
 * @param anOctaveVariance int
 * @param aNoiseMode int
 */
public CloudPuffFactory(float aRadius, float aVariance, Color3f anAmbientColor, Color3f aColorVariance, Color3f anEmissiveColor, Color3f anEmissiveColorVariance, int anNumberOfOctaves, int anOctaveVariance, int aNoiseMode) {
	// The blend color defaults to opaque black with zero variance, so every puff gets the same
	// blend color.
	this(aRadius,aVariance,anAmbientColor,aColorVariance,anEmissiveColor,anEmissiveColorVariance,new Color4f(0,0,0,1),new Color4f(0,0,0,0),anNumberOfOctaves,anOctaveVariance,aNoiseMode);
}
/**
 * @param aRadius float
 * @param aVariance float
 * @param anAmbientColor
 * @param aColorVariance
 * @param anEmissiveColor
 * @param anEmissiveColorVariance
 * @param aBlendColor
 * @param aBlendColorVariance
 * @param anNumberOfOctaves int
 * @param anOctaveVariance int
 * @param aNoiseMode int
 */
public CloudPuffFactory(float aRadius, float aVariance, Color3f anAmbientColor, Color3f aColorVariance, Color3f anEmissiveColor, Color3f anEmissiveColorVariance, Color4f aBlendColor,Color4f aBlendColorVariance, int anNumberOfOctaves, int anOctaveVariance, int aNoiseMode) {
	super( aRadius, aVariance, anAmbientColor, aColorVariance );
	setEmissiveColorFactory(new ColorFactory(anEmissiveColor,anEmissiveColorVariance));
	blendColorFactory = new ColorFactory(aBlendColor,aBlendColorVariance);
	octaves = anNumberOfOctaves;
	octavesVariance = anOctaveVariance;
	noiseMode = aNoiseMode;
	// Blend is not a constructor argument. It is always 0.5 here and can be changed only through
	// setBlend.
	blend = 0.5D;
}
/**
 * @param aRadius float
 * @param aVariance float
 * @param anAmbientColor Color3f
 * @param aColorVariance Color3f
 * @param anNumberOfOctaves int
 * @param anOctaveVariance int
 */
public CloudPuffFactory(float aRadius, float aVariance, Color3f anAmbientColor, Color3f aColorVariance, int anNumberOfOctaves, int anOctaveVariance) {
	// Default emissive color is (0.1, 0.1, 0) with variance (0.05, 0.05, 0), so blue emission
	// never varies.
	this(aRadius,aVariance,anAmbientColor,aColorVariance, new Color3f(0.1f,0.1f,0),new Color3f(0.05f,0.05f,0),anNumberOfOctaves,anOctaveVariance);
}
/**
 * @param aRadius float
 * @param aVariance float
 * @param anAmbientColor Color3f
 * @param aColorVariance Color3f
 * @param anNumberOfOctaves int
 * @param anOctaveVariance int
 * @param aNoiseMode int
 */
public CloudPuffFactory(float aRadius, float aVariance, Color3f anAmbientColor, Color3f aColorVariance, int anNumberOfOctaves, int anOctaveVariance, int aNoiseMode) {
	this(aRadius,aVariance,anAmbientColor,aColorVariance, new Color3f(0.1f,0.1f,0),new Color3f(0.05f,0.05f,0),anNumberOfOctaves,anOctaveVariance,aNoiseMode);
}
/**
 * Creates a cloud puff with varied colors and octaves.
 */
@Override
public Shape3D createShapeBasic( float aRadius ) {
	// Each call draws new ambient, emissive, blend color and octave values. The blend weight and
	// noise mode are the same for every puff.
	CloudPuff cp = new CloudPuff( aRadius, getEqualVaryingColor3f(), getVaryingEmissiveColor3f(), getVaryingBlendColor4f(), getBlend(), getVaryingOctaves(), noiseMode);
	return cp;
}
/**
 * Returns the blend.
 * @return double
 */
public double getBlend() {
	return blend;
}
/**
 * @return int
 */
public int getNoiseMode() {
	return noiseMode;
}
/**
 * @return int
 */
public int getOctaves() {
	return octaves;
}
/**
 * Returns the octavesVariance.
 * @return int
 */
public int getOctavesVariance() {
	return octavesVariance;
}
/**
 * Returns a varied blend color.
 * @return Color4f
 */
protected Color4f getVaryingBlendColor4f() {
	// A new varied color is drawn on every call, so puffs do not share one instance.
	Color4f color = blendColorFactory.createEqualVaryingColor4f();
	return color;
}
/**
 * @return int
 */
protected int getVaryingOctaves() {
	// The octave count is the base plus the rounded, scaled variation, with no clamping. For
	// example, with 6 octaves and variance 1, a variation of 0.6 gives 7 and one of 0.4 gives 6.
	return octaves + Math.round(variation()*(float)octavesVariance);
}
/**
 * Sets the blend.
 * @param aBlendFactor The blend to set
 */
public void setBlend(double aBlendFactor) {
	blend = aBlendFactor;
}
/**
 * @param anInt int
 */
public void setNoiseMode(int anInt) {
	noiseMode = anInt;
}
/**
 * @param anOctaveCount int
 */
public void setOctaves(int anOctaveCount) {
	octaves = anOctaveCount;
}
/**
 * Sets the octavesVariance.
 * @param octavesVariance The octavesVariance to set
 */
public void setOctavesVariance(int octavesVariance) {
	this.octavesVariance = octavesVariance;
}
}
