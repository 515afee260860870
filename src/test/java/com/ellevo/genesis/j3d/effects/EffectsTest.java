/*
 * Runs each effect kind in each of its modes over a Mountain ground and checks what its particles
 * do in world space. Run creates the effect from the same arguments ShowEffect takes, adds a
 * Census, builds the effect, makes it live with its ground, finds its particle system and plays
 * it. Tests then step frames and read heights, scales, counters and the Mountain's effects
 * texture. particleSystem also serves EffectPlaybackTest.
 */
package com.ellevo.genesis.j3d.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.LiveScene;
import com.ellevo.genesis.j3d.PointParticleSystem;
import com.ellevo.genesis.j3d.PointParticleSystemTest.Census;
import com.ellevo.noise.Mountain;

import java.awt.image.BufferedImage;
import java.util.Enumeration;

import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.TransformGroup;

import org.junit.Test;

/**
 * Each effect, built over a Mountain where it takes one, run through its own particle system and
 * manager.
 */
public class EffectsTest {

	/**
	 * An effect made live and played, with what its particles do.
	 */
	static class Run {
		final Effect effect;
		final Census census = new Census();
		final Mountain mountain = new Mountain(1000, 50);
		/**
		 * Null when the effect's root branch group holds no IParticleSystem.
		 */
		IParticleSystem system;

		/**
		 * The census goes on before build and play, and the system is looked up only after the
		 * effect and its ground are attached.
		 */
		Run(String... anArguments) throws Exception {
			effect = ShowEffect.createEffect(anArguments);
			TransformGroup ground = ShowEffect.createGround(effect, mountain);
			effect.getEmitter().addMonitor(census);
			effect.build();
			LiveScene.attach(effect, ground);
			system = particleSystem(effect);
			effect.play();
		}

		/**
		 * Steps the effect's particle system on its manager.
		 */
		Run frames(float aSeconds) {
			// Returns this, so a run can be created and stepped in one expression.
			for (float t = 0; t < aSeconds; t += 0.03f) {
				system.nextFrame(0.03f, effect.getManager());
			}
			return this;
		}

		/**
		 * Like lowest and meanDistanceFromAxis, this throws NoSuchElementException when no
		 * particle is living.
		 */
		double meanHeight() {
			return census.living.stream().mapToDouble(p -> p.getWorldPosition()[1]).average().getAsDouble();
		}

		double lowest() {
			return census.living.stream().mapToDouble(p -> p.getWorldPosition()[1]).min().getAsDouble();
		}

		/**
		 * Distance from the vertical y axis through the origin: a particle at x = 3, z = 4 counts
		 * as 5.
		 */
		double meanDistanceFromAxis() {
			return census.living.stream().mapToDouble(p -> Math.hypot(p.getWorldPosition()[0], p.getWorldPosition()[2]))
					.average().getAsDouble();
		}

		/**
		 * Whether no living particle is below the terrain.
		 */
		boolean aboveTerrain() {
			// Allows 0.2 below the surface: over terrain of height 2, a particle at 1.85 passes
			// and one at 1.75 fails.
			return census.living.stream().allMatch(p -> p.getWorldPosition()[1] > mountain.getHeight(p.getWorldPositionPoint3d()) - 0.2);
		}

		int paintedTexels() {
			BufferedImage effects = ((ImageComponent2D) mountain.getSpecialEffectsTexture().getImage(0)).getImage();
			int painted = 0;
			for (int x = 0; x < effects.getWidth(); x++) {
				for (int y = 0; y < effects.getHeight(); y++) {
					// The shift keeps the alpha byte of the ARGB value, so 0x01000000 counts and
					// 0x00FFFFFF does not; every texel of the image is scanned.
					painted += (effects.getRGB(x, y) >>> 24) > 0 ? 1 : 0;
				}
			}
			return painted;
		}
	}

	/**
	 * Returns the first child of the root branch group that is an IParticleSystem, or null.
	 */
	static IParticleSystem particleSystem(Effect anEffect) {
		Enumeration children = anEffect.getRootBranchGroup().getAllChildren();
		while (children.hasMoreElements()) {
			Object child = children.nextElement();
			if (child instanceof IParticleSystem) {
				return (IParticleSystem) child;
			}
		}
		return null;
	}

	@Test
	public void smokeRisesAndSpreadsInEveryMode() throws Exception {
		for (String mode : new String[] { "CHIMNEY", "ROCKET", "CIGARETTE" }) {
			Run run = new Run("Smoke", mode).frames(1);
			double early = run.meanHeight();
			run.frames(4);
			// The mean height after one second must be positive and must grow over the next four
			// seconds.
			assertTrue(mode + " rises", run.meanHeight() > early && early > 0);
			assertTrue(run.lowest() >= 0);
			double smallest = run.census.living.stream().mapToDouble(Particle::getScale).min().getAsDouble();
			double largest = run.census.living.stream().mapToDouble(Particle::getScale).max().getAsDouble();
			// Compares the largest and smallest scale among the particles living at the same
			// moment.
			assertTrue(mode + " puffs spread as they age", largest > 1.5 * smallest);
		}
	}

	@Test
	public void flamesRiseFromTheirBaseAndExplosionsBurstOnce() throws Exception {
		for (String mode : new String[] { "CANDLE", "JET", "FIREPLACE", "INFERNO", "COMET", "SPACE_SHIP" }) {
			Run run = new Run("Flames", mode).frames(3);
			assertTrue(mode + " emits", run.census.emitted > 5);
			assertTrue(mode + " rises", run.meanHeight() > 0.05);
			assertTrue(mode + " stays above its base", run.lowest() > -0.01);
		}
		Run explosion = new Run("Flames", "EXPLOSION").frames(0.3f);
		// The spread after 0.3 s adds the mean horizontal distance from the axis to the absolute
		// mean height.
		double spread = explosion.meanDistanceFromAxis() + Math.abs(explosion.meanHeight());
		explosion.frames(3);
		// After 3.3 s in all, exactly four particles were emitted and all four have died.
		assertEquals("a one-shot burst", 4, explosion.census.emitted);
		assertEquals(4, explosion.census.died);
		assertTrue(spread > 0.1);
	}

	@Test
	public void rainFallsOntoTheTerrainAndMarksIt() throws Exception {
		for (String mode : new String[] { "DOWN_POUR", "DRIZZLE" }) {
			Run run = new Run("Rain", mode).frames(3);
			assertTrue(run.meanHeight() < -1);
			assertTrue(mode + " drops die on the terrain", run.census.died > 20);
			assertTrue(run.aboveTerrain());
			assertTrue(mode + " marks the terrain", run.paintedTexels() > 10);
		}
	}

	@Test
	public void snowFallsOntoTheTerrainAsPixelsOrFlakes() throws Exception {
		// The second case passes a third argument, flakes; each case is stepped for 12 s.
		for (String[] snow : new String[][] { { "Snow", "BLIZZARD" }, { "Snow", "FLURRIES", "flakes" } }) {
			Run run = new Run(snow).frames(12);
			assertTrue(run.census.died > 10);
			assertTrue(run.aboveTerrain());
			assertTrue(run.paintedTexels() > 10);
			// The colour check applies only on a PointParticleSystem; it takes the first particle
			// past a tenth of its life and fails if there is none.
			if (run.system instanceof PointParticleSystem) {
				Particle particle = run.census.living.stream().filter(p -> p.getLifeSpanPercentage() > 0.1f).findFirst().get();
				assertEquals("pixels turn the snow colour", 1, ((PointParticleSystem) run.system).getParticleColor(particle)[0], 0.05);
			}
		}
	}

	@Test
	public void steamRisesInEveryMode() throws Exception {
		for (String mode : new String[] { "COFFEE", "KETTLE" }) {
			Run run = new Run("Steam", mode).frames(0.5f);
			double early = run.meanHeight();
			run.frames(1);
			assertTrue(mode, run.meanHeight() > early && early > 0);
		}
	}

	@Test
	public void tornadoTurnsAndLifts() throws Exception {
		Run run = new Run("Tornado").frames(1);
		Particle particle = run.census.living.iterator().next();
		float[] position = particle.getWorldPosition();
		double angle = Math.atan2(position[2], position[0]), height = position[1];
		run.frames(0.1f);
		position = particle.getWorldPosition();
		double turned = Math.atan2(position[2], position[0]) - angle;
		// Wraps the angle difference into the range -π to π, so a raw 3π/2 becomes -π/2.
		turned = Math.atan2(Math.sin(turned), Math.cos(turned));
		// In 0.1 s the particle must turn by more than 0.1 radian but by less than half a turn.
		assertTrue("turned: " + turned, Math.abs(turned) > 0.1 && Math.abs(turned) < Math.PI);
		assertTrue(position[1] > height);
	}

	@Test
	public void debrisIsThrownUpAndLandsOnTheTerrain() throws Exception {
		for (String mode : new String[] { "DUST", "ROCKS", "BLOOD" }) {
			Run run = new Run("Debris", mode).frames(0.5f);
			assertTrue(mode + " is thrown up", mode.equals("BLOOD") || run.census.living.stream().anyMatch(p -> p.getWorldPosition()[1] > 0.3f));
			run.frames(2.5f);
			// After three seconds in all, some particle must lie below y = -5.
			assertTrue(mode + " comes down", run.lowest() < -5);
			assertTrue(mode, run.aboveTerrain());
			if (mode.equals("ROCKS")) {
				assertTrue("rocks scorch the terrain", run.paintedTexels() > 10);
			}
		}
	}
}
