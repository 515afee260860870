package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IAlpha;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Alpha;

/**
 * A Java3D <code>Alpha</code> that uses the "game engine" abstraction
 * from <code>ParticleSystemManager</code>.
 */
public class GameTimeAlpha extends Alpha implements IAlpha {

  /**
   * The central manager for all particle systems.
   */
  private ParticleSystemManager manager;

  /**
   * Constructor.
   * @param loopCount Current loop count.
   * @param increasingAlphaDuration The duration of a loop as an
   * increasing alpha.
   */
  public GameTimeAlpha(int loopCount, long increasingAlphaDuration) {
    super(loopCount, increasingAlphaDuration);
    // The start time comes from the manager's clock, not the system clock, so value() and
    // finished() measure against the same game time.
    setStartTime(getManager().currentTimeMillis());
  }

  /**
   * @return The central manager for all particle systems. Falls back to
   * the current manager if none was set.
   */
  public ParticleSystemManager getManager() {
    if (manager == null) {
      manager = ParticleSystemManager.getCurrent();
    }
    return manager;
  }

  /**
   * Reports whether all loops have elapsed in game time. An infinite
   * loop count ( -1 ) never finishes.
   */
  public boolean finished() {
    long currentTime;
    // While paused, time stays frozen at the pause time.
    if (isPaused()) {
      currentTime = getPauseTime();
    } else {
      currentTime = getManager().currentTimeMillis();
    }
    // Only the increasing phase counts: 3 loops of 1000 ms stop after 3000 ms. A loop count of -1
    // gives a negative product, which the next check excludes.
    long stopTime = getLoopCount() * getIncreasingAlphaDuration();

    if ((getLoopCount() != -1) &&
      ((float) (currentTime - getStartTime()) > stopTime)) {
      return true;
    }

    return false;
  }

  /**
   * @overrides <code>Alpha</code>.
   */
  public void pause() {
    long currentTime = getManager().currentTimeMillis();
    super.pause(currentTime);
  }

  /**
   * @overrides <code>Alpha</code>.
   */
  public void resume() {
    super.resume(getManager().currentTimeMillis());
  }

  /**
   * The GameTimeAlpha uses a "game engine" value rather than the
   * "instantaneous" value to allow for a consistent clock.
   * @param aManager The central manager for all particle systems.
   */
  public void setManager(ParticleSystemManager aManager) {
    manager = aManager;
  }

  /**
   * @overrides <code>Alpha<code/>.
   */
  public float value() {
    long currentTime;
    if (isPaused()) {
      currentTime = getPauseTime();
    } else {
      currentTime = getManager().currentTimeMillis();
    }
    return value(currentTime);
  }

  /**
   * @overrides <code>IAlpha</code>.
   */
  public float value(float aPercentage) {
    // The argument is ignored; the value depends only on game time.
    return value();
  }

  /**
   * @overrides <code>IAlpha</code>.
   */
  public float value(Particle aParticle) {
    return value();
  }
}
