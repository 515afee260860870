package com.ellevo.genesis.common;

/**
 * The <code>ParticleAgeAlpha</code> is an alpha controller whose value 
 * depends on how much of a particle's life span has elapsed.
 */
public class ParticleAgeAlpha extends GenericAlpha {
    
    /**
     * Constucts a basic <code>ParticleAgeAlpha</code>.  This alpha is designed 
     * such that particles will start off non-transparent during their entire 
     * life.
     */
    public ParticleAgeAlpha() {
        // Passes zero delay, zero increase, 1.0 for alphaAtOne and zero decrease.
        this(0.0f,0.0f,1.0f,0.0f);
    }
    
    /**
     * Constructs a <code>ParticleAgeAlpha</code> object.  The alpha levels 
     * can swing from 0.0 (no alpha non-transparent) to 1.0 (alpha opaque).
     * 
     * @param phaseDelay The phase delay is how much of the particle time passes 
     * where the particle is completely transparent.
     * @param increasingAlpha The increasingAlpha is how much of the particle
     * time passes while alpha increases from completely transparent to 
     * non-transparent.
     * @param alphaAtOne The alphaAtOne is the percentage at which to set 
     * alpha.
     * @param decreasingAlpha The decreasingAlpha is how much of the particle
     * time passes where the alpha changes from opaque to completely 
     * transparent.
     */
    public ParticleAgeAlpha(float phaseDelay, float increasingAlpha, 
            float alphaAtOne, float decreasingAlpha) {
        super(phaseDelay, increasingAlpha, alphaAtOne, decreasingAlpha);
    }

    /**
     * Returns the value of the particle for a given particle.
     * 
     * @param aParticle
     * @return value where 0.0 is completely transparent and 1.0 is completely 
     * non-transparent.
     */
    public float value(Particle aParticle) {
        // The input is the fraction of life span elapsed: a life span of 4 with 1 left gives 0.75.
        // It can exceed one once time to live drops below zero, and it is not finite for a zero
        // life span.
        return this.value(aParticle.getLifeSpanPercentage());
    }
}
