package com.ellevo.genesis.j3d;

import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

/**
 * Produces fuzzy rings of varying color; the radius arrives as a parameter of createShapeBasic.
 */
public class FuzzyRingFactory extends Shape3DFactory {

	  private int preferredGeometrySize;

	  /**
	   * Radius 1 with no variance, mid grey with a 0.5 color variance.
	   */
	  public FuzzyRingFactory() {
	    this(
	        1.0f,
	        0.0f,
	        new Color3f(0.5f, 0.5f, 0.5f),
	        new Color3f(0.5f, 0.5f, 0.5f));
	  }

	  public FuzzyRingFactory(float aRadius, float aRadiusVariance,
	      Color3f aColor, Color3f aColorVariance) {
	    this(aRadius, aRadiusVariance, aColor, aColorVariance, 1);
	  }

	  public FuzzyRingFactory(float aRadius, float aRadiusVariance,
	      Color3f aColor, Color3f aColorVariance, int aGeometrySize) {
	    super(aRadius, aRadiusVariance, aColor, aColorVariance);
	    preferredGeometrySize = aGeometrySize;
	  }

	  /**
	   * Creates a fuzzy ring with a varying color and the preferred
	   * geometry size of this factory.
	   */
	  public Shape3D createShapeBasic(float aRadius) {
	    // Uses the default radius ratio and image size; only the geometry size comes from this
	    // factory, applied after construction.
	    FuzzyRing fr = new FuzzyRing(aRadius, getVaryingColor3f());
	    /** @todo randomize mesh size ( between 1 and 4 ). Currently,
	     * value is fixed. */
	    fr.setPreferredGeometrySize(preferredGeometrySize);
	    return fr;
	  }
}
