package com.ellevo.genesis.common;

public class RandomVariation implements IVariation {
    
    /**
     * Simplistic method to return the variation.  Note: the result returned by 
     * this method does not imply any relation between subsequent values. 
     * 
     * @return value the variation which is in the range -1.0f to +1.0f 
     */
    public float nextValue() {
        // Math.random lies in [0, 1), so results fall in (-1, 1]: +1 is reachable and -1 is not.
        return 2.0f * (0.5f - (float)Math.random());
    }
}
