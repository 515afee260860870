/*
 * Alpha lookups with no input, for a progress fraction, and for a particle.
 */
package com.ellevo.genesis.common;

public interface IAlpha
{
    public float value();

    public float value(float aPercentage);

    public float value(Particle aParticle);

}
