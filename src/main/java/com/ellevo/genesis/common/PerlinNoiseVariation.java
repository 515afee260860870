/*
 * Produces a slowly drifting sequence of noise values by advancing a single coordinate by a fixed
 * step and sampling ImprovedNoise at the diagonal point (x, x, x). The divisor, picked from a
 * speed constant or given directly, sets the step size. A larger divisor gives smaller steps and
 * slower change.
 */
package com.ellevo.genesis.common;

import com.ellevo.noise.ImprovedNoise;

public class PerlinNoiseVariation implements IVariation {
    
    public static final int FAST = 2;
    public static final int MEDIUM = 1;
    public static final int SLOW = 0;
    public static final int VERY_FAST = 3;
    public static final int VERY_SLOW = 4;
    
    private double divisor;
    private float increment;
    private float x;

    public PerlinNoiseVariation() {
        this(PerlinNoiseVariation.SLOW);
    }
    
    public PerlinNoiseVariation(int aSpeed) {
        
        // Any unrecognized speed code falls back to the SLOW divisor. For example, FAST yields a
        // step below 1/16.45, about 0.061, while VERY_SLOW keeps it under about 0.00006.
        switch(aSpeed) {
            case PerlinNoiseVariation.SLOW:
                this.divisor = 1635.45;
                break;
            case PerlinNoiseVariation.MEDIUM:
                this.divisor = 163.45;
                break;
            case PerlinNoiseVariation.FAST:
                this.divisor = 16.45;
                break;
            case PerlinNoiseVariation.VERY_FAST:
                this.divisor = 1.645;
                break;
            case PerlinNoiseVariation.VERY_SLOW:
                this.divisor = 16354.5;
                break;
            default:
                this.divisor = 1635.45;
                break;
        }
    }
    
    public PerlinNoiseVariation(float aDivisor) {
        this.divisor = aDivisor;
    }
    
    /**
     * Returns the step by which the noise coordinate advances.  It is chosen
     * at random, scaled by the divisor, on first use.
     * 
     * @return the increment of the noise coordinate.
     */
    private float getIncrement() {
        // Zero means no step has been drawn yet, so the random draw happens once and is then
        // reused. If Math.random returns exactly 0, the draw is simply retried on the next call.
        if (this.increment == 0.0f) {            
            this.increment = (float)(Math.random() / this.divisor);
        }
        return this.increment;
    }

    private float getNextX() {
        // x starts at 0 and only grows, so each call samples a point just past the previous one.
        this.x += this.getIncrement();
        return this.x;
    }

    public float nextValue() {
        float nextX = this.getNextX();
        float noise = (float)ImprovedNoise.noise(nextX, nextX, nextX);
        return noise;
    }
}
