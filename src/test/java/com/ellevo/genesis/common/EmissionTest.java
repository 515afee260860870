/*
 * Drives ParticleEmitter by hand and checks what it emits. run steps an emitter in updates of 0.05
 * seconds, and the Launches monitor records each particle's local start position and velocity on
 * top of the emitted, died and living counts that Census keeps. The tests cover rate and number
 * emission, respawning, delay and emitter life, manual emission, cloned emitters, a manual emit
 * racing an update, and the launch geometry of each generation shape.
 */
package com.ellevo.genesis.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.j3d.Gravity;
import com.ellevo.genesis.j3d.PointParticleSystemTest.Census;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Emission from each generation shape, by rate, by number and by hand; life, respawning, emitter
 * life and delay.
 */
public class EmissionTest {

	/**
	 * Keeps where each particle starts and how fast it sets out.
	 */
	static class Launches extends Census {
		final List<Point3f> positions = new ArrayList<Point3f>();
		final List<Vector3f> velocities = new ArrayList<Vector3f>();

		public void aboutToEmit(Particle aParticle, float aDeltaTime) {
			super.aboutToEmit(aParticle, aDeltaTime);
			float[] p = aParticle.getLocalPosition();
			// The array is copied into a new point, so a recorded position keeps its value after
			// the emitter moves the particle.
			positions.add(new Point3f(p[0], p[1], p[2]));
			velocities.add(new Vector3f(aParticle.getLocalVelocity()));
		}
	}

	private static Launches run(ParticleEmitter anEmitter, float aSeconds) {
		Launches launches = new Launches();
		anEmitter.addMonitor(launches);
		return run(anEmitter, launches, aSeconds);
	}

	private static Launches run(ParticleEmitter anEmitter, Launches aLaunches, float aSeconds) {
		// One second gives 20 updates; zero seconds gives none, which only attaches the monitor.
		for (int i = 0; i < Math.round(aSeconds / 0.05f); i++) {
			anEmitter.update(0.05f);
		}
		return aLaunches;
	}

	@Test
	public void rateEmitsAtPaceIntoAPoolSizedByRateAndLife() {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0f, 1f, 0f), 10f, 0f, 2f, 0f);
		// The pool is rate times life plus one: 10 * 2 + 1 = 21.
		assertEquals(21, emitter.getMaximumParticles());
		Launches launches = run(emitter, 1);
		assertEquals(10, launches.emitted);
		run(emitter, launches, 2);
		assertEquals(30, launches.emitted);
		// After 3 seconds the 10 particles from the first second have lived their 2 seconds and
		// died, to within one.
		assertEquals("each lives two seconds", 10, launches.died, 1);
		assertEquals(20, launches.living.size(), 1);
	}

	@Test
	public void numberKeepsTheCountUpUnlessDeadParticlesAreNotRespawned() {
		ParticleEmitter kept = new ParticleEmitter(new PointGenerationShape(0f, 1f, 0f), 15, 1f, 0f);
		// A single 0.05 second update already brings all 15 particles to life.
		Launches launches = run(kept, 0.05f);
		assertEquals(15, launches.living.size());
		run(kept, launches, 1.5f);
		assertTrue(launches.died >= 15);
		assertEquals(15, launches.living.size());

		ParticleEmitter once = new ParticleEmitter(new PointGenerationShape(0f, 1f, 0f), 5, 0.5f, 0f);
		// Without respawning, the 5 particles are emitted once and have all died of their 0.5
		// second life well before the 2 seconds are up.
		once.setRespawningDeadParticles(false);
		launches = run(once, 2);
		assertEquals(5, launches.emitted);
		assertEquals(0, launches.living.size());
	}

	@Test
	public void emissionWaitsForTheDelayAndStopsWithTheEmittersLife() {
		// emits for the emitter's life of 3 less the particle life of 1
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0f, 1f, 0f), 10f, 0f, 1f, 0f, 3f);
		emitter.setDelayTime(0.5f);
		Launches launches = run(emitter, 0.5f);
		assertEquals(0, launches.emitted);
		run(emitter, launches, 1);
		assertEquals(10, launches.emitted, 1);
		run(emitter, launches, 3);
		assertEquals(20, launches.emitted, 1);
		// After 4.5 seconds in all the emitter has died, and so has every particle it emitted.
		assertTrue(emitter.isDead());
		assertTrue(launches.living.isEmpty());
	}

	@Test
	public void manualEmissionPlacesParticlesWhereAsked() {
		ParticleEmitter emitter = new ParticleEmitter(new ManualGenerationShape(), 5, 10f, 0f);
		// In manual mode updates emit nothing; only emit calls do.
		emitter.setEmissionModeManual();
		Launches launches = run(emitter, 0.5f);
		assertEquals(0, launches.emitted);
		emitter.emit(new javax.vecmath.Point3d(1, 2, 3), new Vector3f(0, 5, 0));
		assertEquals(1, launches.emitted);
		assertEquals(new Point3f(1, 2, 3), launches.positions.get(0));
		assertEquals(new Vector3f(0, 5, 0), launches.velocities.get(0));
		run(emitter, launches, 0.2f);
		assertEquals(1, launches.emitted);

		// a rotation rate with no orientation turns the particle from none at all
		ParticleEmitter spinning = new ParticleEmitter(new ManualGenerationShape(), 1, 10f, 0f);
		spinning.setEmissionModeManual();
		Launches spun = run(spinning, 0);
		// A rotation rate of 1 radian per second about z for 0.5 seconds should give an angle of 2
		// * atan2(z, w) = 0.5.
		spinning.emit(new Point3d(), new Vector3f(), null, new Vector3f(0, 0, 1));
		run(spinning, spun, 0.5f);
		Quat4f orientation = spun.living.iterator().next().getOrientation();
		assertEquals("half a radian about z", 0.5, 2 * Math.atan2(orientation.z, orientation.w), 0.02);
	}

	@Test
	public void copiedEmittersHaveInfluencesAndAManualShapeOfTheirOwn() {
		ParticleEmitter template = new ParticleEmitter(new ManualGenerationShape(), 5, 10f, 0f);
		template.addInfluence(new Gravity());
		template.emit(new Point3d(), new Vector3f());
		// Adding an influence to the copy leaves the template with its single one, so each emitter
		// holds its own influence list.
		ParticleEmitter copy = (ParticleEmitter) template.clone();
		copy.addInfluence(new Gravity());
		assertEquals(1, template.getInfluences().size());
		assertEquals(2, copy.getInfluences().size());
		copy.setEmissionModeManual();
		Launches launches = run(copy, 0);
		copy.emit(new Point3d(1, 2, 3), new Vector3f());
		assertEquals(new Point3f(1, 2, 3), launches.positions.get(0));
		assertTrue("the copy emits particles of its own", launches.living.iterator().next().getEmitter() == copy);
	}

	@Test(timeout = 20000)
	public void aManualEmitIntoAnEmptyPoolWaitsForAnUpdateThatBuries() throws Exception {
		// A pool of one particle with a 0.1 second life: the first emit fills it, so a later
		// manual emit finds it empty.
		ParticleEmitter emitter = new ParticleEmitter(new ManualGenerationShape(), 1, 0.1f, 0f);
		emitter.setEmissionModeManual();
		emitter.emit(new Point3d(), new Vector3f());
		Thread emitting = new Thread(emitter::emit);
		emitting.setDaemon(true);
		// From inside the update's aboutToDie the monitor starts the emitting thread and spins
		// until it blocks or ends, so the manual emit meets the pool while the update is burying
		// its one particle.
		emitter.addMonitor(new Census() {
			public void aboutToDie(Particle aParticle, float aDeltaTime) {
				// while the update buries the one particle, a manual emit finds the pool empty
				if (emitting.getState() == Thread.State.NEW) {
					emitting.start();
					while (emitting.isAlive() && emitting.getState() != Thread.State.BLOCKED) {
						Thread.yield();
					}
				}
			}
		});
		// An update of 0.2 seconds outlives the 0.1 second life, so the particle dies and
		// aboutToDie runs.
		Thread updating = new Thread(() -> emitter.update(0.2f));
		updating.setDaemon(true);
		updating.start();
		updating.join(5000);
		emitting.join(5000);
		// If either thread were still waiting on the other after its join timeout, it would still
		// be alive here.
		assertFalse("neither waits on the other for good", updating.isAlive() || emitting.isAlive());
	}

	/**
	 * Emits from the shape for a moment; answers what set out.
	 */
	private static Launches launch(IGenerationShape aShape) {
		// A single 0.05 second update is enough to launch the particles to be checked.
		return run(new ParticleEmitter(aShape, 200, 10f, 0f), 0.05f);
	}

	private static final Vector3f UP = new Vector3f(0, 1, 0);

	@Test
	public void eachShapePlacesAndLaunchesParticlesItsOwnWay() {
		Launches point = launch(new PointGenerationShape(0.6f, 2f, 0f));
		for (int i = 0; i < point.emitted; i++) {
			assertEquals(new Point3f(), point.positions.get(i));
			assertEquals(2, point.velocities.get(i).length(), 1e-5);
			// The shape's spread of 0.6 allows at most 0.3 radians from straight up.
			assertTrue("within half the spread of up", point.velocities.get(i).angle(UP) <= 0.3f + 1e-5);
		}

		Launches disk = launch(new DiskGenerationShape(0.5f, 3f, 0f, 2f, 0f));
		for (int i = 0; i < disk.emitted; i++) {
			Point3f position = disk.positions.get(i);
			Vector3f velocity = disk.velocities.get(i);
			assertEquals(0, position.y, 0);
			assertEquals(3, Math.hypot(position.x, position.z), 1e-4);
			assertEquals(2, velocity.length(), 1e-5);
			assertTrue(velocity.angle(UP) <= 0.5f + 1e-5);
			// leaning in or out along its own radius
			assertEquals(0, velocity.x * position.z - velocity.z * position.x, 1e-4);
		}

		Launches centre = launch(new DiskGenerationShape(0.5f, 0f, 0f, 2f, 0f));
		for (int i = 0; i < centre.emitted; i++) {
			assertEquals("a disk of no radius launches from its centre", 2, centre.velocities.get(i).length(), 1e-5);
		}

		// A line of length 6 puts x within -3..3, and a spread of 0.4 keeps velocities within 0.2
		// radians of up, in the y-z plane.
		Launches line = launch(new LineGenerationShape(0.4f, 2f, 0f, 6f));
		float lowest = 0, highest = 0;
		for (int i = 0; i < line.emitted; i++) {
			Point3f position = line.positions.get(i);
			Vector3f velocity = line.velocities.get(i);
			assertTrue(Math.abs(position.x) <= 3 && position.y == 0 && position.z == 0);
			lowest = Math.min(lowest, position.x);
			highest = Math.max(highest, position.x);
			assertEquals(0, velocity.x, 0);
			assertEquals(2, velocity.length(), 1e-5);
			assertTrue(velocity.angle(UP) <= 0.2f + 1e-5);
		}
		assertTrue("spread along the line", lowest < -2 && highest > 2);

		Launches radial = launch(new RadialGenerationShape(4f, 0f, 2f, 0f));
		for (int i = 0; i < radial.emitted; i++) {
			Point3f position = radial.positions.get(i);
			Vector3f velocity = radial.velocities.get(i);
			assertEquals(4, Math.hypot(position.x, position.z), 1e-4);
			assertEquals(0, velocity.y, 0);
			// A speed of 2 outward from a circle of radius 4 makes the velocity half the position:
			// 2 / 4 = 0.5.
			assertEquals(position.x / 2, velocity.x, 1e-4);
			assertEquals(position.z / 2, velocity.z, 1e-4);
		}
	}
}
