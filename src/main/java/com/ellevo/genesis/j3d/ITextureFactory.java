package com.ellevo.genesis.j3d;

import javax.media.j3d.Texture2D;

/**
 * Creates textures on demand.
 */
interface ITextureFactory {

  /**
   * @return a newly created texture.
   */
  public Texture2D createTexture();
}
