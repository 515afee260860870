package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IVariation;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.RandomVariation;

import javax.media.j3d.Bounds;
import javax.media.j3d.Node;

/**
 * Factories for <code> IExternalInfluence </code>(s).
 */
public abstract class InfluenceFactory implements IFactory {

	/**
	 * Flag that indicates if a particular factory is in
	 * debugging mode.
	 */
	  private boolean debugging;

	  private ParticleEmitter emitter;
	  private Bounds influenceBounds;

	  /**
	   * The parameters of a given random factory may need to be varied
	   * accordingly to a particular need.
	   */
	  private IVariation variation;

	  public InfluenceFactory() {
	    // No emitter, so create() skips registration.
	    this(null);
	  }

	  public InfluenceFactory(ParticleEmitter anEmitter) {
	    emitter = anEmitter;
	    debugging = false;
	  }

	  /**
	   * Creates a disabled influence, registers it with the emitter if
	   * there is one and gives it a copy of the influence bounds.
	   * @return created <code>IExternalInfluence</code>
	   */
	  public Node create() {
	    IExternalInfluence ei = createInfluence();
	    // New influences start disabled; they take effect only once enabled elsewhere.
	    ei.setEnabled(false);
	    ei.setDebugging(isDebugging());

	    if (getEmitter() != null) {
	      // Registration happens before the bounds are assigned below.
	      getEmitter().addInfluence(ei);
	    }

	    // each influence gets its own copy of the bounds.
	    if ((getInfluenceBounds() != null) && (ei instanceof Influence)) {
	      // Cloned so later changes to the factory's bounds leave existing influences untouched,
	      // and no influence can change another's bounds.
	      Bounds bounds = (Bounds) getInfluenceBounds().clone();

	      ((Influence) ei).setInfluenceBounds(bounds);
	    }

	    // createInfluence must return a Node, or this cast throws ClassCastException.
	    return (Node) ei;
	  }

	  /**
	   * Create a <code>IExternalInfluence</code> according
	   * to a number of given influence configuration.
	   * @return a preset instance of an influence
	   */
	  public abstract IExternalInfluence createInfluence();

	  protected ParticleEmitter getEmitter() {
	    return emitter;
	  }

	  public IVariation getVariation() {
	    if (variation == null) {
	      variation = new RandomVariation();
	    }
	    return variation;
	  }

	  public boolean isDebugging() {
	    return debugging;
	  }

	  /**
	   * Random returns a random number between -1 and 1. Thus, multiply any
	   * vector parameter by a random number and this give the ability to change the
	   * "angle" aka. the sign.
	   */
	  public float random() {
	    // Math.random() is in [0, 1), so the result is in (-1, 1]: 0 gives 1, 0.75 gives -0.5.
	    return 2 * (0.5f - (float) Math.random());
	  }

	  public void setDebugging(boolean debugging) {
	    this.debugging = debugging;
	  }

	  protected void setEmitter(ParticleEmitter anEmitter) {
	    emitter = anEmitter;
	  }

	  public void setVariation(IVariation aVariation) {
	    variation = aVariation;
	  }

	  /**
	   * @return the next value of the variation.
	   */
	  public float variation() {
	    return getVariation().nextValue();
	  }
	  
	  public Bounds getInfluenceBounds()
	  {
		  return this.influenceBounds;
	  }
	  public void setInfluenceBounds(Bounds influenceBounds)
	  {
		  this.influenceBounds = influenceBounds;
	  }
}
