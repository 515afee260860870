/*
 * Checks the common package's random helpers statistically and by example: uniform and Gaussian
 * variations over 20000 draws, the smoothness of Perlin noise, ParticleAgeAlpha's phase curve,
 * ColorFactory's per-channel variance and caps, and Genesis's Euler- and velocity-to-quaternion
 * conversions. Where a real particle is needed, a one-particle emitter is stepped and a monitor
 * copies the emitted particle into a one-element array for the assertions. Rotations are checked
 * by building a Transform3D from the quaternion and transforming a probe vector.
 */
package com.ellevo.genesis.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellevo.genesis.Genesis;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Variations, alphas, colours and the quaternion conversions.
 */
public class VariationsAndAlphasTest {

	@Test
	public void variationsStayInRangeWithTheirOwnSpread() {
		// Both variations are drawn in one loop, so each pass checks one uniform value against the
		// half-open range (-1, 1] and adds one Gaussian value to the sums.
		IVariation random = new RandomVariation(), gaussian = new GaussianVariation();
		double sum = 0, squares = 0;
		for (int i = 0; i < 20000; i++) {
			float r = random.nextValue();
			assertTrue(r > -1 && r <= 1);
			float g = gaussian.nextValue();
			sum += g;
			squares += g * g;
		}
		// Population standard deviation as the square root of the mean of squares minus the
		// squared mean; the 0.01 tolerance allows for sampling noise over 20000 draws.
		double deviation = Math.sqrt(squares / 20000 - (sum / 20000) * (sum / 20000));
		assertEquals("about 95% within -0.5..0.5", 1 / 3.91335, deviation, 0.01);

		PerlinNoiseVariation smooth = new PerlinNoiseVariation(PerlinNoiseVariation.MEDIUM);
		// least and most start at the first value so the range check covers every value drawn,
		// that one included.
		float previous = smooth.nextValue(), least = previous, most = previous;
		for (int i = 0; i < 5000; i++) {
			float next = smooth.nextValue();
			// Consecutive samples of the MEDIUM noise must differ by less than 0.05.
			assertTrue("smooth", Math.abs(next - previous) < 0.05);
			least = Math.min(least, next);
			most = Math.max(most, next);
			previous = next;
		}
		assertTrue("it wanders", most > least && least >= -1 && most <= 1);
	}

	@Test
	public void genericAlphaDelaysRisesHoldsAndFalls() {
		// Phases of 0.1 delay, 0.2 rise, 0.3 hold and 0.4 fall fill the unit age exactly: 0.05 is
		// in the delay (0), 0.2 is halfway up the rise from 0.1 to 0.3 (0.5), 0.5 is in the hold
		// from 0.3 to 0.6 (1), 0.8 is halfway down the fall from 0.6 to 1 (0.5), and 1 ends at 0.
		ParticleAgeAlpha alpha = new ParticleAgeAlpha(0.1f, 0.2f, 0.3f, 0.4f);
		assertEquals(0, alpha.value(0.05f), 1e-6);
		assertEquals(0.5f, alpha.value(0.2f), 1e-6);
		assertEquals(1, alpha.value(0.5f), 1e-6);
		assertEquals(0.5f, alpha.value(0.8f), 1e-6);
		assertEquals(0, alpha.value(1f), 1e-6);
		// phases short of 1 hold longer
		assertEquals(1, new ParticleAgeAlpha(0f, 0.2f, 0f, 0.2f).value(0.7f), 1e-6);
		try {
			// Phases summing to 1.5 must make the constructor throw IllegalArgumentException.
			new ParticleAgeAlpha(0.5f, 0.5f, 0.5f, 0f);
			fail("phases past 1");
		} catch (IllegalArgumentException expected) {
		}

		// Twenty updates of 0.05 s give the particle one second of age; the alpha (0, 1, 0, 0)
		// rises over the whole life, so its value is the particle's age fraction, expected 0.5.
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0f, 1f, 0f), 1, 2f, 0f);
		Particle[] particle = new Particle[1];
		// The monitor writes into a one-element array because a local captured by an inner class
		// must be effectively final.
		emitter.addMonitor(new com.ellevo.genesis.j3d.PointParticleSystemTest.Census() {
			public void aboutToEmit(Particle aParticle, float dt) {
				particle[0] = aParticle;
			}
		});
		for (int i = 0; i < 20; i++) {
			emitter.update(0.05f);
		}
		assertEquals("by the particle's age", 0.5f, new ParticleAgeAlpha(0f, 1f, 0f, 0f).value(particle[0]), 0.03);
	}

	@Test
	public void colorsVaryWithinTheirVarianceAndStayInRange() {
		// Base (0.5, 0.9, 0.2) with variance (0.1, 0.3, 0.2): x stays within 0.5 ± 0.1, y's range
		// of 0.6 to 1.2 is capped at 1, and z spans 0 to 0.4.
		ColorFactory colors = new ColorFactory(new Color3f(0.5f, 0.9f, 0.2f), new Color3f(0.1f, 0.3f, 0.2f));
		for (int i = 0; i < 1000; i++) {
			Color4f color = colors.createVaryingColor4f();
			assertEquals(0.5f, color.x, 0.1f + 1e-6);
			assertTrue(color.y >= 0.6f - 1e-6 && color.y <= 1);
			assertTrue(color.z >= 0 && color.z <= 0.4f + 1e-6);
			assertEquals(1, color.w, 0);
			Color3f equal = colors.createEqualVaryingColor3f();
			// Only draws clear of the caps are compared: with one draw d shared by every channel,
			// (x - 0.5) / 0.1 and (y - 0.9) / 0.3 both equal d, which a cap would break.
			if (equal.y < 1 && equal.z > 0) {
				assertEquals("one draw for every channel", (equal.x - 0.5f) / 0.1f, (equal.y - 0.9f) / 0.3f, 1e-3);
			}
		}
	}

	@Test
	public void quaternionsTurnAsTheirAnglesAndVelocitiesSay() {
		Vector3f axis = new Vector3f(0, 1, 0);
		// the quaternion still holds an earlier quarter turn about y
		Quat4f quaternion = new Quat4f(0, 0.70710677f, 0, 0.70710677f);
		Genesis.convertEulerToQuaternion((float) Math.PI / 2, 0, 0, quaternion);
		// Transform3D(quaternion, translation, scale) builds the rotation, and transform rotates
		// the probe in place, so the probe is reset before each later check.
		new Transform3D(quaternion, new Vector3f(), 1).transform(axis);
		assertTrue("a quarter turn about x takes y to z", axis.epsilonEquals(new Vector3f(0, 0, 1), 1e-5f));

		// Velocity (3, 3, 0) normalises to (0.7071, 0.7071, 0), where the up vector must land.
		Genesis.convertVelocityToQuaternion(new Vector3f(3, 3, 0), quaternion);
		axis.set(0, 1, 0);
		new Transform3D(quaternion, new Vector3f(), 1).transform(axis);
		assertTrue("up turns onto the velocity", axis.epsilonEquals(new Vector3f(0.70710677f, 0.70710677f, 0), 1e-5f));
		// Straight down is exactly opposite the up vector, so the two directions alone fix no
		// rotation axis; the probe must still land on -y.
		Genesis.convertVelocityToQuaternion(new Vector3f(0, -2, 0), quaternion);
		axis.set(0, 1, 0);
		new Transform3D(quaternion, new Vector3f(), 1).transform(axis);
		assertTrue("straight down: " + axis, axis.epsilonEquals(new Vector3f(0, -1, 0), 1e-5f));

		// a particle oriented a quarter turn about y faces x along -z
		Vector3f orientation = new Vector3f(0, (float) Math.PI / 2, 0);
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0f, 1f, 0f, new Vector3f(), new Vector3f(),
				orientation, new Vector3f()), 1, 2f, 0f);
		Particle[] particle = new Particle[1];
		emitter.addMonitor(new com.ellevo.genesis.j3d.PointParticleSystemTest.Census() {
			public void aboutToEmit(Particle aParticle, float dt) {
				particle[0] = aParticle;
			}
		});
		// One short update is enough to emit the single particle.
		emitter.update(0.01f);
		axis.set(1, 0, 0);
		new Transform3D(particle[0].getOrientation(), new Vector3f(), 1).transform(axis);
		assertTrue(axis + "", axis.epsilonEquals(new Vector3f(0, 0, -1), 1e-5f));
	}
}
