package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Node;

/**
 * Provides the "lifecycle" calls to create, update and release the
 * resources of a particle with a visual node.
 */
public interface IShapeParticleLifeCycleListener {

	  /**
	   * The particle is about to die.
	   */
	  public void aboutToDie(Node aVisualNode, Particle aParticle, float dt);

	  /**
	   * The particle is about to be emitted.
	   */
	  public void aboutToEmit(Node aVisualNode, Particle aParticle, float dt);

	  /**
	   * The particle is about to be updated.
	   */
	  public void aboutToUpdate(Node aVisualNode, Particle aParticle, float dt);
}
