/*
 * Tests PointParticleSystem live, by counting drawn pixels, and off-screen, by stepping nextFrame
 * by hand and reading the geometry's arrays. Census is the counting monitor that other tests in
 * the package reuse and subclass.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;

import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Color4f;

import org.junit.Test;

public class PointParticleSystemTest {

	/**
	 * Counts emissions and deaths, and keeps the particles alive now.
	 */
	public static class Census implements IParticleLifeCycleListener {
		/**
		 * Counters only go up; living holds the particles emitted and not yet dead.
		 */
		public int emitted, died, updated;
		public final Set<Particle> living = new HashSet<Particle>();

		public void aboutToDie(Particle aParticle, float aDeltaTime) {
			died++;
			// living is a set, so a particle object emitted again later is held once.
			living.remove(aParticle);
		}

		public void aboutToEmit(Particle aParticle, float aDeltaTime) {
			emitted++;
			living.add(aParticle);
		}

		public void aboutToUpdate(Particle aParticle, float aDeltaTime) {
			// Counts every update callback, so it exceeds emitted once particles live past one
			// frame.
			updated++;
		}
	}

	@Test
	public void pointsAreEmittedMovedRetiredAndDrawnInALiveScene() throws Exception {
		ParticleSystemManager manager = ParticleSystemManager.newInstance();
		manager.setSchedulingBounds(LiveScene.BOUNDS);
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(90f, 1f), 100f, 0.5f);
		Census census = new Census();
		emitter.addMonitor(census);
		PointParticleSystem system = new PointParticleSystem(emitter, new Color4f(1, 1, 0, 1), new Color4f(), manager);
		LiveScene scene = new LiveScene(3, system, manager);
		try {
			// This wait is not asserted; the counts are checked after the scene closes, so the
			// scene closes whatever they are.
			LiveScene.waitFor(8, () -> census.emitted > 50 && census.died > 20);
			assertTrue("points are drawn", LiveScene.waitFor(4, () -> scene.countDrawnPixels() > 30));
		} finally {
			scene.close();
		}
		assertTrue(census.emitted > 50);
		assertTrue("particles retire after their life", census.died > 20);
		assertTrue(census.updated > census.emitted);
	}

	@Test
	public void geometryReadsPositionsAndColoursByReferenceAndHidesTheUnemitted() {
		ParticleSystemManager manager = ParticleSystemManager.newInstance();
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(30f, 2f), 20f, 10f);
		Census census = new Census();
		emitter.addMonitor(census);
		PointParticleSystem system = new PointParticleSystem(emitter, new Color4f(0, 1, 0, 1), new Color4f(), manager);
		GeometryArray points = (GeometryArray)system.getGeometry();
		// assertSame means one array object: the geometry draws straight from the emitter's
		// positions with no copy per frame.
		assertSame(emitter.getPositions(), points.getCoordRefFloat());
		assertSame(system.getColors(), points.getColorRefFloat());
		// One vertex per possible particle; unused slots stay hidden rather than removed.
		assertEquals(system.getMaximumParticles(), points.getVertexCount());
		for (float component : system.getColors()) {
			assertEquals("nothing shows before emission", 0, component, 0);
		}
		for (int i = 0; i < 20; i++) {
			// Twenty steps of 0.05 s run one second of simulated time with no live scene.
			system.nextFrame(0.05f, manager);
		}
		assertTrue(census.living.size() > 5);
		float[] positions = points.getCoordRefFloat();
		float[] colors = points.getColorRefFloat();
		int hidden = 0;
		for (Particle particle : census.living) {
			// Each slot holds 4 colour floats (RGBA) and 3 position floats, hence the strides 4
			// and 3.
			int i = particle.getIndice();
			// Green and alpha of a living particle equal the emitted colour (0, 1, 0, 1).
			assertEquals(1, colors[4 * i + 1], 0);
			assertEquals(1, colors[4 * i + 3], 0);
			float[] local = particle.getLocalPosition();
			assertEquals(local[1], positions[3 * i + 1], 0);
		}
		for (int i = 0; i < system.getMaximumParticles(); i++) {
			// An alpha of 0 is how an unemitted or dead slot is hidden.
			if (colors[4 * i + 3] == 0) {
				hidden++;
			}
		}
		// Every slot not held by a living particle is hidden, so the counts add up to the maximum.
		assertEquals(system.getMaximumParticles() - census.living.size(), hidden);
	}
}
