/*
 * Grows or shrinks each particle. On emission the scale is set to base, and each applyInfluence
 * sets it to base plus target times the alpha value for that particle, never below .01. Example:
 * base 0, target 2 and alpha .5 give a scale of 1.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IAlpha;
import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleAgeAlpha;

public class Scale extends Influence implements IParticleLifeCycleListener
{
	private IAlpha alpha;
	private float base;
	private float scale;

	public Scale(float aTarget)
	{
		this(0f, aTarget);
	}

	public Scale(float aBase, float aTarget)
	{
		this(aBase, aTarget, new ParticleAgeAlpha(0f, 1f, 0f, 0f));
	}

	public Scale(float aBase, float aTarget, IAlpha anAlpha)
	{
		alpha = anAlpha;
		scale = aTarget;
		base = aBase;
	}

	public void aboutToDie(Particle c, float dt)
	{
	}

	public void aboutToEmit(Particle aParticle, float dt)
	{
		// The .01 floor keeps the scale from reaching zero or going negative, here and in
		// applyInfluence.
		aParticle.setScale(Math.max(base, .01f));
	}

	public void applyInfluence(Particle aParticle, float dt)
	{
		float newSize = Math.max(base + (scale * alpha.value(aParticle)), .01f);
		aParticle.setScale(newSize);
	}

	public void initializeParticle(Particle aParticle)
	{
	}

	public boolean isCompatible(Particle aParticle)
	{
		return true;
	}

	public void aboutToUpdate(Particle c, float dt)
	{
	}
}
