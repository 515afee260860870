/*
 * Checks each force influence on point particles emitted one at a time at chosen places. under
 * builds a manually emitting PointParticleSystem, adds each influence, and attaches the system and
 * influences as scene nodes; emit fires one particle and finds it in the census by its start
 * position; frames steps the system in 0.01 s frames. Assertions compare world velocities,
 * positions, scale or light state with values worked out from the influences' constructor
 * arguments. A test needing a second, independent setup creates another ForcesTest and uses that
 * instance's fields.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.ManualGenerationShape;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Node;
import javax.media.j3d.PointLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Forces and per-particle influences acting on particles placed by hand.
 */
public class ForcesTest {

	private final ParticleSystemManager manager = ParticleSystemManager.newInstance();
	private final PointParticleSystemTest.Census census = new PointParticleSystemTest.Census();
	private PointParticleSystem system;

	/**
	 * A live point system that emits only by hand, under the influences, each placed in the
	 * scene at its own spot.
	 */
	private void under(IExternalInfluence... anInfluences) {
		// With ManualGenerationShape and the mode set to manual, particles appear only through
		// emit.
		ParticleEmitter emitter = new ParticleEmitter(new ManualGenerationShape(), 10, 100f, 0f);
		emitter.addMonitor(census);
		system = new PointParticleSystem(emitter, new Color4f(1, 1, 1, 1), new Color4f(), manager);
		system.setEmissionModeManual();
		// Slot 0 holds the system and the rest hold the influences; each influence must also be a
		// scene Node or the cast throws ClassCastException.
		Node[] nodes = new Node[anInfluences.length + 1];
		nodes[0] = system;
		for (int i = 0; i < anInfluences.length; i++) {
			nodes[i + 1] = (Node) anInfluences[i];
			system.addInfluence(anInfluences[i]);
		}
		LiveScene.attach(nodes);
	}

	private Particle emit(float x, float y, float z, float vx, float vy, float vz) {
		int before = census.emitted;
		system.emit(new Point3d(x, y, z), new Vector3f(vx, vy, vz));
		// Exactly one emission per call, or the lookup below could return the wrong particle.
		assertEquals(before + 1, census.emitted);
		// Particles are told apart by exact float equality of their local position, which holds
		// only before frames move them; each test emits at distinct points first.
		return census.living.stream().filter(p -> p.getLocalPosition()[0] == x && p.getLocalPosition()[1] == y
				&& p.getLocalPosition()[2] == z).findFirst().get();
	}

	private void frames(float aSeconds) {
		// The frame count is rounded from the duration, so 0.3 s gives exactly 30 frames with no
		// accumulator drift.
		for (int i = 0; i < Math.round(aSeconds / 0.01f); i++) {
			system.nextFrame(0.01f, manager);
		}
	}

	@Test
	public void gravityPullsDownToItsTerminalSpeedOrTowardsItself() {
		// A pull of 10 per second squared capped at 5: after 0.3 s the speed is 3, and a further
		// second leaves it at the cap of 5 rather than 13.
		Gravity slowFall = new Gravity(new Vector3f(0, -10, 0), 5f);
		under(slowFall);
		Particle falling = emit(0, 0, 0, 0, 0, 0);
		frames(0.3f);
		assertEquals(-3, falling.getWorldVelocity().y, 0.15);
		frames(1);
		assertEquals("terminal speed", -5, falling.getWorldVelocity().y, 0.15);

		// positional gravity pulls towards where it stands
		ForcesTest pulled = new ForcesTest();
		// Gravity(true) pulls towards its own position; the well is placed at (5, 0, 0), attached
		// separately and added after under() has attached the system.
		Gravity well = new Gravity(true);
		pulled.under();
		pulled.system.addInfluence(well);
		LiveScene.attach(LiveScene.placed(well, 5, 0, 0));
		Particle particle = pulled.emit(0, 2, 0, 0, 0, 0);
		Particle centred = pulled.emit(5, 0, 0, 0, 0, 0);
		pulled.frames(0.2f);
		Vector3f velocity = particle.getWorldVelocity();
		// From (0, 2, 0) the well lies along (5, -2), a y/x ratio of -0.4; the velocity must point
		// close to that and exceed 1 in x after 0.2 s.
		assertEquals("towards (5, 0, 0)", -0.3805, velocity.y / velocity.x, 0.05);
		assertTrue(velocity.x > 1);
		// A particle starting exactly at the well gains no velocity at all.
		assertEquals("no pull where it stands", new Vector3f(), centred.getWorldVelocity());
	}

	@Test
	public void windBlowsUpToItsSpeedAndSlowBrakesToAStop() {
		// Wind of 4 per second squared capped at 3: 0.5 s gives 2, and another second tops out at
		// 3.
		under(new Wind(new Vector3f(4, 0, 0), 3f));
		Particle blown = emit(0, 0, 0, 0, 0, 0);
		frames(0.5f);
		assertEquals(2, blown.getWorldVelocity().x, 0.1);
		frames(1);
		assertEquals(3, blown.getWorldVelocity().x, 0.1);

		// a wind added once particles exist blows them too
		ForcesTest late = new ForcesTest();
		late.under();
		Particle early = late.emit(0, 0, 0, 0, 0, 0);
		// The wind is attached and added after the particle exists, and must still bring it to 2
		// after 0.5 s.
		Wind wind = new Wind(new Vector3f(4, 0, 0), 3f);
		LiveScene.attach(wind);
		late.system.addInfluence(wind);
		late.frames(0.5f);
		assertEquals(2, early.getWorldVelocity().x, 0.1);

		ForcesTest braked = new ForcesTest();
		// Slow(2) brakes by 2 per second: 3 drops to 2 after 0.5 s and reaches 0 after 1.5 s more,
		// so the last 0.5 s must hold it at 0 rather than go negative.
		braked.under(new Slow(2f));
		Particle slowed = braked.emit(0, 0, 0, 0, 3, 0);
		braked.frames(0.5f);
		assertEquals(2, slowed.getWorldVelocity().y, 0.05);
		braked.frames(2);
		assertEquals("stops without turning back", 0, slowed.getWorldVelocity().y, 0.05);
	}

	@Test
	public void vortexTurnsParticlesAboutItsAxisAndHoldsThemInOrbit() {
		// A particle at radius 3 must be set moving at speed 3 on emission, one radian per second,
		// and so must one 2 above the plane; 1.5 s then sweeps 1.5 radians while the radius stays
		// 3.
		under(new Vortex(0f, 0.5f, 10f, 1f, 0f));
		Particle orbiting = emit(3, 0, 0, 0, 0, 0);
		Particle outside = emit(20, 0, 0, 0, 0, 0);
		Particle above = emit(3, 2, 0, 0, 0, 0);
		assertEquals("set turning on emission", 3, orbiting.getWorldVelocity().length(), 0.05);
		assertEquals("as fast off the vortex's plane", 3, above.getWorldVelocity().length(), 0.05);
		frames(1.5f);
		float[] position = orbiting.getWorldPosition();
		assertEquals("a turn of 1.5 radians", 1.5, Math.abs(Math.atan2(position[2], position[0])), 0.1);
		assertEquals("in orbit", 3, Math.hypot(position[0], position[2]), 0.2);
		// At radius 20 the particle is outside the vortex's reach and never moves.
		assertEquals(new Vector3f(), outside.getWorldVelocity());
	}

	@Test
	public void venturiDrawsInFromBehindAndPushesAwayAhead() {
		// Particles 5 below and 5 above must both gain +y velocity after 0.1 s, while one at (0.1,
		// 0, 0) gets none.
		under(new Venturi(100f, 0.5f));
		Particle behind = emit(0, -5, 0, 0, 0, 0), ahead = emit(0, 5, 0, 0, 0, 0), inside = emit(0.1f, 0, 0, 0, 0, 0);
		frames(0.1f);
		assertTrue(behind.getWorldVelocity().y > 0.3);
		assertTrue(ahead.getWorldVelocity().y > 0.3);
		assertEquals(new Vector3f(), inside.getWorldVelocity());

		// The factory, given the same 100 and 0.5, must build an equivalent Venturi: its pull on a
		// particle 5 behind matches the first system's within 1e-3.
		Venturi made = (Venturi) new VenturiFactory(null, 100f, 0f, 0.5f, 0f).createInfluence();
		ForcesTest other = new ForcesTest();
		other.under(made);
		Particle drawn = other.emit(0, -5, 0, 0, 0, 0);
		other.frames(0.1f);
		assertEquals(behind.getWorldVelocity().y, drawn.getWorldVelocity().y, 1e-3);
	}

	@Test
	public void influencesActOnlyWithinTheirBoundsAndWhileEnabled() {
		// The cap of 100 never binds here, so 0.1 s of 4 per second squared gives 0.4.
		Wind bounded = new Wind(new Vector3f(4, 0, 0), 100f);
		bounded.setInfluenceBounds(new BoundingBox(new Point3d(-1, -1, -1), new Point3d(1, 1, 1)));
		Wind disabled = new Wind(new Vector3f(0, 0, 4), 100f);
		disabled.setEnabled(false);
		under(bounded, disabled);
		// beyond, at y = 3, lies outside the ±1 box and must stay at rest.
		Particle within = emit(0, 0, 0, 0, 0, 0), beyond = emit(0, 3, 0, 0, 0, 0);
		frames(0.1f);
		assertEquals(0.4, within.getWorldVelocity().x, 0.02);
		assertEquals(new Vector3f(), beyond.getWorldVelocity());
		assertEquals(0, within.getWorldVelocity().z, 0);
		// Enabling the second wind takes effect from the next frames: 0.1 s later z reaches 0.4.
		disabled.setEnabled(true);
		frames(0.1f);
		assertEquals(0.4, within.getWorldVelocity().z, 0.02);
	}

	@Test
	public void scaleGrowsParticlesByTheirAge() {
		// Scale(1, 2) must read 1 at birth and 2 after 50 s, halfway through the emitter's 100 s
		// life.
		under(new Scale(1f, 2f));
		Particle growing = emit(0, 0, 0, 0, 0, 0);
		assertEquals(1, growing.getScale(), 1e-6);
		frames(50);
		assertEquals("halfway through its life", 2, growing.getScale(), 0.05);
	}

	@Test
	public void particlesCarryTheInfluencesOfAnInfluenceFactory() {
		// the carried vortices act on another emitter's particles
		ParticleEmitter stirred = new ParticleEmitter(new PointGenerationShape(0f, 0f, 0f), 1, 100f, 0f);
		// The factory gives each carrier particle its own Vortex acting on the stirred emitter's
		// particles; carriers live 1 s and are not respawned.
		VortexFactory vortices = new VortexFactory(stirred, 0f, 0.5f, 10f, 1f, 0f);
		ParticleEmitter carriers = new ParticleEmitter(new PointGenerationShape(0f, 0f, 0f), 2, 1f, 0f);
		carriers.setRespawningDeadParticles(false);
		J3DParticleSystem carrying = new J3DParticleSystem(carriers, vortices, manager);
		LiveScene.attach(carrying);
		// The first shape is the vortex carried by the first carrier, which must stay disabled
		// until a frame has run.
		Node carried = carrying.getShapes()[0];
		assertTrue(carried instanceof Vortex);
		assertFalse("waits for its carrier", ((Vortex) carried).isEnabled());
		BoundingBox bounds = (BoundingBox) ((Vortex) carried).getInfluenceBounds();
		Point3d upper = new Point3d();
		bounds.getUpper(upper);
		// The bounds must reach about 10 in x from the carrier at the origin; the tolerance
		// accepts an upper x from 8 to 12.
		assertEquals(10, upper.x, 2.0001);
		carrying.nextFrame(0.01f, manager);
		assertTrue("on with its carrier", ((Vortex) carried).isEnabled());
		// 150 more frames take the carrier to 1.51 s, past its 1 s life, so its vortex must be
		// switched off.
		for (int i = 0; i < 150; i++) {
			carrying.nextFrame(0.01f, manager);
		}
		assertFalse("off when it dies", ((Vortex) carried).isEnabled());
	}

	@Test
	public void emitShapeLightLightsEachShapeWhileItLives() {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0f, 1f, 0f), 1, 1f, 0f);
		emitter.setRespawningDeadParticles(false);
		J3DParticleSystem lit = new J3DParticleSystem(emitter, new FuzzBallFactory(0.2f, 0f, new Color3f(1, 1, 1), new Color3f()), manager);
		emitter.addMonitor(census);
		// The light follows ParticleAgeAlpha(0, 1, 0, 0), which rises over the whole life, so at
		// 0.5 s of a 1 s life the alpha is 0.5.
		lit.addInfluence(new EmitShapeLight(new ParticleAgeAlpha(0f, 1f, 0f, 0f), new Color3f(1, 0.5f, 0), 1f, 0f, 0.4f));
		LiveScene.attach(lit);
		for (int i = 0; i < 50; i++) {
			lit.nextFrame(0.01f, manager);
		}
		TransformGroup group = lit.getTransformGroup(census.living.iterator().next());
		PointLight light = null;
		// Scans the particle's TransformGroup children for the PointLight; if there are several,
		// the last is kept.
		for (int i = 0; i < group.numChildren(); i++) {
			if (group.getChild(i) instanceof PointLight) {
				light = (PointLight) group.getChild(i);
			}
		}
		assertTrue(light.getEnable());
		Point3f attenuation = new Point3f();
		light.getAttenuation(attenuation);
		assertEquals("fades with the alpha", 0.2f, attenuation.z, 0.02);
		// 60 more frames take the particle past its 1 s life, and its light must then be off.
		for (int i = 0; i < 60; i++) {
			lit.nextFrame(0.01f, manager);
		}
		assertFalse(light.getEnable());
	}
}
