/*
 * An effect applied to particles over a time step, with per-particle setup, a compatibility test,
 * and enabled and debugging switches.
 */
package com.ellevo.genesis.common;

public interface IExternalInfluence
{
    public void apply(Particle aParticle, float aDeltaTime);
    public void initializeParticle(Particle aParticle);
    public boolean isCompatible(Particle aParticle);
    public void setEnabled(boolean aEnabled);
    public boolean isEnabled();
    public void setDebugging(boolean aDebugging);
    public boolean isDebugging();
}
