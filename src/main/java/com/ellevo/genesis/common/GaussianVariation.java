/*
 * Variation values drawn from a normal distribution with mean 0 and standard deviation 1/DIVISOR;
 * the Random is created on the first call.
 */
package com.ellevo.genesis.common;

import java.util.Random;

public class GaussianVariation implements IVariation
{
    private Random random;
    private static float DIVISOR = 3.91335f;

    public float nextValue()
    {
        final float gaussian = (float) (getRandom().nextGaussian() / DIVISOR);
        return gaussian;
    }

    private Random getRandom()
    {
        if (random == null)
            random = new Random();
        return random;
    }
}
