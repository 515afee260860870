/*
 * Checks the static ImprovedNoise functions: zero at integer lattice points, a range near -1 to 1
 * over 20000 samples, repeatable output for a given seed, and that turbulance and ridged are not
 * negative at the sampled points.
 */
package com.ellevo.noise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImprovedNoiseTest {

	@Test
	public void noiseIsZeroOnTheLatticeAndBoundedBetween() {
		assertEquals(0, ImprovedNoise.noise(3, -7, 12), 0);
		double min = 0, max = 0;
		for (int i = 0; i < 20000; i++) {
			double n = ImprovedNoise.noise(i * 0.137, i * 0.071, i * 0.0311);
			min = Math.min(min, n);
			max = Math.max(max, n);
		}
		assertTrue(min >= -1.1 && max <= 1.1);
		assertTrue("noise varies both ways", min < -0.3 && max > 0.3);
	}

	@Test
	public void aSeedFixesTheNoiseAndAnotherSeedChangesIt() {
		// The seed is static state; returning to 42 must reproduce the first value exactly.
		ImprovedNoise.reinitialize(42);
		double first = ImprovedNoise.ridged(1.3, 0, 2.7, 8, 0.85, 1.9);
		ImprovedNoise.reinitialize(43);
		double other = ImprovedNoise.ridged(1.3, 0, 2.7, 8, 0.85, 1.9);
		ImprovedNoise.reinitialize(42);
		assertEquals(first, ImprovedNoise.ridged(1.3, 0, 2.7, 8, 0.85, 1.9), 0);
		assertNotEquals(first, other, 1e-9);
	}

	@Test
	public void turbulanceAndRidgedAreNeverNegativeAndOctavesAddDetail() {
		for (int i = 0; i < 2000; i++) {
			double x = i * 0.173, z = i * 0.291;
			assertTrue(ImprovedNoise.turbulance(x, 0.5, z, 6) >= 0);
			assertTrue(ImprovedNoise.ridged(x, 0.5, z, 8, 0.85, 1.9) >= 0);
		}
		double one = ImprovedNoise.turbulance(0.4, 0.3, 0.2, 1);
		assertEquals(Math.abs(ImprovedNoise.noise(0.4, 0.3, 0.2)), one, 1e-12);
		// The second octave adds the absolute noise at doubled coordinates, halved: for a
		// one-octave value t, two octaves give t + |noise(0.8, 0.6, 0.4)| / 2.
		assertEquals(one + Math.abs(ImprovedNoise.noise(0.8, 0.6, 0.4)) / 2,
				ImprovedNoise.turbulance(0.4, 0.3, 0.2, 2), 1e-12);
	}
}
