package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IVariation;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.RandomVariation;

import javax.media.j3d.Appearance;
import javax.media.j3d.Bounds;
import javax.media.j3d.Geometry;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

/**
 * Base class for influences. An influence may be restricted to an area
 * of responsibility given by its influence bounds.
 */
public abstract class Influence extends Shape3D implements IExternalInfluence {

	/**
	 * Indicating whether or not this influence is applied.
	 */
	  private boolean enabled;

	  /**
	   * indicates if this influence is in debugging mode.
	   */
	  private boolean debugging;

	  /**
	   * Local bounds outside of which particles are not influenced.
	   * No bounds means the influence is unbounded.
	   */
	  private Bounds influenceBounds;
	  private Transform3D localToWorld;
	  private IVariation variation;
	  private Transform3D worldToLocal;

	  public Influence() {
	    enabled = true;
	    debugging = false;
	    // Capabilities are set in the constructor because Java 3D rejects capability changes once
	    // a node is live or compiled.
	    this.setCapability(ALLOW_LOCAL_TO_VWORLD_READ);
	    this.setCapability(ALLOW_BOUNDS_READ);
	  }

	  /**
	   * @overrides <code>IExternalInfluence</code>
	   */
	  public void apply(Particle aParticle, float dt) {
	    // Cheap checks come first, so the bounds test, which transforms the position, runs only
	    // for compatible, enabled influences.
	    if (!isCompatible(aParticle)) {
	      return;
	    }

	    if (!isEnabled()) {
	      return;
	    }

	    if (isBounded()) {
	      // The bounds are in local coordinates, so the world position is moved into this
	      // influence's frame; the matrix is inverted again for every particle.
	      Transform3D worldToLocal = getWorldToLocal();
	      Point3d aPoint = aParticle.getWorldPositionPoint3d();
	      worldToLocal.transform(aPoint);
	      if (!getInfluenceBounds().intersect(aPoint)) {
	        return;
	      }
	    }
	    applyInfluence(aParticle, dt);
	  }

	  /**
	   * This is the specific implementation of the
	   * current <code>IExternalInfluence</code>.
	   */
	  public abstract void applyInfluence(Particle aParticle, float dt);

	  /**
	   * Appearance of the point that illustrates the current influence.
	   */
	  protected Appearance createAppearance() {
	    Appearance appearance = new Appearance();
	    // Point size 10 with antialiasing.
	    PointAttributes pa = new PointAttributes(10, true);
	    appearance.setPointAttributes(pa);
	    return appearance;
	  }

	  protected Geometry createGeometry() {
	    int vertexFormat = javax.media.j3d.GeometryArray.COORDINATES;
	    vertexFormat |= javax.media.j3d.GeometryArray.COLOR_3;
	    // A single yellow point at the local origin marks where the influence sits.
	    PointArray geometry =
	      new PointArray(
	        1,
	        vertexFormat);

	    float[] coordinates = new float[3];
	    coordinates[0] = 0;
	    coordinates[1] = 0;
	    coordinates[2] = 0;
	    geometry.setCoordinates(0, coordinates);

	    float[] colors = new float[3];
	    colors[0] = 1;
	    colors[1] = 1;
	    colors[2] = 0;
	    geometry.setColors(0, colors);

	    return geometry;
	  }

	  /**
	   * Returns the boundaries that will determine whether or not a particular
	   * particle is undergoing the influence.
	   *@return bounds
	   */
	  public Bounds getInfluenceBounds() {
	    return influenceBounds;
	  }

	  /**
	   * Computes the local to world transformation of this influence into
	   * a reused transform.
	   * @return localToWorld transformation
	   */
	  public Transform3D getLocalToWorld() {
	    if (localToWorld == null) {
	      localToWorld = new Transform3D();
	    }
	    // The same Transform3D is refilled on every call, so a caller holding an earlier result
	    // sees it change.
	    getLocalToVworld(localToWorld);
	    return localToWorld;
	  }

	  /**
	   * @task check if getVariation and variation() could be included in the API.
	   *@return IVariation
	   */
	  public IVariation getVariation() {
	    // Created lazily as a RandomVariation when none was set.
	    if (variation == null) {
	      variation = new RandomVariation();
	    }
	    return variation;
	  }

	  /**
	   * Recomputes the world to local transformation of this influence on
	   * every call, into a reused transform.
	   *@return worldToLocal
	   */
	  public Transform3D getWorldToLocal() {
	    if (worldToLocal == null) {
	      worldToLocal = new Transform3D();
	    }
	    // Calls getLocalToWorld, so both shared transforms are refreshed here.
	    worldToLocal.invert(getLocalToWorld());
	    return worldToLocal;
	  }

	  /**
	   * @overrides <code>IExternalInfluence</code>
	   */
	  public boolean isBounded() {
	    // Null bounds mean the influence applies everywhere.
	    if (influenceBounds != null) {
	      return true;
	    }
	    return false;
	  }

	  /**
	   * Every influence needs to specify the <code>Particle</code>s it
	   * will be applied to.
	   *@return true if the influence may be applied to the given particle
	   */
	  public abstract boolean isCompatible(Particle aParticle);

	  public boolean isDebugging() {
	    return debugging;
	  }

	  /**
	   *@return true if the influence is enabled to affect any particle that might be compatible to this influence.
	   */
	  public boolean isEnabled() {
	    return enabled;
	  }

	  /**
	   * A dummy geometry will be used to represent this influence.
	   */
	  public void setDebugging(boolean debugging) {
	    this.debugging = debugging;
	    // Debug geometry is only installed when turning debugging on; turning it off leaves the
	    // current geometry in place.
	    if (debugging) {
	      setGeometry(createGeometry());
	      setAppearance(createAppearance());
	    }
	  }

	  /**
	   * Enables or disables the influence.
	   */
	  public void setEnabled(boolean enabled) {
	    this.enabled = enabled;
	  }

	  /***
	   * Restricts this influence to particles within the given local bounds.
	   */
	  public void setInfluenceBounds(Bounds aBounds) {
	    // Passing null removes the restriction.
	    influenceBounds = aBounds;
	  }

	  /**
	   * @task check if getVariation and variation() could be included in the API.
	   */
	  public void setVariation(IVariation aVariation) {
	    variation = aVariation;
	  }

	  /**
	   * @return the next value of the variation.
	   */
	  public float variation() {
	    float answer = getVariation().nextValue();
	    return answer;
	  }
}
