package com.ellevo.genesis.j3d;

import javax.media.j3d.Node;

/**
 * Interface for creating <code>Node</code>s that hold the definition of
 * a <code>Particle</code>.
 */
public interface IFactory {

	  /**
	   * Creates a new node.
	   * @return created particle node.
	   */
	  public Node create();

	  /**
	   * @param aBoolean true if the factory is to be in debugging mode.
	   */
	  public void setDebugging(boolean aBoolean);

	  /**
	   * @return true if the factory is in debugging mode.
	   */
	  public boolean isDebugging();
}
