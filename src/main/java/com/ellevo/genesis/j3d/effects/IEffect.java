package com.ellevo.genesis.j3d.effects;

/**
 * Contract for time-driven effects: playback control plus a total life span that bounds how long
 * the effect stays alive.
 */
public interface IEffect {
	
	//playback manipulation methods
	/**
	* plays this effect from the current point in time.
	*/
	public void play();
	
	/**
	* pauses the effect at the current point in time
	*/
	public void pause();
	
	/**
	* stops this effect, particles are removed, timer is set to 0.
	*/
	public void stop();
	
	/**
	 * re-winds the this effect, particles are removed and the timer is reinitialized
	 */	
	public void rewind();
	
	//IEffect set/get methods
	
	/**
	 * @return the total amount of time this effect should be alive.
	 */	
	public float getLifeSpan();
	
	/**
	 * set the total amount of time this effect should be alive.
	 * @param aLifeSpan
	 */
	public void setLifeSpan(float aLifeSpan);
}
