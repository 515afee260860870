/*
 * Configures a snowfall particle effect in blizzard or flurries mode, drawn either as points or as
 * fuzz-ball shapes. The mode and the usingPixels flag choose the defaults, and buildParticleSystem
 * picks a point or shape particle system, pauses it, stores it and adds it under the root branch
 * group. applyCustomInfluences adds gravity, an age-based color fade, wind in blizzard mode and a
 * kill influence whose target is chosen from the collision settings. Callers set the collision
 * object, textured collision object and bounding box, which are read when influences are applied.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.DiskGenerationShape;
import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.j3d.ChangePointColor;
import com.ellevo.genesis.j3d.ChangeShapeColor;
import com.ellevo.genesis.j3d.FuzzBallFactory;
import com.ellevo.genesis.j3d.Gravity;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.ITexturedCollisionObject;
import com.ellevo.genesis.j3d.J3DParticleSystem;
import com.ellevo.genesis.j3d.Kill;
import com.ellevo.genesis.j3d.PointParticleSystem;
import com.ellevo.genesis.j3d.Wind;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Node;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

public class Snow extends Effect {

    /**
     * Flurries is the mode used by the no-argument constructor.
     */
    public static final int BLIZZARD = 0;
    public static final int FLURRIES = 1;

    private BoundingBox boundingBox;
    private IBrush brush;
    private ICollisionObject collisionObject;
    
    private int mode;
    /**
     * Takes precedence over collisionObject and boundingBox when the kill influence is chosen.
     */
    private ITexturedCollisionObject texturedCollisionObject;

    //Whether to use a point particle system so only drawn with pixels
    private boolean usingPixels;

    public Snow() {
        this(FLURRIES);
    }

    public Snow(int aMode) {
        this(aMode, true);//defaults to using pixels
    }

    /**
     * The mode has no setter, so it is fixed after construction; usingPixels can still change
     * through setUsingPixels.
     */
    public Snow(int aMode, boolean usePixels) {
        super();
        this.mode = aMode;
        this.usingPixels = usePixels;
    }

    protected void applyCustomInfluences(IParticleSystem ps) {

        // Gravity is added in every mode.
        ps.addInfluence(new Gravity(1f));

        //Common
        //fade snowflakes in and out
        Color3f color = this.getParticleColor();
        // Points get a Color4f with alpha 1 and shapes get a Color3f; both use the same age curve.
        if (usingPixels) {
            ps.addInfluence(new ChangePointColor(
                    new Color4f(color.x, color.y, color.z, 1.0f),
                    new ParticleAgeAlpha(
                            //peak
                            0.0f, 0.05f,
                            //decay
                            .95f, 0.0f)));
        } else {
            ps.addInfluence(new ChangeShapeColor(color, new ParticleAgeAlpha(
                    //peak
                    0.0f, 0.05f,
                    //decay
                    .95f, 0.0f)));
        }

        // Kill targets are checked in order: textured collision object with the brush, plain
        // collision object, bounding box, and otherwise the no-argument Kill. Only the first
        // non-null one is used.
        IExternalInfluence kill = null;
        if (this.getTexturedCollisionObject() != null) {

            kill = new Kill(this.getTexturedCollisionObject(), this.getBrush());

        } else if (this.getCollisionObject() != null) {

            kill = new Kill(this.getCollisionObject());
        } else if (this.getBoundingBox() != null) {

            kill = new Kill(this.getBoundingBox());
        } else {
            //Default to kill outside of effect's local space
            kill = new Kill();//N.B. local space
        }

        // Only blizzard adds wind, along negative x with 0.5 angle and magnitude spread; flurries
        // and unknown modes add none.
        switch (mode) {

        case BLIZZARD:
            Wind wind = new Wind(
            //x wind
                    new Vector3f(-.1f, 0f, 0f),
                    //local angle spread
                    .5f,
                    //local magnitude spread
                    0.5f);
            ps.addInfluence(wind);
            break;

        case FLURRIES:
            break;
        }

        // Kill is added last, after any wind, whatever its target.
        ps.addInfluence(kill);

    }

    /**
     * The choice between point and shape systems reads usingPixels now, so changing the flag later
     * does not change a system that is already built.
     */
    protected IParticleSystem buildParticleSystem() {

        IParticleSystem particleSystem = null;
        Color3f particleColor = this.getParticleColor();
        Color3f varianceColor = this.getParticleColorVariance();
        if (usingPixels) {
            // Point particles start opaque black with all-zero color variance; the
            // ChangePointColor influence supplies the particle color.
            particleSystem = new PointParticleSystem(
                    this.getEmitter(),
                    new Color4f(0f, 0f, 0f, 1f),
                    new Color4f(),//all black initial color variance 
                    this.getManager());

        } else {

            IFactory factory = this.getFactory();
            particleSystem = new J3DParticleSystem(
                    this.getEmitter(),
                    factory,
                    this.getParticleParent(), 
                    this.getManager()
                    );
            
        }

        particleSystem.pause();
        // Stored before it is added as a child of the root branch group. That step casts the
        // system to a Java 3D Node, so a system that is not a Node would throw ClassCastException.
        setParticleSystem(particleSystem);

        //particle system configured based on template 
        this.getRootBranchGroup().addChild((Node) particleSystem);
        return particleSystem;

    }

    /**
     * @return the boundingBox
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * @return default white snow brush
     */
    private IBrush getBrush() {
        // Created once and reused; the field has no setter, so this default is the only brush.
        if (brush == null) {
            //default snow brush IBrush  
            brush = new EffectBrush(1, 1, 1f, 1f, 1f, .5f);
        }
        return brush;
    }

    /**
     * @return the collisionObject
     */
    public ICollisionObject getCollisionObject() {
        return collisionObject;
    }

    /**
     * Blizzard 10, flurries and unknown modes 5, tripled when drawing pixels, so a pixel blizzard
     * gets 30.
     */
    protected float getDefaultEmissionRate() {
        float rate = 0.0f;
        switch (mode) {

        case BLIZZARD:
            rate = 10.0f;
            break;

        case FLURRIES:
            rate = 5.0f;
            break;

        default:
            rate = 5.0f;
        }
        // Reads usingPixels at call time, so the flag must be set before the rate is first taken.
        if (usingPixels) {
            rate = rate * 3.0f;
        }
        return rate;
    }

    /**
     * Both modes use 5; only an unknown mode uses the superclass default.
     */
    protected float getDefaultEmissionRateVariance() {
        float variance = 0.0f;
        switch (mode) {

        case BLIZZARD:
            variance = 5.0f;
            break;

        case FLURRIES:
            variance = 5.0f;
            break;

        default:
            variance = super.getDefaultEmissionRateVariance();
        }
        return variance;
    }

    protected ParticleEmitter getDefaultEmitter() {
        ParticleEmitter pe = null;
        pe = new ParticleEmitter(this.getGenerationShape(),
                this.getEmissionRate(),
                this.getEmissionRateVariance(),
                this.getParticleLifeSpan(),
                this.getParticleLifeSpanVariance(),
                this.getLifeSpan()
        );
        return pe;
    }

    /**
     * One factory for both modes; its color variance comes from getParticleColorVariance, which is
     * zero by default.
     */
    protected IFactory getDefaultFactory() {

        FuzzBallFactory factory = new FuzzBallFactory(
                .1f, //small
                .05f, //light,fast
                new Color3f(),//will be over-written
                getParticleColorVariance(),
                1);//singular gait

        return factory;
    }

    /**
     * All three branches build the same disk, a PI/6 cone with both radii five times the scale,
     * e.g. 10 for a scale of 2.
     */
    protected IGenerationShape getDefaultGenerationShape() {
        IGenerationShape answer = null;
        switch (mode) {

        case BLIZZARD:
            answer = new DiskGenerationShape(
                    (float) (Math.PI / 6), //tight cone
                    this.getScale() * 5.0f,
                    this.getScale() * 5.0f,
                    this.getParticleSpeed(),
                    this.getParticleSpeedVariance());
            break;

        case FLURRIES:
            answer = new DiskGenerationShape(
                    (float) (Math.PI / 6), //tight cone
                    this.getScale() * 5.0f,
                    this.getScale() * 5.0f,
                    this.getParticleSpeed(),
                    this.getParticleSpeedVariance());
            break;

        default:
            answer = new DiskGenerationShape(
                    (float) (Math.PI / 6), //tight cone
                    this.getScale() * 5.0f,
                    this.getScale() * 5.0f,
                    this.getParticleSpeed(),
                    this.getParticleSpeedVariance());
        }
        return answer;
    }

    /**
     * White in every mode; with pixels this is the color the fade influence uses.
     */
    protected Color3f getDefaultParticleColor() {
        
        return new Color3f(1f, 1f, 1f);
    }

    protected Color3f getDefaultParticleColorVariance() {
        return new Color3f();
    }

    /**
     * 15 in every mode.
     */
    protected float getDefaultParticleLifeSpan() {
        float answer = 0.0f;
        switch (mode) {

        case BLIZZARD:
            answer = 15.0f;
            break;

        case FLURRIES:
            answer = 15.0f;
            break;

        default:
            answer = 15.0f;
        }
        return answer;
    }

    /**
     * 5 in every mode.
     */
    protected float getDefaultParticleLifeSpanVariance() {
        float answer = 0.0f;
        switch (mode) {

        case BLIZZARD:
            answer = 5.0f;
            break;

        case FLURRIES:
            answer = 5.0f;
            break;

        default:
            answer = 5.0f;
        }

        return answer;
    }

    /**
     * Negative, unlike the speeds in Smoke and Steam: with a scale of 2 this is -0.2.
     */
    protected float getDefaultParticleSpeed() {
        float answer = -0.1f * this.getScale();
        return answer;
    }

    /**
     * No speed variance in any mode.
     */
    protected float getDefaultParticleSpeedVariance() {
        return 0.0f;
    }

    /**
     * @return the texturedCollisionObject
     */
    public ITexturedCollisionObject getTexturedCollisionObject() {
        return texturedCollisionObject;
    }

    /**
     * @return whether drawn as points
     */
    public boolean isUsingPixels() {
        return usingPixels;
    }

    /**
     * @param boundingBox
     *            the boundingBox to set
     */
    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /**
     * @param collisionObject
     *            the collisionObject to set
     */
    public void setCollisionObject(ICollisionObject collisionObject) {
        this.collisionObject = collisionObject;
    }

    /**
     * @param texturedCollisionObject
     *            the texturedCollisionObject to set
     */
    public void setTexturedCollisionObject(
            ITexturedCollisionObject texturedCollisionObject) {
        this.texturedCollisionObject = texturedCollisionObject;
    }

    /**
     * @param aBoolean
     *            whether the particle system is drawn as pixels or shapes
     */
    public void setUsingPixels(boolean aBoolean) {
        // Read when defaults, influences and the particle system are built, so set it before
        // building.
        this.usingPixels = aBoolean;
    }

}
