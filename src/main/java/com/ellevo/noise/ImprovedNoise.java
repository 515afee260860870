package com.ellevo.noise;

import java.util.Random;

/**
 * Gradient noise on an integer lattice (improved Perlin noise) with the fractal sums built on it.
 * The permutation table is shuffled from a seed, so a fixed seed gives the same noise on every
 * run; until reinitialize is called a default table is used.
 */
public final class ImprovedNoise {
	private static final long DEFAULT_SEED = 0L;
	private static final int[] p = new int[512];

	static {
		reinitialize(DEFAULT_SEED);
	}

	private ImprovedNoise() {
	}

	/**
	 * Rebuilds the permutation table from the seed. Terrain built afterwards follows the new
	 * table.
	 */
	public static void reinitialize(long aSeed) {
		Random random = new Random(aSeed);
		int[] permutation = new int[256];
		for (int i = 0; i < 256; i++) {
			permutation[i] = i;
		}
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = permutation[i];
			permutation[i] = permutation[j];
			permutation[j] = swap;
		}
		for (int i = 0; i < 256; i++) {
			p[i] = p[i + 256] = permutation[i];
		}
	}

	/**
	 * 3-D gradient noise, about -1..1, and 0 at every lattice point.
	 */
	public static double noise(double x, double y, double z) {
		int X = (int)Math.floor(x) & 255, Y = (int)Math.floor(y) & 255, Z = (int)Math.floor(z) & 255;
		x -= Math.floor(x);
		y -= Math.floor(y);
		z -= Math.floor(z);
		double u = fade(x), v = fade(y), w = fade(z);
		int A = p[X] + Y, AA = p[A] + Z, AB = p[A + 1] + Z;
		int B = p[X + 1] + Y, BA = p[B] + Z, BB = p[B + 1] + Z;
		return lerp(w, lerp(v, lerp(u, grad(p[AA], x, y, z), grad(p[BA], x - 1, y, z)),
				lerp(u, grad(p[AB], x, y - 1, z), grad(p[BB], x - 1, y - 1, z))),
				lerp(v, lerp(u, grad(p[AA + 1], x, y, z - 1), grad(p[BA + 1], x - 1, y, z - 1)),
						lerp(u, grad(p[AB + 1], x, y - 1, z - 1), grad(p[BB + 1], x - 1, y - 1, z - 1))));
	}

	/**
	 * Sum of |noise| over the octaves, each at twice the frequency and half the amplitude of the
	 * one before; never negative.
	 */
	public static double turbulance(double x, double y, double z, int octaves) {
		double sum = 0, frequency = 1;
		for (int i = 0; i < octaves; i++) {
			sum += Math.abs(noise(x * frequency, y * frequency, z * frequency)) / frequency;
			frequency *= 2;
		}
		return sum;
	}

	/**
	 * Ridged multifractal: each octave is (offset - |noise|)², weighted by the previous octave's
	 * signal times the gain (kept within 0..1), so ridges stay sharp and valleys smooth; never
	 * negative.
	 */
	public static double ridged(double x, double y, double z, int octaves, double offset, double gain) {
		double signal = offset - Math.abs(noise(x, y, z));
		signal *= signal;
		double result = signal, frequency = 1;
		for (int i = 1; i < octaves; i++) {
			frequency *= 2;
			double weight = Math.max(0, Math.min(1, signal * gain));
			signal = offset - Math.abs(noise(x * frequency, y * frequency, z * frequency));
			signal *= signal * weight;
			result += signal / frequency;
		}
		return result;
	}

	private static double fade(double t) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	private static double grad(int hash, double x, double y, double z) {
		int h = hash & 15;
		double u = h < 8 ? x : y, v = h < 4 ? y : h == 12 || h == 14 ? x : z;
		return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
	}
}
