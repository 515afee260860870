package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IAlpha;
import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Color4f;

/**
 * Moves the colour of each particle of a point or motion-blurred system from the colour it was
 * emitted with to the target colour, by the alpha over its age.
 */
public class ChangePointColor extends Influence implements IParticleLifeCycleListener {
	private IAlpha alpha;
	private List targetColors = new ArrayList();
	/**
	 * The colour each particle was given at its latest emission.
	 */
	private Map startColors = new HashMap();
	private float[] components = new float[4];

	public ChangePointColor(Color4f aTargetColor, IAlpha anAlpha) {
		alpha = anAlpha;
		targetColors.add(new float[] { aTargetColor.x, aTargetColor.y, aTargetColor.z, aTargetColor.w });
	}

	public void aboutToDie(Particle aParticle, float dt) {
	}

	/**
	 * The system is told of the emission first and has set the particle's fresh colour.
	 */
	public void aboutToEmit(Particle aParticle, float dt) {
		startColors.put(aParticle, getParticleSystem(aParticle).getParticleColor(aParticle).clone());
	}

	public void aboutToUpdate(Particle aParticle, float dt) {
	}

	public void applyInfluence(Particle aParticle, float dt) {
		float[] start = (float[]) startColors.get(aParticle);
		if (start != null) {
			ChangeShapeColor.interpolate(start, targetColors, alpha.value(aParticle), components);
			getParticleSystem(aParticle).setParticleColor(aParticle, components);
		}
	}

	private ParticleSystem getParticleSystem(Particle aParticle) {
		return (ParticleSystem) aParticle.getEmitter().getParticleSystem();
	}

	public void initializeParticle(Particle aParticle) {
	}

	public boolean isCompatible(Particle aParticle) {
		return aParticle.getEmitter().getParticleSystem() instanceof ParticleSystem;
	}
}
