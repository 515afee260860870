package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ParticleEmitter;

import javax.vecmath.Color4f;

/**
 * Factory for motion blur
 */
public class MotionBlurredParticleSystemFactory extends ParticleSystemFactory {
	private Color4f fadeColor;
	/**
	 * Construct the factory
	 * @param anEmitter
	 * @param aColor4f
	 * @param aTailColor
	 * @param aPixelSize
	 */
	public MotionBlurredParticleSystemFactory(ParticleEmitter anEmitter, Color4f aColor4f, Color4f aTailColor, int aPixelSize) {
		super(anEmitter, aColor4f, aPixelSize);
		fadeColor = aTailColor;
	}
	/**
	 * Creates a paused motion blurred particle system.
	 * @return com.ellevo.genesis.j3d.ParticleSystem
	 */
	public ParticleSystem createParticleSystem() {
		// The fade color is kept here because the base factory takes none. Each system is returned
		// paused.
		MotionBlurredParticleSystem ps = new MotionBlurredParticleSystem(getEmitter(), getParticleColor(), fadeColor, getPixelSize());
		ps.pause();
		return ps;
	}
}
