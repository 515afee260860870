package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;

import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * An <code>Influence</code> applying collisions between the particles
 * it tracks in a bounding volume hierarchy.
 */
public abstract class InterparticleCollisionInfluence extends ShapeCollisionInfluence
  implements IParticleLifeCycleListener {

  /**
   * Minimum error imposed by a bisection algorithm.
   */
  private static float BISECTION_ERROR = 0.005f;

  /**
   * Default age below which particles are not collided.
   */
  private static float DEFAULT_APPLY_DELAY = 0.2f;

  /**
   * Hierarchy of the tracked particles, used to find collisions.
   */
  private BoundingVolumeHierarchy bvh;

  /**
   * Age below which particles are not collided.
   */
  private float applyDelay = DEFAULT_APPLY_DELAY;

  /**
   * Reused list of the collisions found for a particle.
   */
  private LinkedList collisions;

  private Point3d origin;

  /**
   * Reused boxes for the intersection test.
   */
  private OrientedBoundingBox obbA;
  private OrientedBoundingBox obbB;

  /**
   * The cross products between the collision radii and the collision normal.
   *@see getParticleCollisionImpulse
   */
  private Vector3f radiusXnormalA;
  private Vector3f radiusXnormalB;

  /**
   * The relative velocity of the two colliding particles.
   */
  private Vector3f relativeVelocity;

  private Vector3d workingWorldVelocityA;
  private Vector3d workingWorldVelocityB;

  protected InterparticleCollisionInfluence() {
    // The hierarchy and the scratch objects are created once and shared by every call, so calls on
    // one instance must not overlap.
    bvh = new BoundingVolumeHierarchy();
    origin = new Point3d();

    obbA = new OrientedBoundingBox();
    obbB = new OrientedBoundingBox();

    radiusXnormalA = new Vector3f();
    radiusXnormalB = new Vector3f();

    relativeVelocity = new Vector3f();
  }

  /**
   * Removes the dying particle from the hierarchy.
   */
  public void aboutToDie(Particle aParticle, float dt) {
    // The hierarchy is kept current only through these callbacks, so the influence must receive
    // the particle lifecycle events.
    bvh.remove(aParticle);
  }

  /**
   * Adds the emitted particle to the hierarchy.
   */
  public void aboutToEmit(Particle aParticle, float dt) {
    bvh.add(aParticle);
  }

  /**
   * Updates the particle in the hierarchy.
   */
  public void aboutToUpdate(Particle aParticle, float dt) {
    bvh.update(aParticle);
  }

  /**
   * Apply delay introduced in this implementation.
   */
  public void apply(Particle aParticle, float dt) {
    // Checked before the compatibility, enabled and bounds tests; with the default 0.2, a particle
    // of age 0.15 is skipped.
    if (aParticle.getAge() < getApplyDelay()) {
      return;
    }
    super.apply(aParticle, dt);
  }

  /**
   * Collides the particle with every particle found colliding with it.
   * @overrides <code>Influence</code>
   */
  public void applyInfluence(Particle aParticle, float dt) {
    // Fills the shared list; the loop below empties it, so it starts empty on the next call.
    bvh.getCollisions(aParticle, getCollisions());
    if (getCollisions().size() == 0) {
      return;
    }

    // The size is taken first because removeFirst shrinks the list as the loop runs.
    int number = getCollisions().size();
    for (int i = 0; i < number; i++) {
      Particle particleB = (Particle) getCollisions().removeFirst();
      collide(aParticle, particleB, dt);
    }
  }

  /**
   * This collision represents a collision done on two particles.
   * @param particleA first particle
   * @param particleB second particle
   * @param dt the time difference
   */
  protected abstract void collide(Particle particleA, Particle particleB, float dt);

  /**
   * Lazily creates the reused list of collisions.
   */
  private LinkedList getCollisions() {
    if (collisions == null) {
      collisions = new LinkedList();
    }
    return collisions;
  }

  /**
   * Computes the collision impulse of two particles, taking rotation
   * into account.
   * <code><pre>
   * J = -(1 + CoefficientOfRestitution ) * relative velocity . normal /
   *     (1 / mass_A + 1 / mass_B + (radius_a x normal)^2 / inertia_a + (radius_b x normal)^2 / inertia_b)
   *</pre></code>
   */
  protected float getParticleCollisionImpulse(float aCoefficientOfRestitution,
    Particle aParticleA, Vector3f totalVelocityA, Vector3f collisionRadiusA,
    float aMassA, Particle aParticleB, Vector3f totalVelocityB, Vector3f collisionRadiusB,
    float aMassB, Vector3f aNormal) {
    // Velocity of A relative to B; when A approaches B against the normal the dot product is
    // negative and j comes out positive.
    relativeVelocity.sub(totalVelocityA, totalVelocityB);

    float j = 0;

    float Ia = getMomentOfInertia(aParticleA);
    float Ib = getMomentOfInertia(aParticleB);

    radiusXnormalA.cross(collisionRadiusA, aNormal);
    float radiusXnormalA2 = radiusXnormalA.dot(radiusXnormalA);

    radiusXnormalB.cross(collisionRadiusB, aNormal);
    float radiusXnormalB2 = radiusXnormalB.dot(radiusXnormalB);

    // Example: restitution 1, relative velocity dot normal -2, both masses 1, radii parallel to
    // the normal: j = -2 * -2 / 2 = 2. A zero mass or inertia makes its term infinite and j zero,
    // unless that inertia's cross product is also zero, which gives NaN.
    j = -(1 + aCoefficientOfRestitution) * relativeVelocity.dot(aNormal)
      / ((1 / aMassA) + (1 / aMassB)
      + (radiusXnormalA2 / Ia)
      + (radiusXnormalB2 / Ib));

    return j;
  }

  /**
   * Tests the oriented collision boxes of the two moving particles for
   * intersection and notifies both particles of a collision.
   */
  protected boolean intersect(Particle particleA, Vector3f worldVelocityA,
    Particle particleB, Vector3f worldVelocityB, float dt) {
    BoundingBox bbA = getCollisionBounds(particleA);
    obbA.set(particleA, bbA, getLocalToWorld(particleA));

    BoundingBox bbB = getCollisionBounds(particleB);
    obbB.set(particleB, bbB, getLocalToWorld(particleB));

    // Double copies are kept because the box test takes Vector3d; they are allocated once and
    // reused.
    if (workingWorldVelocityA == null) {
      workingWorldVelocityA = new Vector3d();
    }
    workingWorldVelocityA.set(worldVelocityA);

    if (workingWorldVelocityB == null) {
      workingWorldVelocityB = new Vector3d();
    }
    workingWorldVelocityB.set(worldVelocityB);

    boolean intersect = obbA.intersect(obbA,
      workingWorldVelocityA,
      obbB,
      workingWorldVelocityB,
      dt);

    if (intersect) {
      // Both particles are told of the collision, with no further details passed.
      notifyCollision(particleA, null, null);
      notifyCollision(particleB, null, null);
    }

    return intersect;
  }

  /**
   * Debugging the <code>InterparticleCollisionInfluence</code> will display
   * debugging representations of the bounding volume hierarchy.
   *@param aBoolean true if the debugging representation should be rendered.
   *@param aBranchGroup branch group that will hold the debugging geometry.
   */
  public void setDebugging(boolean aBoolean, BranchGroup aBranchGroup) {
    bvh.setDebugging(aBoolean, aBranchGroup);
  }

  public void setApplyDelay(float aDelay) {
    applyDelay = aDelay;
  }

  public float getApplyDelay() {
    return applyDelay;
  }
}
