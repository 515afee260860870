/*
 * Runs particle systems under ParticleSystemManager behaviors in a LiveScene window and judges
 * them by Census counts and system state, not by pixels. Each test adds the managers to the scene
 * beside their systems, because a manager drives systems only once it is live and scheduled.
 * ParticleSystemManager.setPlaying is one static switch over all managers, and LiveScene.close
 * also turns it off and on again.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;

import javax.media.j3d.BoundingSphere;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * ParticleSystemManager as the behavior that drives particle systems in a live scene.
 */
public class ManagerTest {

	private static PointParticleSystem system(ParticleSystemManager aManager, PointParticleSystemTest.Census aCensus) {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(1f, 1f), 30f, 5f);
		emitter.addMonitor(aCensus);
		// The system is driven by the manager passed in, so each test picks the shared manager or
		// one of its own; the census hears emitter callbacks.
		return new PointParticleSystem(emitter, new Color4f(1, 1, 1, 1), new Color4f(), aManager);
	}

	/**
	 * A manager of its own whose triggering bounds hold the viewer of a LiveScene.
	 */
	private static ParticleSystemManager triggered(int anEntryAction, int anExitAction) {
		// newInstance answers a manager distinct from getCurrent, as the first test asserts.
		ParticleSystemManager manager = ParticleSystemManager.newInstance();
		// A behavior runs only while its scheduling bounds meet the viewer; the 10000-unit sphere
		// covers every viewer position these tests use.
		manager.setSchedulingBounds(LiveScene.BOUNDS);
		// The sphere spans z from -5 to 15, so a LiveScene at distance 5 starts inside it and
		// moveViewTo(100) leaves it by 85.
		manager.setTriggeringBounds(new BoundingSphere(new Point3d(0, 0, 5), 10));
		manager.setTriggeringBoundsEntryAction(anEntryAction);
		manager.setTriggeringBoundsExitAction(anExitAction);
		return manager;
	}

	@Test
	public void sharedAndOwnManagersDriveTheirSystemsAndCanAllBePaused() throws Exception {
		ParticleSystemManager shared = ParticleSystemManager.getCurrent(), own = ParticleSystemManager.newInstance();
		assertTrue(shared == ParticleSystemManager.getCurrent() && own != shared);
		own.setSchedulingBounds(LiveScene.BOUNDS);
		shared.setSchedulingBounds(LiveScene.BOUNDS);
		PointParticleSystemTest.Census onShared = new PointParticleSystemTest.Census(), onOwn = new PointParticleSystemTest.Census();
		// Both managers go into the scene graph as nodes; left out, they would never become live
		// and neither system would emit.
		LiveScene scene = new LiveScene(5, system(shared, onShared), system(own, onOwn), shared, own);
		try {
			// More than 3 emissions on each census shows each manager drives its own system.
			assertTrue(LiveScene.waitFor(5, () -> onShared.emitted > 3 && onOwn.emitted > 3));
			// started on the shared manager's clock, now that it runs
			GameTimeAlpha alpha = new GameTimeAlpha(1, 100000);
			Thread.sleep(300);
			// About 300 ms after creation the value must be above 0 and below 0.02, so the alpha
			// counts from its own start on the game clock.
			float gameTime = alpha.value();
			assertTrue("the alpha follows the game clock", gameTime > 0 && gameTime < 0.02);

			// One static call pauses the shared and the own manager together.
			ParticleSystemManager.setPlaying(false);
			// The pause gives any frame already running time to finish before the counts are
			// snapshotted.
			Thread.sleep(300);
			int shown = onShared.emitted, owned = onOwn.emitted;
			float frozen = alpha.value();
			Thread.sleep(700);
			assertEquals(shown, onShared.emitted);
			assertEquals(owned, onOwn.emitted);
			assertEquals("game time stands still", frozen, alpha.value(), 0);
			ParticleSystemManager.setPlaying(true);
			// After resuming, both counters and the alpha must move past their frozen values.
			assertTrue(LiveScene.waitFor(5, () -> onShared.emitted > shown && onOwn.emitted > owned && alpha.value() > frozen));
		} finally {
			// Restores playing even when an assertion failed, so later tests are not left frozen.
			ParticleSystemManager.setPlaying(true);
			scene.close();
		}
	}

	@Test
	public void triggeringBoundsActOnEntryAndExit() throws Exception {
		// Neither 7 nor -1 is a listed action; the asserts show entry falls back to REWIND and
		// exit takes -1 as DIE.
		ParticleSystemManager manager = triggered(7, -1);
		assertEquals("unknown entry actions rewind", ParticleSystemManager.REWIND, manager.getTriggeringBoundsEntryAction());
		assertEquals(ParticleSystemManager.DIE, manager.getTriggeringBoundsExitAction());
		PointParticleSystemTest.Census census = new PointParticleSystemTest.Census();
		PointParticleSystem system = system(manager, census);
		// Paused before going live, so any emission afterwards can only come from the entry action
		// rewinding and playing.
		system.pause();
		LiveScene scene = new LiveScene(5, system, manager);
		try {
			Thread.sleep(1000);
			assertTrue("entering rewinds and plays", census.emitted > 3);
			assertFalse(system.isDead());
			scene.moveViewTo(100);
			Thread.sleep(700);
			assertTrue("leaving kills the system", system.isDead());
		} finally {
			scene.close();
		}
	}

	@Test
	public void entryAndExitCanPauseAndPlay() throws Exception {
		ParticleSystemManager manager = triggered(ParticleSystemManager.PAUSE, ParticleSystemManager.PLAY);
		PointParticleSystemTest.Census census = new PointParticleSystemTest.Census();
		PointParticleSystem system = system(manager, census);
		LiveScene scene = new LiveScene(5, system, manager);
		try {
			Thread.sleep(1000);
			// Snapshot taken after the entry action has paused the system; no emission in the next
			// 500 ms proves it.
			int emitted = census.emitted;
			Thread.sleep(500);
			assertEquals("paused inside", emitted, census.emitted);
			scene.moveViewTo(100);
			Thread.sleep(700);
			assertTrue("playing outside", census.emitted > emitted);
		} finally {
			scene.close();
		}
	}
}
