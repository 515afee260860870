package com.ellevo.genesis.j3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Texture2D;

/**
 * An object holding a special effects texture.
 */
public interface ITexturedObject {

	  /**
	   * @return the texture associated with the given particle.
	   */
	  public Texture2D getSpecialEffectsTexture();

	  /**
	   * @overrides <code>Node</code>
	   */
	  public void setCapability(int aCapability);

	  /**
	   * Matches Shape3D's own getAppearance and setCapability, so a Shape3D subclass satisfies
	   * this interface directly.
	   */
	  public Appearance getAppearance();
}
