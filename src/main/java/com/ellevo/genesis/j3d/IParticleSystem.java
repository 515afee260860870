package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Transform3D;

/**
 * Contract for a particle system advanced frame by frame through nextFrame by a
 * ParticleSystemManager; pause, play and rewind control playback, and die stops it while its live
 * particles finish.
 */
public interface IParticleSystem {

	  /**
	   * Adds a particular <code> IExternalInfluence </code> onto the
	   * <code> IParticleSystem </code>.
	   * @param anInfluence the <code> IExternalInfluence </code> onto the particle system
	   */
	  public void addInfluence(IExternalInfluence anInfluence);

	  /**
	   * Stops the <code> IParticleSystem </code>, letting its live
	   * particles die.
	   */
	  public void die();

	  /**
	   * Obtains the transformation matrix that represents the world
	   * coordinate system of the particle system.
	   * @param aTransform the world transform
	   * @param aParticle
	   */
	  public void getLocalToWorld(Transform3D aTransform, Particle aParticle);

	  public int getMaximumParticles();

	  /**
	   * Obtains the transformation matrix that represents the world
	   * coordinate system of a given particle.
	   */
	  public void getParticleLocalToWorld(Transform3D aTransform, Particle aParticle);

	  /**
	   * @return true if the particle system is alive.
	   */
	  public boolean isAlive();

	  /**
	   * Declared separately from isAlive, so each implementation decides whether the two are exact
	   * opposites.
	   */
	  public boolean isDead();

	  /**
	   * Notifies the particle system that the local position of a particle
	   * was updated.
	   * @param aParticle the particle
	   * @param x x location
	   * @param y y location
	   * @param z z location
	   */
	  public void localPositionUpdated(Particle aParticle, float x, float y, float z);

	  /**
	   * Advances the particle system by one frame.
	   * @param dt delta t of nextFrame
	   * @param aManager
	   */
	  public void nextFrame(float dt, ParticleSystemManager aManager);

	  /**
	   * Pauses the <code> IParticleSystem </code>.
	   */
	  public void pause();

	  /**
	   * Starts or resumes the <code> IParticleSystem </code>.
	   */
	  public void play();

	  /**
	   * Rewinds the particle system.
	   */
	  public void rewind();

	  /**
	   * @param aLifeSpan the life span of the <code> IParticleSystem </code>.
	   */
	  public void setLifeSpan(float aLifeSpan);
}
