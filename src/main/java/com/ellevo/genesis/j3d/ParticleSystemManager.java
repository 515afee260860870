/*
 * Drives registered particle systems from the Java 3D behavior scheduler. Systems join a listener
 * list through register. On each wakeup, processStimulus re-arms its condition, turns elapsed
 * frames into a clamped time step and hands it to every system's nextFrame. View-platform entry
 * into or exit from the optional triggering bounds maps to a play, rewind, pause or die action. A
 * static play flag shared by all managers gates this work, and getCurrent hands out one shared
 * instance while newInstance builds independent managers with their own list and clock.
 */
package com.ellevo.genesis.j3d;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.media.j3d.Behavior;
import javax.media.j3d.Bounds;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.media.j3d.WakeupOnViewPlatformEntry;
import javax.media.j3d.WakeupOnViewPlatformExit;
import javax.media.j3d.WakeupOr;

/** 
 * Player for particle systems
 */
public class ParticleSystemManager extends Behavior {
	private static ParticleSystemManager current;

	private static boolean debugging;

	/**
	 * Default frame cap in seconds; the constructor turns 0.033 into 33 ms, the largest step any
	 * single frame may advance the systems.
	 */
	private static float DEFAULT_CYCLE_TIME = 0.033f;

	/**
	 * Action codes accepted by the triggering bounds setters and dispatched in
	 * notifyTriggerBoundaryListeners.
	 */
	public static final int DIE = 3;

	/**
	 * Static, so setPlaying pauses or resumes every manager at once, not just one instance.
	 */
	private static boolean isPlaying = true;

	public static final int PAUSE = 2;

	public static final int PLAY = 0;

	public static final int REWIND = 1;
	
	/** @return the shared ParticleSystemManager */
	public static final ParticleSystemManager getCurrent() {
		return getCurrent(DEFAULT_CYCLE_TIME);
	}

	/** Returns the shared manager, creating it on first use. */
	public static final ParticleSystemManager getCurrent(float cycleTime) {
		// Only the first call creates the manager, so a cycleTime passed on any later call is
		// ignored.
		if (current == null) {
			current = new ParticleSystemManager(cycleTime);
		}
		return current;
	}

	/**
	 * Method isDebugging.
	 * 
	 * @return boolean
	 */
	public static boolean isDebugging() {
		return debugging;
	}

	/** @return boolean */
	public static boolean isPlaying() {
		return isPlaying;
	}

	/** @return a new, unshared manager */
	public static final ParticleSystemManager newInstance() {
		return newInstance(DEFAULT_CYCLE_TIME);
	}

	/** Creates a new, unshared manager. */
	public static final ParticleSystemManager newInstance(float cycleTime) {
		return new ParticleSystemManager(cycleTime);
	}

	/**
	 * Method setDebugging.
	 * @param debugging The debugging to set
	 */
	public static void setDebugging(boolean debugging) {
		ParticleSystemManager.debugging = debugging;
	}

	/**
	 * Method setPlaying.
	 * 
	 * @param aIsPlaying
	 *                  
	 */
	public static void setPlaying(boolean aIsPlaying) {
		isPlaying = aIsPlaying;
	}

	private long frameCycleTimeMilliseconds = 0;

	private int frames = 0;

	private long lastTime = 0;

	private ArrayList listeners;

	/**
	 * Simulated clock advanced by the clamped step rather than by real time, so after a stall it
	 * falls behind the wall clock; zero means it has not been seeded yet.
	 */
	private long psuedoCurrentTime;

	private long startTime;

	private Bounds triggeringBounds;

	private int triggeringBoundsEntryAction;

	private int triggeringBoundsExitAction;

	private WakeupCondition wakeupCondition = null;
	
	private BufferedImage watermark;
	
	private WatermarkCanvas watermarkCanvas;
	
	private ParticleSystemManager(float frameCycleTime) {
		setTriggeringBoundsEntryAction(REWIND);
		setTriggeringBoundsExitAction(DIE);
		
		// Display the licensing intro
		License.displayAttribution();
		
		if (isDebugging()) {
			System.out.println("** New particle system manager created **");
		}
		// The cast truncates any fraction of a millisecond.
		frameCycleTimeMilliseconds = (long) (frameCycleTime * 1000);
	}
	
	/** 
	 * Creates a new square white image whose alpha is taken from the low
	 * (blue) byte of each source pixel
	 */
	private BufferedImage convertImage(BufferedImage image) {
		// Both dimensions come from the height, so the source must be at least as wide as it is
		// tall or getRGB reads out of range.
		int anImageSize = image.getHeight();
		BufferedImage bi = new BufferedImage(anImageSize, anImageSize, BufferedImage.TYPE_INT_ARGB);
		
		int alpha;
		int red;
		int green;
		int blue;
		for (int column=0; column<anImageSize; column ++) {
			for (int row=0; row<anImageSize; row++) {
				int color = image.getRGB(column, row);
				// Example: a source pixel whose low byte is 0x80 becomes 0x80FFFFFF, white at
				// about half opacity.
				alpha = color & 0x000000FF;
				red = 0x000000FF;
				green = 0x000000FF;
				blue = 0x000000FF;
				color = (alpha << 24) + (red << 16) + (green << 8) + blue;
				bi.setRGB(column, row, color);
			}
		}
		
		return bi;
	}

	/**
	 * Method currentTimeMillis.
	 * 
	 * @return long
	 */
	protected long currentTimeMillis() {
		return getPsuedoCurrentTime();
	}

	/**
	 * Method getListeners.
	 * 
	 * @return ArrayList
	 */
	private ArrayList getListeners() {
		if (listeners == null) {
			listeners = new ArrayList();
		}
		return listeners;
	}

	/**
	 * Method getMyWakeupCondition.
	 * @return WakeupCondition
	 */
	private WakeupCondition getMyWakeupCondition() {
		// Built once and cached, so triggering bounds must be set before the first wakeup or they
		// never take part.
		if (wakeupCondition == null) {
			if (getTriggeringBounds() == null) {
				// Zero elapsed frames wakes the behavior on every frame.
				wakeupCondition = new WakeupOnElapsedFrames(0);
			} else {
				WakeupCriterion[] wuc = new WakeupCriterion[3];
				wuc[0] = new WakeupOnElapsedFrames(0);
				wuc[1] = new WakeupOnViewPlatformExit(getTriggeringBounds());
				wuc[2] = new WakeupOnViewPlatformEntry(getTriggeringBounds());
				wakeupCondition = new WakeupOr(wuc);
			}
		}
		return wakeupCondition;
	}

	/**
	 * Method getPsuedoCurrentTime.
	 * 
	 * @return long
	 */
	private long getPsuedoCurrentTime() {
		if (psuedoCurrentTime == 0) {
			psuedoCurrentTime = System.currentTimeMillis();
		}
		return psuedoCurrentTime;
	}

	/**
	 * Method getTriggeringBounds.
	 * 
	 * @return Bounds
	 */
	public Bounds getTriggeringBounds() {
		return triggeringBounds;
	}

	/**
	 * Method getTriggeringBoundsEntryAction.
	 * 
	 * @return int
	 */
	public int getTriggeringBoundsEntryAction() {
		return triggeringBoundsEntryAction;
	}

	/**
	 * Method getTriggeringBoundsExitAction.
	 * 
	 * @return int
	 */
	public int getTriggeringBoundsExitAction() {
		return triggeringBoundsExitAction;
	}
	
	/**
	 * @return BufferedImage
	 */
	private BufferedImage getWatermark() {
		if (watermark == null) {	
			BufferedImage bi = loadImage();
			convertImage(bi);
			watermark = bi;
		}
		return watermark;
	}

	/**
	 * Watermark drawing; currently does nothing.
	 */
	private void drawWatermark() {
	}

	/**
	 * Method initialise.
	 * @see javax.media.j3d.Behavior#initialize()
	 */
	public void initialize() {
		wakeupOn(getMyWakeupCondition());
		lastTime = System.currentTimeMillis();
		startTime = lastTime;
		// Seeds the simulated clock and the last-frame mark together, so the first step measures
		// only time since initialization.
		setPsuedoCurrentTime(startTime);
	}
	
	/**
	 * Loads the watermark image from the class resources
	 * @return BufferedImage
	 */
	private BufferedImage loadImage() {
		URL url = this.getClass().getResource("watermark.jpg");
		if (url == null) {
			System.out.println("Critical Error: Unable to find resource: watermark.jpg");
			// A missing or unreadable resource ends the whole JVM with status -1.
			System.exit(-1);
		}
		BufferedImage bi = null;
		try {
			bi = ImageIO.read(url);
		} catch (IOException e) {
			System.out.println("Critical Error: Unable to read image: watermark.jpg");
			e.printStackTrace();
			System.exit(-1);
		}
		return bi;
	}
	
	/**
	 * Advances every registered particle system by one frame.
	 */
	private synchronized void notifyListeners(float dt) {
		// Synchronized with register and unregister so the list cannot change while it is walked;
		// the step reaches each system in seconds.
		ArrayList aList = getListeners();
		int size = aList.size();
		for (int i = 0; i < size; i++) {
			IParticleSystem ps = (IParticleSystem) aList.get(i);
			ps.nextFrame(dt, this);
		}
	}

	/**
	 * Applies a trigger boundary action to every registered particle system.
	 */
	private synchronized void notifyTriggerBoundaryListeners(int anAction) {
		ArrayList aList = getListeners();
		int size = aList.size();
		for (int i = 0; i < size; i++) {
			IParticleSystem ps = (IParticleSystem) aList.get(i);
			switch (anAction) {
			case ParticleSystemManager.PLAY:
				ps.play();
				break;
			case ParticleSystemManager.REWIND:
				// Rewind alone would leave a paused system stopped, so play follows it.
				ps.rewind();
				ps.play();
				break;
			case ParticleSystemManager.PAUSE:
				ps.pause();
				break;
			case ParticleSystemManager.DIE:
				ps.die();
				break;
			}
		}
	}

	/**
	 * Method processStimulus.
	 * 
	 * @see javax.media.j3d.Behavior#processStimulus(Enumeration)
	 */
	public void processStimulus(Enumeration criteria) {
		// Re-armed first because a Java 3D behavior stays asleep unless wakeupOn is called on
		// every stimulus, including when the static play flag returns early below.
		wakeupOn(getMyWakeupCondition());
		
		// Watermark for personal licences
		if (License.isPersonal()) {
			drawWatermark();
		}

		if (!isPlaying()) {
			return;
		}

		while (criteria.hasMoreElements()) {

			WakeupCondition wuc = (WakeupCondition) criteria.nextElement();

			if (wuc instanceof WakeupOnElapsedFrames) {
				frames++;

				long realCurrentTime = System.currentTimeMillis();

				long difference = realCurrentTime - lastTime;

				long dt;

				// Clamps the step: with the 33 ms default, a 50 ms gap advances the systems by 33
				// ms, while a 12 ms gap advances them by 12.
				if (difference <= frameCycleTimeMilliseconds) {
					dt = difference;
				} else {
					dt = frameCycleTimeMilliseconds;
				}

				// lastTime takes real time even when the step was clamped, so the excess is
				// dropped rather than carried into the next frame.
				lastTime = realCurrentTime;

				setPsuedoCurrentTime(getPsuedoCurrentTime() + dt);

				// Two wakeups within the same millisecond give a zero step and no update.
				if (dt > 0) {
					notifyListeners(dt / 1000f);
				}
			} else if (wuc instanceof WakeupOnViewPlatformEntry) {
				notifyTriggerBoundaryListeners(getTriggeringBoundsEntryAction());
			} else if (wuc instanceof WakeupOnViewPlatformExit) {
				notifyTriggerBoundaryListeners(getTriggeringBoundsExitAction());
			}
		}

	}

	/**
	 * Method register.
	 * 
	 * @param aParticleSystem
	 */
	public synchronized void register(IParticleSystem aParticleSystem) {
		// Duplicates are allowed, and a system added twice gets two nextFrame calls per frame.
		getListeners().add(aParticleSystem);
	}

	/**
	 * Method setPsuedoCurrentTime.
	 * 
	 * @param aTime
	 */
	private void setPsuedoCurrentTime(long aTime) {
		psuedoCurrentTime = aTime;
	}

	/**
	 * Method setTriggeringBounds.
	 * 
	 * @param aBounds
	 */
	public void setTriggeringBounds(Bounds aBounds) {
		triggeringBounds = aBounds;
	}

	/**
	 * Method setTriggeringBoundsEntryAction.
	 * 
	 * @param anInt
	 */
	public void setTriggeringBoundsEntryAction(int anInt) {
		// Unknown codes fall back to REWIND, the constructor default, so
		// notifyTriggerBoundaryListeners never sees a value outside its switch.
		if ((anInt == PLAY) || (anInt == REWIND) || (anInt == PAUSE)
				|| (anInt == DIE)) {
			triggeringBoundsEntryAction = anInt;
		} else {
			triggeringBoundsEntryAction = REWIND;
		}

	}

	/**
	 * Method setTriggeringBoundsExitAction.
	 * 
	 * @param anInt
	 */
	public void setTriggeringBoundsExitAction(int anInt) {
		// Unknown codes fall back to DIE, the default set in the constructor.
		if ((anInt == PLAY) || (anInt == REWIND) || (anInt == PAUSE)
				|| (anInt == DIE)) {
			triggeringBoundsExitAction = anInt;
		} else {
			triggeringBoundsExitAction = DIE;
		}

	}

	/**
	 * Method unregister.
	 * 
	 * @param aParticleSystem
	 */
	public synchronized void unregister(IParticleSystem aParticleSystem) {
		// ArrayList removes only the first matching entry, so a system registered twice stays in
		// the list once.
		getListeners().remove(aParticleSystem);
	}
}
