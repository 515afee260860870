/*
 * Configures a steam particle effect in coffee or kettle mode, drawn with fuzz-ball shapes. Each
 * getDefault method switches on the mode for rate, life span, speed, color or generation shape.
 * applyCustomInfluences adds a fade and a Scale whose target is the plume scale. The plume scale
 * is read lazily: zero means unset and is replaced by the mode default on first read. The copy
 * constructor copies only the mode, so a copy's plume scale starts unset.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.DiskGenerationShape;
import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;
import com.ellevo.genesis.j3d.FadeShape;
import com.ellevo.genesis.j3d.FuzzBallFactory;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.Scale;

import javax.vecmath.Color3f;

public class Steam extends Effect {

    //Consider drawing with pixels, can't selectively cull (only with clip 
    //planes) but can alpha channel and set size of pixels
    public static final int COFFEE = 0;
    /**
     * Coffee is 0 and the no-argument default; kettle is 1.
     */
    public static final int KETTLE = 1;
    /**
     * Set only through the private setMode from the constructors, so it is fixed after
     * construction.
     */
    private int mode;
    /**
     * Zero means unset; getPlumeScale then stores the mode default here.
     */
    private float plumeScale;

    public Steam() {
        this(COFFEE);
    }
    
    /**
     * Unlike Smoke's constructors, this one does not call setEmissionPolicyRate; the superclass
     * no-argument constructor runs implicitly before the mode is set.
     */
    public Steam(int aMode) {
        this.setMode(aMode);
    }
    
    /**
     * Copies only the mode; the plume scale is private to this class and is not copied, so the
     * copy reads its mode default.
     */
    protected Steam(Steam aTemplate) {
        super(aTemplate);
        this.setMode(aTemplate.getMode());
    }

    /**
     * Both modes add the same fade and differ in Scale. Coffee scales from 1 to the plume scale,
     * which is also 1 by default. Kettle scales from .1 to .8 by default. There is no default
     * case, so an unknown mode adds nothing.
     */
    protected void applyCustomInfluences(IParticleSystem ps) {

        switch (this.getMode()) {
        case COFFEE:
            ps.addInfluence(new FadeShape(new ParticleAgeAlpha(
                    //start fade in
                    0.0f, 0.0f,
                    //start fade out
                    0.0f, 1.0f)));
            ps.addInfluence(new Scale(1f, this.getPlumeScale(),
                    new ParticleAgeAlpha(
                            //start
                            0.0f, 0.5f,
                            //end
                            0f, 0.5f)));
        
            break;

        case KETTLE:
            ps.addInfluence(new FadeShape(new ParticleAgeAlpha(
                    //start fade in
                    0.0f, 0.0f,
                    //start fade out
                    0.0f, 1.0f)));
            ps.addInfluence(new Scale(.1f, this.getPlumeScale(),
                    new ParticleAgeAlpha(
                            //start
                            0.0f, 1f,
                            //end
                            0f, 0.0f)));

            break;
        }
    
    }

    /**
     * Coffee 8, kettle 30, unknown modes 8.
     */
    protected float getDefaultEmissionRate() {
        float answer = 0.0f;
        switch (this.getMode()) {
        case COFFEE:
            //smallish
            answer = 8f;
            break;
            
        case KETTLE:
            //massive
            answer = 30f;
            break;
            
        default:
            //smallish
            answer = 8f;
        }
        return answer;
    }

    /**
     * Coffee 0.4, kettle 0, unknown modes 0.
     */
    protected float getDefaultEmissionRateVariance() {
        float answer = this.getEmissionRate();
        switch (this.getMode()) {
        case COFFEE:
            //pretty even in coffee case, consistent appearance
            answer = 0.4f;
            break;
            
        case KETTLE:
            //nearly continuous and even in kettle case, consistent appearance
            answer = 0f;
            break;
            
        default:
            answer = 0f;
        }
        return answer;
    }

    /**
     * Life span variance is passed as a literal 0, so getParticleLifeSpanVariance is not consulted
     * here.
     */
    protected ParticleEmitter getDefaultEmitter() {
        ParticleEmitter pe = null;
        pe = new ParticleEmitter(this.getGenerationShape(),
                this.getEmissionRate(),
                this.getEmissionRateVariance(),
                this.getParticleLifeSpan(), 
                0.0f,
                this.getLifeSpan()
        );
        return pe;
    }

    /**
     * Every branch builds the same factory: with a scale of 2, the sizes are 1 and 0.2.
     */
    protected IFactory getDefaultFactory() {
        IFactory answer = null;
        switch (this.getMode()) {
        case COFFEE:
            answer = new FuzzBallFactory(
                    this.getScale() * 0.5f, 
                    this.getScale() * 0.1f,
                    this.getParticleColor(),
                    this.getParticleColorVariance(),
                    0.8f, 0.1f);
            break;
            
        case KETTLE:
            answer = new FuzzBallFactory(
                    this.getScale() * 0.5f, 
                    this.getScale() * 0.1f,
                    this.getParticleColor(),
                    this.getParticleColorVariance(),
                    0.8f, 0.1f);
            break;
        
        default:
            answer = new FuzzBallFactory(
                    this.getScale() * 0.5f, 
                    this.getScale() * 0.1f,
                    this.getParticleColor(),
                    this.getParticleColorVariance(),
                    0.8f, 0.1f);
        }
        return answer;
    }
        
    /**
     * Coffee and unknown modes emit from a disk in a PI/8 cone, 22.5 degrees, with both radii 0.2
     * times the scale. Kettle emits from a point in a PI/16 cone, 11.25 degrees.
     */
    protected IGenerationShape getDefaultGenerationShape() {
        IGenerationShape answer = null;
        switch (this.getMode()) {
        case COFFEE:
            DiskGenerationShape disk = new DiskGenerationShape(
                    (float) (Math.PI / 8),//wider
                    this.getScale() * 0.2f, // narrow start 
                    this.getScale() * 0.2f,    
                    this.getParticleSpeed(), 
                    this.getParticleSpeedVariance()
                    );
            answer = disk;
            break;

        case KETTLE:
            //narrowest spout of all likely sources
            PointGenerationShape gs = new PointGenerationShape(
                    (float)(Math.PI / 16),//narrow point source 
                    this.getParticleSpeed(), 
                    this.getParticleSpeedVariance()
                    );
            answer = gs;
            break;
            
        default:
            answer = new DiskGenerationShape(
                    (float) (Math.PI / 8),//wider
                    this.getScale() * 0.2f, // narrow start 
                    this.getScale() * 0.2f,    
                    this.getParticleSpeed(), 
                    this.getParticleSpeedVariance()
                    );
        }
            return answer;
    }

    /**
     * White for both modes; only an unknown mode gets gray .7, although in the other defaults
     * unknown matches coffee.
     */
    protected Color3f getDefaultParticleColor() {
        Color3f answer = null;
        switch (this.getMode()) {
        case COFFEE:
            answer = new Color3f(1f, 1f, 1f);
            break;
            
        case KETTLE:
            answer = new Color3f(1f, 1f, 1f);
            break;
            
        default:
            answer = new Color3f(.7f, .7f, .7f);
        }
            return answer;
    }

    /**
     * Zero variance in every mode.
     */
    protected Color3f getDefaultParticleColorVariance() {
        Color3f answer = null;
        switch (this.getMode()) {
        case COFFEE:
            //uniform color
            answer = new Color3f(0f, 0f, 0f);

            break;
            
        case KETTLE:
            //uniform color
            answer = new Color3f(0f, 0f, 0f);
            break;
            
        default:
            answer = new Color3f(0f, 0f, 0f);
        }
            return answer;
    }

    /**
     * Coffee 7, kettle 1.2, unknown modes 7.
     */
    protected float getDefaultParticleLifeSpan() {
        float answer = 0.0f;
        switch (this.getMode()) {
        case COFFEE:
            //medium
            answer = 7.0f;
            break;

        case KETTLE:
            //short
            answer = 1.2f;
            break;
        
        default:
            //medium
            answer = 7.0f;
        }
        return answer;
        
    }

    /**
     * Not used by getDefaultEmitter, which passes 0 directly.
     */
    protected float getDefaultParticleLifeSpanVariance() {
        return 0.0f;
    }

    /**
     * With a scale of 2, coffee gets 0.8 and kettle 1.6.
     */
    protected float getDefaultParticleSpeed() {
        float answer = 0.0f;
        switch (this.getMode()) {
        case COFFEE:
            answer = 0.4f * this.getScale();
            break;
            
        case KETTLE:
            answer = 0.8f * this.getScale();
            break;

        default:
            answer = 0.4f * this.getScale();
        }
        
       return answer;
    }

    /**
     * Kettle alone has no speed variance; the others get 0.1 times the scale.
     */
    protected float getDefaultParticleSpeedVariance() {
        float answer = 0.0f;
        switch (this.getMode()) {
        
        case COFFEE:
            answer = 0.1f * this.getScale();
            break;
            
        case KETTLE:
            answer = 0.0f;
            break;
            
        default:
            answer = 0.1f * this.getScale();
        }
        return answer;
    }

    /**
     * Coffee 1, kettle 0.8, unknown modes 1.
     */
    private float getDefaultPlumeScale() {
        float answer = 0.0f;
        switch (this.getMode()) {
        
        case COFFEE:
            answer = 1.0f;
            break;
            
        case KETTLE:
            answer = 0.8f;
            break;
            
        default:
            answer = 1.0f;
        }
        return answer;
    }

    private int getMode() {
        return mode;
    }

    /**
     * A zero field is replaced by the mode default, so setting 0 brings the default back, e.g. 0.8
     * for kettle.
     */
    public float getPlumeScale() {
        if (plumeScale==0) {
            plumeScale = this.getDefaultPlumeScale();
        }
        return plumeScale;
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    public void setPlumeScale(float aPlumeScale) {
        this.plumeScale = aPlumeScale;
    }

}
