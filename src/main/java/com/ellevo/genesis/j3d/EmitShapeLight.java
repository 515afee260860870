/*
 * Attaches a point light to each particle and drives it through the particle life cycle.
 * initializeParticle creates a disabled light, stores it in a per-particle map and adds it under
 * the particle's transform group. aboutToEmit switches it on, applyInfluence rescales its
 * attenuation each step from the alpha value, and aboutToDie switches it off. The other callbacks
 * skip particles with no stored light, so initializeParticle must run first.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IAlpha;
import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleAgeAlpha;

import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Node;
import javax.media.j3d.PointLight;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;

public class EmitShapeLight extends NodeInfluence implements IParticleLifeCycleListener {

	private static float BOUNDS_RADIUS = 100;

	private IAlpha alpha;
	private Color3f color;
	private float constant, linear, quadradic;
	/**
	 * Keyed by particle; entries are added in initializeParticle and never removed in this class.
	 */
	private Map lightMap;

public EmitShapeLight() {
	this(new ParticleAgeAlpha(1.0F, 0.0F, 0, 0.0F),new Color3f(1f,1f,1f),1.0F,0.0F,0.05F);
}
public EmitShapeLight(float aConstant, float aLinear, float aQuadradic) {
	this(new ParticleAgeAlpha(1.0F, 0.0F, 0, 0.0F),new Color3f(1f,1f,1f),aConstant, aLinear, aQuadradic);
}
public EmitShapeLight(Color3f aColor, float aConstant, float aLinear, float aQuadradic) {
	this(new ParticleAgeAlpha(1.0F, 0.0F, 0, 0.0F),aColor,aConstant, aLinear, aQuadradic);
}
public EmitShapeLight(IAlpha anAlpha, Color3f aColor,float aConstant, float aLinear, float aQuadradic) {
	alpha = anAlpha;
	color=aColor;
	constant = aConstant;
	linear = aLinear;
	quadradic = aQuadradic;
}
private Map getLightMap() {
	if (lightMap == null) {
		lightMap = new HashMap();
	}		
	return lightMap;
}
private PointLight getLight(Particle aParticle) {
	PointLight light = (PointLight)getLightMap().get(aParticle);
	return light;
}
public void initializeParticle(Particle aParticle) {
	
	PointLight point = new PointLight();
	point.setColor(color);
	BoundingSphere bounds = new BoundingSphere();
	bounds.setRadius(BOUNDS_RADIUS);
	point.setInfluencingBounds(bounds);
	point.setEnable(false);

	// Java 3D needs these capability bits set before the light joins a live scene graph, or the
	// later enable and attenuation writes would throw.
	point.setCapability(PointLight.ALLOW_STATE_WRITE);
	point.setCapability(PointLight.ALLOW_POSITION_WRITE);
	point.setCapability(PointLight.ALLOW_ATTENUATION_WRITE);

	Map map = getLightMap();
	map.put(aParticle,point);

	TransformGroup parent = getTransformGroup(aParticle);
	parent.addChild(point);
}
public void applyInfluence(Particle aParticle,float dt) {
	PointLight light = getLight(aParticle);
	if (light != null) {
		
		// Each attenuation factor is scaled by one minus the alpha value; for example, alpha 0.25
		// with the default factors 1, 0, 0.05 gives 0.75, 0, 0.0375.
		float value = 1.0F - alpha.value(aParticle);
		Node aNode = getNode(aParticle);
		// A dead particle system turns its light off instead of updating attenuation.
		if (aNode instanceof IParticleSystem) {
			IParticleSystem ps = (IParticleSystem)aNode;
			if (ps.isDead()) {
				aboutToDie(aParticle,dt);
				return;
			}
		}

		light.setAttenuation(constant * value, linear * value, quadradic * value);
	}
}
/**
 * Method aboutToDie deactivates the light.
 * @param aParticle Particle
 * @param dt float
 */
public void aboutToDie(Particle aParticle,float dt) {
	PointLight light = getLight(aParticle);
	if (light != null) {
		light.setEnable(false);
		// Constant-only attenuation means the light no longer falls off with distance.
		light.setAttenuation(1f,0f,0f);
	}
}
/**
 * Method aboutToEmit activates the light.
 * @param aParticle Particle
 * @param dt float
 */
public void aboutToEmit(Particle aParticle,float dt) {
	PointLight light = getLight(aParticle);
	if (light != null) {
		light.setEnable(true);
	}
}

public void aboutToUpdate(Particle aParticle,float dt) {
}

}
