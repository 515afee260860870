package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ParticleEmitter;

import javax.media.j3d.Shape3D;
import javax.vecmath.Color4f;

/**
 * Factory for particle systems (Factory Method pattern).  Subclasses
 * create the concrete particle system.
 */
public abstract class ParticleSystemFactory extends Shape3DFactory {
	private ParticleEmitter emitter;

	private Color4f particleColor;

	private int pixelSize;

	/**
	 * Constructor for ParticleSystemFactory.
	 * 
	 * @param anEmitter
	 * @param aColor4f
	 * @param aPixelSize
	 */
	public ParticleSystemFactory(ParticleEmitter anEmitter,
			Color4f aColor4f, int aPixelSize) {
		emitter = anEmitter;
		// The same color instance is handed to every system this factory creates.
		particleColor = aColor4f;
		pixelSize = aPixelSize;
	}

	/**
	 * Method createParticleSystem.
	 * 
	 * @return ParticleSystem
	 */
	public abstract ParticleSystem createParticleSystem();

	/**
	 * @see com.ellevo.genesis.j3d.Shape3DFactory#createShapeBasic(float)
	 */
	public Shape3D createShapeBasic(float aRadius) {
		// The radius argument is not used.
		ParticleSystem ps = createParticleSystem();
		ps.pause(); // new systems start paused
		return ps;
	}

	/**
	 * Method getEmitter.
	 * 
	 * @return ParticleEmitter
	 */
	protected ParticleEmitter getEmitter() {
		// Each call returns a clone, so every created system gets its own emitter. The
		// ParticleSystem constructor binds an emitter to one system, so a shared emitter would be
		// rebound.
		return (ParticleEmitter) emitter.clone();
	}

	/**
	 * Method getParticleColor.
	 * 
	 * @return Color4f
	 */
	protected Color4f getParticleColor() {
		return particleColor;
	}

	/**
	 * Method getPixelSize.
	 * 
	 * @return int
	 */
	protected int getPixelSize() {
		return pixelSize;
	}

}
