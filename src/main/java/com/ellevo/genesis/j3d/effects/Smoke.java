/*
 * Configures a smoke particle effect in one of three modes, chimney, rocket or cigarette, chosen
 * at construction and fixed after it. Each getDefault method switches on the mode to return that
 * mode's emission rate, life span, speed, colors, puff factory or generation shape, and the
 * default emitter is built from the effect's getters. applyCustomInfluences adds per-mode fade,
 * scale and color influences to a particle system. The plume scales and target color are read
 * lazily: a zero scale or null color means unset and is replaced by the mode default on first
 * read. An unknown mode gets chimney's values in every default except the target plume scale, and
 * it gets no custom influences.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.DiskGenerationShape;
import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PerlinNoiseVariation;
import com.ellevo.genesis.common.PointGenerationShape;
import com.ellevo.genesis.j3d.ChangeShapeColor;
import com.ellevo.genesis.j3d.ChangeShapeEmissiveColor;
import com.ellevo.genesis.j3d.CloudPuffFactory;
import com.ellevo.genesis.j3d.FadeShape;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.Scale;

import javax.vecmath.Color3f;

public class Smoke extends Effect {

    
    /**
     * The mode values do not follow declaration order: chimney is 0, rocket 1, cigarette 2. Every
     * switch matches on these constants, so their values must stay distinct.
     */
    public static final int CHIMNEY = 0;
    public static final int CIGARETTE = 2;

    public static final int ROCKET = 1;
    /**
     * Set only through the private setMode, which only the constructors call, so the mode cannot
     * change after construction.
     */
    private int mode;

    /**
     * Null means unset; getTargetPlumeColor then stores the mode default here.
     */
    private Color3f targetPlumeColor; 
    /**
     * Zero means unset, so a caller who sets 0 gets the mode default on the next read, e.g. 2 for
     * chimney.
     */
    private float targetPlumeScale; 
    /**
     * Zero means unset, as with targetPlumeScale; for cigarette, setting 0 yields the default of
     * 1.
     */
    private float basePlumeScale;
    
    /**
     * Chimney is the default mode.
     */
    public Smoke() {
        this(CHIMNEY);
    }
    
    //A new Smoke instance of the given type
    public Smoke(int aMode) {
        super();
        this.setMode(aMode);//(must be before emitter setting)
        // Runs after setMode because every default in this class switches on the mode.
        this.setEmissionPolicyRate();
    }
    
    /**
     * Copies the template's mode and target plume color. The copy holds the same Color3f object as
     * the template, because setTargetPlumeColor stores the reference. The plume scales are not
     * copied, so the copy starts with zero scales and reads its mode's defaults.
     */
    protected Smoke(Smoke aTemplate) {
        super(aTemplate);
        this.setMode(aTemplate.getMode());//(must be before emitter setting)
        this.setTargetPlumeColor(aTemplate.getTargetPlumeColor());
        this.setEmissionPolicyRate();
    }

    /**
     * Adds one group of influences per mode; a mode other than the three constants matches no case
     * and adds nothing. Chimney and rocket add fade, scale and color change, and rocket also adds
     * an emissive change; cigarette adds scale and fade only.
     */
    protected void applyCustomInfluences(IParticleSystem ps) {
        //Default has no influences
        
        switch (this.getMode()) {
            
        case CHIMNEY:
            ps.addInfluence(
                new FadeShape(
                    //start
                    new ParticleAgeAlpha(0.0f, 0.4f,
                            //end
                            0.0f, 0.6f)));
            // Base and target come through the lazy getters, so chimney passes 0 and 2 when
            // neither was set.
            ps.addInfluence(
                    new Scale(
                            //base
                            getBasePlumeScale(), 
                            getTargetPlumeScale())); 
            // With defaults, chimney particles start at gray .7 and the target color is .2.
            ps.addInfluence(
                    new ChangeShapeColor(
                            this.getTargetPlumeColor()));
            break;

        case ROCKET:
            ps.addInfluence(
                    new FadeShape(
                        //start
                        new ParticleAgeAlpha(0.0f, 0.3f,
                                //end
                                0.0f, 0.7f)));
            // With defaults, rocket passes 0 and 2.5.
            ps.addInfluence(
                      new Scale(
                            //base
                            getBasePlumeScale(), 
                            getTargetPlumeScale())); 
            ps.addInfluence(
                        new ChangeShapeColor(
                            this.getTargetPlumeColor()));
            // The emissive influence starts at full white, and its target Color3f() is all zeros,
            // which is black.
            ChangeShapeEmissiveColor emissive = new ChangeShapeEmissiveColor(
                    new Color3f(1f,1f,1f));//initial emissive color
                    emissive.addTargetColor(
                            new Color3f());//target (off),no alpha channel yet N.B.
            ps.addInfluence(emissive);
            
            
            break;
            
        case CIGARETTE:
            // Cigarette passes base 1 and target 2 by default, and it is the only mode whose Scale
            // also gets a ParticleAgeAlpha.
            ps.addInfluence(
                      new Scale(
                            //base
                            getBasePlumeScale(), 
                            getTargetPlumeScale(),
                            new ParticleAgeAlpha(
                                .3f,.4f,.2f,0f)
                          )); 
            ps.addInfluence(
                new FadeShape(
                    //start
                    new ParticleAgeAlpha(0f,
                            0f,
                            
                            //end
                            0f,
                            1f)));
            break;
        }
        
    
    }

    /**
     * A zero field is replaced by the mode default. Chimney and rocket default to 0, so for them
     * the field stays 0 and the default is worked out again on every call.
     */
    public float getBasePlumeScale() {
        if (basePlumeScale==0) {
            basePlumeScale = getDefaultBasePlumeScale();
        }
        return basePlumeScale;
    }
    private float getDefaultBasePlumeScale() {
        float answer = 0.0f;
        switch (this.getMode()) {
            
        case CHIMNEY:
            answer = 0f;
            break;

        case ROCKET:
            answer = 0f;
            break;
            
        case CIGARETTE:
            answer = 1f;
            break;
            
        default:
            answer = 0f;
        }
        return answer;
        
    
    }


    /**
     * Chimney 5, rocket 15, cigarette 20, unknown modes 5.
     */
    protected float getDefaultEmissionRate() {
        float rate = 0.0f;
        switch (this.getMode()) {

        case CHIMNEY:
            rate = 5.0f;
            break;

        case ROCKET:
            rate = 15.0f;
            break;
            
        case CIGARETTE:
            rate = 20.0f;
            break;
            
        default:
            rate = 5f;
    }
    return rate;    }

    /**
     * Rocket has no break, so it falls through to the cigarette case and both get 0; chimney and
     * unknown modes use the superclass default.
     */
    protected float getDefaultEmissionRateVariance() {
        float variance = 0.0f;
        switch (this.getMode()) {

        case CHIMNEY:
            variance = super.getDefaultEmissionRateVariance();
            break;

        case ROCKET:

        case CIGARETTE:
            variance = 0.0f;
            break;
            
        default:
            variance = super.getDefaultEmissionRateVariance();
    }
    return variance;        }

    /**
     * Reads the effect's getters rather than the getDefault methods. The arguments are shape,
     * rate, rate variance, particle life span, its variance and the effect's life span, in that
     * order.
     */
    protected ParticleEmitter getDefaultEmitter() {
        ParticleEmitter pe = null;
        pe = new ParticleEmitter(
                this.getGenerationShape(),
                this.getEmissionRate(),
                this.getEmissionRateVariance(),
                this.getParticleLifeSpan(),
                this.getParticleLifeSpanVariance(),
                this.getLifeSpan()
        );
        return pe;
        }

    /**
     * Puff sizes scale with getScale: with a scale of 2, chimney and rocket get 20 and 4, and
     * cigarette gets 0.2 and 0.04. Only rocket passes emissive and specular colors.
     */
    protected IFactory getDefaultFactory() {
        CloudPuffFactory factory = null;
        
        switch (this.getMode()) {
            
        case CHIMNEY:
            factory = new CloudPuffFactory(
                    10.0f * this.getScale(), //big 
                    2.0f * this.getScale(), //and fluffy
                    this.getParticleColor(),
                    this.getParticleColorVariance(), 
                    6,1,2
            ); 
            break;
            
        case ROCKET:
            factory = new CloudPuffFactory(
                    10.0f * this.getScale(), //big 
                    2.0f * this.getScale(), //and fluffy
                    this.getParticleColor(), 
                    this.getParticleColorVariance(),
                    new Color3f(0.9f,0.6f,0.0f),//emissive 
                    new Color3f(0.1f,0.2f,0.0f),//specular 
                    6,1,2
            ); 
            break;
            
        case CIGARETTE:
            factory = new CloudPuffFactory(
                    .1f * this.getScale(), //small 
                    .02f * this.getScale(), //and dense
                    this.getParticleColor(), 
                    this.getParticleColorVariance(),
                    5,0,2);

            // Set after construction, which is why factory is typed as CloudPuffFactory rather
            // than IFactory.
            factory.setInitialTransparency(0.7f);
            break;
            
        default:
            factory = new CloudPuffFactory(
                    10.0f * this.getScale(), //big 
                    2.0f * this.getScale(), //and fluffy
                    this.getParticleColor(), 
                    this.getParticleColorVariance(),
                    6,1,2);

        }
        
        return factory;
        }

    /**
     * Chimney and unknown modes emit from a disk in a PI/6 cone, 30 degrees, with radii of scale
     * times 1 and 0.5. Rocket emits from a point in a PI/32 cone, about 5.6 degrees. Cigarette
     * emits from a point in a PI/3.5 cone, about 51 degrees.
     */
    protected IGenerationShape getDefaultGenerationShape() {
        IGenerationShape answer = null;
        switch (this.getMode()) {

        case CHIMNEY:
            DiskGenerationShape disk = new DiskGenerationShape(
                    (float) (Math.PI / 6), //tight cone
                    this.getScale() * 1.0f,
                    this.getScale() * 0.5f,
                    this.getParticleSpeed(),
                    this.getParticleSpeedVariance());
            answer = disk;
            break;

        case ROCKET:
            PointGenerationShape gs = new PointGenerationShape(
                    (float) (Math.PI / 32), //very tight 
                    this.getParticleSpeed(), 
                    this.getParticleSpeedVariance());
            
            answer = gs;
            break;
            
        case CIGARETTE:
            PointGenerationShape gsp = new PointGenerationShape(
                    Math.PI / 3.5, //widerThanRocket 
                    this.getParticleSpeed(), 
                    this.getParticleSpeedVariance());
            
            //randomify to get that swirling look
            PerlinNoiseVariation variation = new PerlinNoiseVariation(48.0f);
            // The noise variation is attached after construction, so only the cigarette shape
            // carries it.
            gsp.setVariation(variation);

            answer = gsp;
            break;

        default:
            answer = new DiskGenerationShape(
                    (float) (Math.PI / 6), //tight cone
                    this.getScale() * 1.0f,
                    this.getScale() * 0.5f,
                    this.getParticleSpeed(),
                    this.getParticleSpeedVariance());
        }
        
        return answer;        }

    /**
     * Starting grays: chimney .7, rocket .5, cigarette .8, unknown .7.
     */
    protected Color3f getDefaultParticleColor() {
        Color3f answer = null;
        switch (this.getMode()) {
        case CHIMNEY:
            answer = new Color3f(.7f, .7f, .7f);
            break;

        case ROCKET:
            answer = new Color3f(.5f, .5f, .5f);
            break;

        case CIGARETTE:
            answer = new Color3f(.8f, .8f, .8f);
            break;

        default:
            answer = new Color3f(.7f, .7f, .7f);
        }
        return answer;        }

    /**
     * Color variance is .2 for chimney and unknown modes and .1 for rocket and cigarette.
     */
    protected Color3f getDefaultParticleColorVariance() {
        Color3f answer = null;
        switch (this.getMode()) {

        case CHIMNEY:
            answer = new Color3f(.2f, .2f, .2f);
            break;

        case ROCKET:
            answer = new Color3f(.1f, .1f, .1f);
            break;

        case CIGARETTE:
            answer = new Color3f(.1f, .1f, .1f);
            break;

        default:
            answer = new Color3f(.2f, .2f, .2f);
        }
        return answer;
        }

    /**
     * Chimney 5, rocket 8, cigarette 12, unknown 5.
     */
    protected float getDefaultParticleLifeSpan() {
        float answer = 0.0f;
        switch (this.getMode()) {
        
        case CHIMNEY:
            answer = 5.0f;
            break;
            
        case ROCKET:
            answer = 8.0f;
            break;

        case CIGARETTE:
            answer = 12.0f;
            break;

        default:
            answer = 5.0f;
        }
        return answer;
        }

    /**
     * Only cigarette gets a nonzero variance, 2.
     */
    protected float getDefaultParticleLifeSpanVariance() {
        float variance = 0.0f;
        switch (this.getMode()) {

        case CIGARETTE:
            variance = 2.0f;
            break;

        default:
            variance = 0.0f;
        }
        return variance;
        }

    /**
     * Speeds scale with getScale: with a scale of 2, chimney gets 4, rocket 7 and cigarette 0.5.
     */
    protected float getDefaultParticleSpeed() {
        float answer = 0.0f;
        switch (this.getMode()) {
        
        case CHIMNEY:
            answer = 2.0f * this.getScale();
            break;

        case ROCKET:
            answer = 3.5f * this.getScale();
            break;
            
        case CIGARETTE:
            answer = 0.25f * this.getScale();
            break;
            
        default:
            answer = 2.0f * this.getScale();
        }
        return answer;
        }

    /**
     * Cigarette alone has no speed variance; the others get one times the scale.
     */
    protected float getDefaultParticleSpeedVariance() {
        float answer = 0.0f;
        switch (this.getMode()) {
        
        case CHIMNEY:
            answer = 1.0f * this.getScale();
            break;

        case ROCKET:
            answer = 1.0f * this.getScale();
            break;
            
        case CIGARETTE:
            answer = 0.0f;
            break;
            
        default:
            answer = 1.0f * this.getScale();
        }
        return answer;
        }

    /**
     * Each call returns a new Color3f, but getTargetPlumeColor keeps the first one. Against the
     * starting colors, chimney darkens from .7 to .2, rocket stays at .5 and cigarette lightens
     * from .8 to 1.
     */
    protected Color3f getDefaultTargetPlumeColor() {
        Color3f answer = null;
        switch (this.getMode()) {

        case CHIMNEY:
            answer = new Color3f(.2f, .2f, .2f);
            break;

        case ROCKET:
            answer = new Color3f(.5f, .5f, .5f);
            break;

        case CIGARETTE:
            answer = new Color3f(1f, 1f, 1f);
            break;

        default:
            answer = new Color3f(.2f, .2f, .2f);
        }
        return answer;        }

    /**
     * Unknown modes get 1 here, whereas in every other default they match chimney, whose value
     * here is 2.
     */
    private float getDefaultTargetPlumeScale() {
        float answer = 0.0f;
        switch (this.getMode()) {
        
        case CHIMNEY:
            answer = 2.0f;
            break;
            
        case ROCKET:
            answer = 2.5f;
            break;
            
        case CIGARETTE:
            answer = 2.0f;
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
     * Returns the stored instance, so changes a caller makes to the returned Color3f show up in
     * later reads.
     */
    public Color3f getTargetPlumeColor() {
        if (targetPlumeColor == null) {
            targetPlumeColor = getDefaultTargetPlumeColor();
        }
        return targetPlumeColor;
    }

    public float getTargetPlumeScale() {
        if (targetPlumeScale==0) {
            targetPlumeScale = getDefaultTargetPlumeScale();
        }
        return targetPlumeScale;
    }
    

    

    
    private void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Stores the reference as given; passing null brings back the mode default on the next read.
     */
    public void setTargetPlumeColor(Color3f aTargetColor) {
        this.targetPlumeColor = aTargetColor;
    }
    public void setTargetPlumeScale(float aTargetScale) {
        this.targetPlumeScale = aTargetScale;
    }
    public void setBasePlumeScale(float aBaseScale) {
        this.basePlumeScale = aBaseScale;
    }
}
