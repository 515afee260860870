/*
 * Callbacks before a particle is emitted, updated or dies, each given the time step.
 */
package com.ellevo.genesis.common;

public interface IParticleLifeCycleListener
{
    public void aboutToDie(Particle aParticle, float aDeltaTime);

    public void aboutToEmit(Particle aParticle, float aDeltaTime);

    public void aboutToUpdate(Particle aParticle, float aDeltaTime);
}
