package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Applies a gravitational pull on the object ( acceleration in -Y by default).
 */
public class Gravity extends Influence {

	  // terminal speeds
	  public final static float FEATHER = 0.4f;
	  public final static float SHEET_OF_PAPER = 0.5f;
	  public final static float SNOWFLAKE = 1.0f;
	  public final static float PARACHUTIST = 7.0f;
	  public final static float SKY_DIVER = 58.0f;
	  public final static float BULLET = 100;
	  public final static float LARGE_ROCK = 200;
	  public final static float CANNON_BALL = 250;

	  /**
	   * Magnitude used by every constructor that takes no acceleration vector.
	   */
	  private static float GRAVITY = 9.81f;

	  /**
	   * External acceleration vector. Does not take mass into account. Therefore, F=A.
	   */
	  private Vector3f acceleration;

	  /**
	   * If true, the pull is directed towards the influence's origin.
	   */
	  private boolean positional;
	  private Point3f location;

	  /**
	   * acceleration rate = norm( acceleration ) 
	   */
	  private float rate;

	  /**
	   * maximum speed for this particle
	   */
	  private float terminalSpeed;

	  /**
	   * Creates a constant acceleration of 9.81 m/s^2.
	   */
	  public Gravity() {
	    // The terminal speed defaults to CANNON_BALL (250) through the constructor chain.
	    this(new Vector3f(0, -GRAVITY, 0));
	  }

	  /**
	   * Creates a constant acceleration pushing objects to the
	   * ground. Specifies the terminal speed of the body.
	   * @param aTerminalSpeed the terminal speed of that particle in its current medium.
	   */
	  public Gravity(float aTerminalSpeed) {
	    this(new Vector3f(0, -GRAVITY, 0), aTerminalSpeed);
	  }

	  public Gravity(boolean isPositional) {
	    this(new Vector3f(0, -GRAVITY, 0), isPositional);
	  }

	  public Gravity(Vector3f anAcceleration) {
	    this(anAcceleration, false);
	  }

	  /**
	   * Built an acceleration with a terminal speed.
	   * @param anAcceleration the direction of the acceleration
	   * @param aTerminalSpeed the terminal speed for that acceleration type.
	   */
	  public Gravity(Vector3f anAcceleration, float aTerminalSpeed) {
	    this(anAcceleration, aTerminalSpeed, false);
	  }

	  public Gravity(Vector3f anAcceleration, boolean isPositional) {
	    this(anAcceleration, CANNON_BALL, isPositional);
	  }

	  /**
	   * @todo add capability for GRAVITATIONAL constants to scale
	   * automatically with game time ?
	   */
	  public Gravity(Vector3f anAcceleration, float aTerminalSpeed, boolean isPositional) {
	    // The vector is kept by reference; in positional mode applyInfluence overwrites it, which
	    // also changes the caller's vector.
	    acceleration = anAcceleration;
	    positional = isPositional;
	    location = new Point3f();
	    // The rate is fixed here; positional mode rescales the direction back to this length.
	    rate = anAcceleration.length();
	    terminalSpeed = aTerminalSpeed;
	  }

	  /**
	   * Applies the gravitational pull on the <code>Particle</code>.
	   * @param aParticle
	   */
	  public void applyInfluence(Particle aParticle, float dt) {
	    float speed = aParticle.getLocalVelocity().length();

	    // apply terminal speed as a no-op.
	    if (((rate * dt) + speed) >= terminalSpeed) {
	      return;
	    }

	    if (isPositional()) {
	      Point3f particleLocation = aParticle.getWorldPositionPoint3f();
	      // Reset on each call because transform() changes the point in place.
	      location.set(0, 0, 0);
	      Transform3D localToWorld = getLocalToWorld();
	      localToWorld.transform(location);
	      // Points from the particle towards the influence origin, then is rescaled to the
	      // original rate. A particle at the origin itself has no direction and feels no pull.
	      acceleration.sub(location, particleLocation);
	      if (acceleration.lengthSquared() > 0) {
	        acceleration.normalize();
	      }
	      acceleration.scale(rate);
	    }
	    aParticle.addWorldAcceleration(acceleration);
	  }

	  public void initializeParticle(Particle aParticle) {}

	  public boolean isCompatible(Particle aParticle) {
	    return true;
	  }

	  public boolean isPositional() {
	    return positional;
	  }
}
