/*
 * Drives effects either by stepping their particle system by hand or by running a LiveScene for a
 * while. It judges play, pause, stop, rewind, child placement, triggering bounds and factory-made
 * effects through Census counters on emitters and through the world positions of counted
 * particles. The frames helper finds the effect's particle system with EffectsTest.particleSystem
 * and advances it in fixed 0.03 s steps on the effect's own manager.
 */
package com.ellevo.genesis.j3d.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.IShapeParticleLifeCycleListener;
import com.ellevo.genesis.j3d.J3DParticleSystem;
import com.ellevo.genesis.j3d.LiveScene;
import com.ellevo.genesis.j3d.ParticleSystemManager;
import com.ellevo.genesis.j3d.PointParticleSystemTest.Census;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Play, pause, stop and rewind, child effects, triggering bounds, and the effect factories.
 */
public class EffectPlaybackTest {

	/**
	 * Steps while the accumulated time is below aSeconds, so 0.5 s gives about 17 steps; if the
	 * root branch group holds no particle system, the lookup gives null and the first step fails.
	 */
	private static void frames(Effect anEffect, float aSeconds) {
		IParticleSystem system = EffectsTest.particleSystem(anEffect);
		for (float t = 0; t < aSeconds; t += 0.03f) {
			system.nextFrame(0.03f, anEffect.getManager());
		}
	}

	@Test
	public void pauseFreezesStopKillsAndRewindStartsAgain() {
		Steam steam = new Steam(Steam.KETTLE);
		Census census = new Census();
		steam.getEmitter().addMonitor(census);
		steam.build();
		LiveScene.attach(steam);
		frames(steam, 0.5f);
		assertEquals("a built effect waits for play", 0, census.emitted);

		steam.play();
		frames(steam, 0.5f);
		int emitted = census.emitted;
		assertTrue(emitted > 0);
		// One living particle is kept so its height can be compared across the pause; the delta of
		// 0 means pausing must leave positions exactly unchanged, not merely slow them.
		Particle particle = census.living.iterator().next();
		float height = particle.getWorldPosition()[1];

		steam.pause();
		frames(steam, 0.5f);
		assertEquals(emitted, census.emitted);
		assertEquals(height, particle.getWorldPosition()[1], 0);

		steam.play();
		frames(steam, 0.3f);
		assertTrue(census.emitted > emitted);

		steam.stop();
		// Read after stop, so the check covers only the next three seconds, about 100 steps, by
		// which time every steam particle must have died.
		emitted = census.emitted;
		frames(steam, 3);
		assertEquals("stopped, it emits no more", emitted, census.emitted);
		assertTrue("and its particles live out their lives", census.living.isEmpty());

		steam.rewind();
		steam.play();
		frames(steam, 0.5f);
		assertTrue("rewound, it emits again", census.emitted > emitted);
	}

	@Test
	public void childEffectsPlayWithTheirParentWhereTheyArePlaced() {
		Smoke parent = new Smoke(Smoke.CHIMNEY);
		Steam child = new Steam(Steam.KETTLE);
		child.build();
		// The child is built before it is added and the parent is built afterwards; the child's
		// particles must then lie within 0.5 of x = 10 in world space.
		parent.addEffect(child, new Vector3f(10, 0, 0));
		Census census = new Census();
		child.getEmitter().addMonitor(census);
		parent.build();
		LiveScene.attach(parent);
		parent.play();
		frames(child, 0.5f);
		assertTrue(census.emitted > 0);
		for (Particle particle : census.living) {
			assertEquals(10, particle.getWorldPosition()[0], 0.5);
		}
		// Only the child's own system is stepped below, yet pausing the parent must freeze the
		// child's count.
		parent.pause();
		int emitted = census.emitted;
		frames(child, 0.5f);
		assertEquals(emitted, census.emitted);
	}

	@Test
	public void triggeringBoundsAroundTheViewerStartTheEffect() throws Exception {
		Steam near = new Steam(Steam.KETTLE), far = new Steam(Steam.KETTLE);
		// The near sphere, radius 10 centred at z = 5, contains the origin, while the far one
		// spans z 490 to 510; no frames are stepped by hand in this test.
		near.setTriggeringBounds(new BoundingSphere(new Point3d(0, 0, 5), 10));
		far.setTriggeringBounds(new BoundingSphere(new Point3d(0, 0, 500), 10));
		Census nearCensus = new Census(), farCensus = new Census();
		near.getEmitter().addMonitor(nearCensus);
		far.getEmitter().addMonitor(farCensus);
		near.build();
		far.build();
		LiveScene scene = new LiveScene(5, near, far);
		try {
			Thread.sleep(2000);
		} finally {
			scene.close();
		}
		assertTrue("entering the bounds rewinds and plays", nearCensus.emitted > 5);
		assertEquals(0, farCensus.emitted);
	}

	@Test
	public void effectFactoriesMakeEffectsThatPlayWhereTheirParticlesAre() throws Exception {
		ParticleSystemManager manager = ParticleSystemManager.newInstance();
		manager.setSchedulingBounds(LiveScene.BOUNDS);
		ParticleSystemManager shared = ParticleSystemManager.getCurrent();
		shared.setSchedulingBounds(LiveScene.BOUNDS);
		List<Node> systems = new ArrayList<Node>();
		GroupOfEffects[] factories = { new GroupOfEffects(new SmokeFactory(new Smoke(Smoke.CHIMNEY))),
				new GroupOfEffects(new FlamesFactory(new Flames(Flames.CANDLE))),
				new GroupOfEffects(new SteamFactory(new Steam(Steam.KETTLE))),
				new GroupOfEffects(new DebrisFactory(new Debris(Debris.DUST))) };
		for (GroupOfEffects factory : factories) {
			ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0f, 0.2f), 1f, 0f, 20f, 0f);
			// The group, added as the system's monitor, sees each visual node the factory
			// supplies; each system runs on the new manager under a group moved 20 along x.
			J3DParticleSystem system = new J3DParticleSystem(emitter, factory.factory, manager);
			system.addMonitor(factory);
			Transform3D away = new Transform3D();
			away.setTranslation(new Vector3d(20, 0, 0));
			TransformGroup placed = new TransformGroup(away);
			placed.addChild(system);
			systems.add(placed);
		}
		systems.add(manager);
		systems.add(shared);
		LiveScene scene = new LiveScene(5, systems.toArray(new Node[0]));
		try {
			// Waits up to 8 for every group to hold more than one effect with some emission; the
			// outcome is asserted again below.
			LiveScene.waitFor(8, () -> Arrays.stream(factories).allMatch(f -> f.effects.size() > 1 && f.census.emitted > 0));
		} finally {
			scene.close();
		}
		for (GroupOfEffects factory : factories) {
			assertTrue(factory.effects.size() >= 2);
			for (Effect effect : factory.effects) {
				assertTrue(effect.getClass().getSimpleName() + " plays", effect.getEmitter().isPlaying());
			}
			assertTrue(factory.factory.getClass().getSimpleName(), factory.census.emitted > 0);
			Particle carrier = factory.carriers.get(0);
			// Only the first effect's emitter carries the census, so carried is the youngest
			// living particle of that first effect and carrier is the particle that carried it.
			Particle carried = factory.census.living.stream().min(Comparator.comparing(Particle::getAge)).get();
			// For example, at age 0.5 with speed 1 and variance 0.4, the youngest particle must
			// lie within 2 + 0.5 × 1.4 = 2.7 of the carrier.
			Effect played = factory.effects.get(0);
			assertEquals(20, carrier.getWorldPositionPoint3d().x, 1e-3);
			// its youngest particle has flown no further from the carrier than its age allows
			assertTrue("the effect plays where its particle is",
					carrier.getWorldPositionPoint3d().distance(carried.getWorldPositionPoint3d())
							< 2 + carried.getAge() * (played.getParticleSpeed() + played.getParticleSpeedVariance()));
		}
	}

	/**
	 * Keeps the effects that a factory's particles carry, as they are emitted.
	 */
	static class GroupOfEffects implements IShapeParticleLifeCycleListener {
		final com.ellevo.genesis.j3d.IFactory factory;
		/**
		 * Every effect emitted by the factory, in the order of aboutToEmit calls.
		 */
		final List<Effect> effects = new ArrayList<Effect>();
		/**
		 * Holds only the particle that carried the first effect.
		 */
		final List<Particle> carriers = new ArrayList<Particle>();
		final Census census = new Census();

		GroupOfEffects(com.ellevo.genesis.j3d.IFactory aFactory) {
			factory = aFactory;
		}

		public void aboutToDie(Node aVisualNode, Particle aParticle, float dt) {
		}

		/**
		 * Casts the visual node to Effect, so a factory whose nodes are not effects fails here;
		 * the census and carrier are taken on the first call only, while every effect is appended.
		 */
		public void aboutToEmit(Node aVisualNode, Particle aParticle, float dt) {
			Effect effect = (Effect) aVisualNode;
			if (effects.isEmpty()) {
				effect.getEmitter().addMonitor(census);
				carriers.add(aParticle);
			}
			effects.add(effect);
		}

		public void aboutToUpdate(Node aVisualNode, Particle aParticle, float dt) {
		}
	}
}
