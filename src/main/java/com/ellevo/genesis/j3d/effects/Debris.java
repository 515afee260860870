/*
 * Configures a particle effect that throws debris in one of three looks (dust, rocks or blood) by
 * overriding the default-value hooks inherited from Effect, each of which switches on the mode.
 * The mode picks the particle colour, life span, emission rate or count, speed, emission shape and
 * the factory that builds each particle. applyCustomInfluences then attaches fading, gravity and a
 * bounce influence to the particle system, and also adds that bounce under the root branch group.
 * Collision targets are taken in priority order: the textured collision object with the brush,
 * then the plain collision object, then the bounding box, then an unconfigured bounce. The copy
 * constructor lets a new instance be built from the same settings.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;
import com.ellevo.genesis.j3d.Bounce;
import com.ellevo.genesis.j3d.BounceShape;
import com.ellevo.genesis.j3d.CloudPuffFactory;
import com.ellevo.genesis.j3d.FadeShape;
import com.ellevo.genesis.j3d.Gravity;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.ITexturedCollisionObject;
import com.ellevo.genesis.j3d.RockFactory;
import com.ellevo.genesis.j3d.Scale;
import com.ellevo.genesis.j3d.ScorchBrush;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class Debris extends Effect
{
    /**
     * Some debris which looks like dust.
     */
    public static final int DUST = 0;
    /**
     * Some debris that looks like rocks.
     */
    public static final int ROCKS = 1;
    /**
     * Some debris that looks like blood.
     */
    public static final int BLOOD = 2;
    
    /**
     * One of DUST, ROCKS or BLOOD. Any other value falls to the default branches, where the
     * factory and generation shape are null and the speed is 0.
     */
    private int mode;
    /**
     * Built lazily by getBrush from the particle colour, then handed to the bounce influences that
     * use the textured collision object.
     */
    private IBrush brush;
    private ICollisionObject collisionObject;
    private ITexturedCollisionObject texturedCollisionObject;
    private List texturedCollisionObjects;
    /**
     * Limits the bounce's influence bounds when a collision object is set; with no collision
     * object it becomes the collision target itself.
     */
    private BoundingBox boundingBox;
    
    /**
     * Blank constructor.
     */
    public Debris()
    {
        this(DUST);
    }
    
    /**
     * Creates a new debris with the specified mode.  The mode specifies the look of the debris particles.
     */
    public Debris(int aMode)
    {
        setMode(aMode);
        // Selects number-based emission, so getDefaultEmitter builds a count-based emitter from
        // getNumberOfParticles instead of a rate-based one.
        setEmissionPolicyNumber();
    }
    
    /**
     * Copy constructor for cloning.
     * @param aTemplateDebris the debris whose settings are copied
     */
    protected Debris(Debris aTemplateDebris)
    {
        super(aTemplateDebris);
        setMode(aTemplateDebris.getMode());
        // getBrush creates a ScorchBrush on the template if it had none, so the template and the
        // copy end up sharing one brush instance; the box and collision objects are shared by
        // reference as well.
        setBrush(aTemplateDebris.getBrush());
        setBoundingBox(aTemplateDebris.getBoundingBox());
        setCollisionObject(aTemplateDebris.getCollisionObject());
        setTexturedCollisionObject(aTemplateDebris.getTexturedCollisionObject());
    }
    
    protected void applyCustomInfluences(IParticleSystem ps)
    {
        // Shared by the DUST and BLOOD branches; ROCKS uses a BounceShape instead.
        Bounce bounce = null;
        switch(getMode())
        {
            case DUST:
                ps.addInfluence(new FadeShape());
                ps.addInfluence(new Scale(4f));
                ps.addInfluence(new Gravity());
                  
                // The textured collision object wins over the plain one. In either case the
                // bounding box only narrows where the bounce acts, rather than replacing the
                // collision target.
                if (getTexturedCollisionObject() != null)
                {
                    bounce = new Bounce(getTexturedCollisionObject(), getBrush());
                    if (getBoundingBox() != null)
                        bounce.setInfluenceBounds(getBoundingBox());
                }
                else if (getCollisionObject() != null)
                {
                    bounce = new Bounce(getCollisionObject());
                    if (getBoundingBox() != null)
                        bounce.setInfluenceBounds(getBoundingBox());
                }
                else if (getBoundingBox() != null)
                    bounce = new Bounce(getBoundingBox());
                else
                    bounce = new Bounce();
                // Zero restitution and zero static friction make dust land without rebounding and
                // slide freely.
                bounce.setRestitution(0f);
                bounce.setStaticFriction(0f);
                ps.addInfluence(bounce);
                // The same bounce object is registered both as an influence and as a child of the
                // root branch group.
                getRootBranchGroup().addChild(bounce);
                break;
            case ROCKS:
                ps.addInfluence(new FadeShape(new ParticleAgeAlpha(0f, 0f, 0.9f, 0.1f)));
                ps.addInfluence(new Gravity());
                // Uses the same priority chain as dust but with a BounceShape, so the rocks keep
                // their shape when they bounce.
                BounceShape bounceShape = null;
                if (getTexturedCollisionObject() != null)
                {
                    bounceShape = new BounceShape(getTexturedCollisionObject(), getBrush());
                    if (getBoundingBox() != null)
                        bounceShape.setInfluenceBounds(getBoundingBox());
                }
                else if (getCollisionObject() != null)
                {
                    bounceShape = new BounceShape(getCollisionObject());
                    if (getBoundingBox() != null)
                        bounceShape.setInfluenceBounds(getBoundingBox());
                }
                else if (getBoundingBox() != null)
                    bounceShape = new BounceShape(getBoundingBox());
                else
                    bounceShape = new BounceShape();
                // Rocks rebound with 0.4 restitution and grip with 0.6 static friction, unlike
                // dust and blood, which never rebound.
                bounceShape.setRestitution(0.4f);
                bounceShape.setStaticFriction(0.6f);
                ps.addInfluence(bounceShape);
                getRootBranchGroup().addChild(bounceShape);
                break;
            case BLOOD:
                ps.addInfluence(new FadeShape());
                ps.addInfluence(new Scale(4f));
                ps.addInfluence(new Gravity());
                if (getTexturedCollisionObject() != null)
                {
                    // Blood passes two extra constructor arguments in every branch except the
                    // final plain Bounce(), which receives none. The restitution and friction set
                    // below apply in all cases.
                    bounce = new Bounce(getTexturedCollisionObject(), getBrush(), 0f, 0.5f);
                    if (getBoundingBox() != null)
                        bounce.setInfluenceBounds(getBoundingBox());
                }
                else if (getCollisionObject() != null)
                {
                    bounce = new Bounce(getCollisionObject(), 0f, 0.5f);
                    if (getBoundingBox() != null)
                        bounce.setInfluenceBounds(getBoundingBox());
                }
                else if (getBoundingBox() != null)
                    bounce = new Bounce(getBoundingBox(), 0f, 0.5f);
                else
                    bounce = new Bounce();
                bounce.setRestitution(0f);
                bounce.setStaticFriction(0.05f);
                ps.addInfluence(bounce);
                getRootBranchGroup().addChild(bounce);
            default:
                break;
        }
    }
    
    public BoundingBox getBoundingBox()
    {
        return boundingBox;
    }
    
    /**
     * Created once from the particle colour and a size argument of 24. Later colour changes do not
     * reach the brush unless setBrush(null) clears it first.
     */
    public IBrush getBrush()
    {
        if (brush == null)
        {
            Color3f c = getParticleColor();
            brush = new ScorchBrush(24, c.x, c.y, c.z);
        }
        return brush;
    }

    public ICollisionObject getCollisionObject()
    {
        return collisionObject;
    }

    protected Color3f getDefaultParticleColor()
    {
        // Unknown modes get the same dark grey as DUST.
        Color3f answer = null;
        switch(getMode())
        {
            case DUST:
                answer = new Color3f(0.1f, 0.1f, 0.1f);
                break;
            case ROCKS:
                answer = new Color3f(0.1f, 0.1f, 0f);
                break;
            case BLOOD:
                answer = new Color3f(0.68f, 0.05f, 0.08f);
                break;
            default:
                answer = new Color3f(0.1f, 0.1f, 0.1f);
                break;
        }
        return answer;
    }
    
    /**
     * BLOOD has no case of its own, so it takes the default 0.05 variance per channel. ROCKS uses
     * zero, so every rock gets exactly the base colour.
     */
    protected Color3f getDefaultParticleColorVariance()
    {
        Color3f answer = null;
        switch(getMode())
        {
            case DUST:
                answer = new Color3f(0.05f, 0.05f, 0.05f);
                break;
            case ROCKS:
                answer = new Color3f(0.0f, 0.0f, 0.0f);
                break;
            default:
                answer = new Color3f(0.05f, 0.05f, 0.05f);
                break;
        }
        return answer;
    }
    
    protected float getDefaultParticleLifeSpan()
    {
        // Dust and blood live 3 units and rocks 8. Combined with the 1.5 variance below, a dust
        // particle lives roughly 1.5 to 4.5.
        float answer = 3f;
        switch(getMode())
        {
            case DUST:
                answer = 3f;
                break;
            case ROCKS:
                answer = 8f;
                break;
            case BLOOD:
                answer = 3f;
                break;
            default:
                answer = 8f;
        }
        return answer;
    }
    
    protected float getDefaultParticleLifeSpanVariance()
    {
        float answer = 0f;
        switch(getMode())
        {
            case DUST:
                answer = 1.5f;
                break;
            case ROCKS:
                answer = 1.5f;
                break;
            case BLOOD:
                answer = 1.5f;
                break;
            default:
                answer = 1.5f;
        }
        return answer;
    }
    
    protected float getDefaultEmissionRate()
    {
        // Used only by the rate-based emitter. BLOOD falls into the default of 4.0.
        float rate = 0f;
        switch(getMode())
        {
            case DUST:
                rate = 8.5f;
                break;
            case ROCKS:
                rate = 3.5f;
                break;
            default:
                rate = 4.0f;
        }
        return rate;
    }
    
    protected float getDefaultEmissionRateVariance()
    {
        // BLOOD and unknown modes defer to Effect's default variance.
        float variance = 0f;
        switch(getMode())
        {
            case DUST:
                variance = 0f;
                break;
            case ROCKS:
                variance = 1.0f;
                break;
            default:
                variance = super.getDefaultEmissionRateVariance();
                break;
        }
        return variance;
    }

    /**
     * Reads the resolved getters rather than the defaults, so values set explicitly on the effect
     * take precedence over these per-mode defaults.
     */
    protected ParticleEmitter getDefaultEmitter()
    {
        ParticleEmitter pe = null;
        if (isEmissionPolicyNumber())
            pe = new ParticleEmitter(getGenerationShape(), getNumberOfParticles(), getParticleLifeSpan(), getParticleLifeSpanVariance(), getLifeSpan());
        else
            pe = new ParticleEmitter(getGenerationShape(), getEmissionRate(), getEmissionRateVariance(), getParticleLifeSpan(), getParticleLifeSpanVariance(), getLifeSpan());
        return pe;
    }
    
    protected IFactory getDefaultFactory()
    {
        // Dust and blood share a CloudPuffFactory sized 2 and 1 times the scale, while rocks use 1
        // and 0.5 times the scale. For example, a scale of 0.5 gives puffs of 1 and 0.5. Unknown
        // modes return null.
        IFactory debrisFactory;
        switch(getMode())
        {
            case DUST:
                debrisFactory = new CloudPuffFactory(2f * getScale(), 1f * getScale(), getParticleColor(), getParticleColorVariance(), 4, 0);
                break;
            case ROCKS:
                debrisFactory = new RockFactory(1f * getScale(), 0.5f * getScale(), getParticleColor(), getParticleColorVariance());
                break;
            case BLOOD:
                debrisFactory = new CloudPuffFactory(2f * getScale(), 1f * getScale(), getParticleColor(), getParticleColorVariance(), 4, 0);
                break;
            default:
                debrisFactory = null;
         }
         return debrisFactory;
    }
    
    protected float getDefaultParticleSpeed()
    {
        float speed = 0f;
        switch(getMode())
        {
            case DUST:
                speed = 5f;
                break;
            case ROCKS:
                // Rock speed scales with the effect but never drops below 1. A scale of 0.1 gives
                // 0.7, which is raised to 1; a scale of 2 gives 14.
                speed = Math.max(1f, 7f * getScale());
                break;
            case BLOOD:
                speed = 3f;
                break;
            default:
        }
        return speed;
    }

    
    
    protected float getDefaultParticleSpeedVariance()
    {
        float variance = 0f;
        switch(getMode())
        {
            case DUST:
                variance = 2.5f;
                break;
            case ROCKS:
                // Floored at 0.2. A scale of 0.05 gives 0.15, which is raised to 0.2.
                variance = Math.max(0.2f, 3f * getScale());
                break;
            case BLOOD:
                variance = 1.0f;
                break;
            default:
        }
        return variance;
    }
    
    protected IGenerationShape getDefaultGenerationShape()
    {
        // Dust and rocks pass π/2 as the first argument and blood passes π. Rocks also pass the
        // same orientation vector, π/3 on each axis, in both orientation slots.
        IGenerationShape gs = null;
        switch(getMode())
        {
            case DUST:
                gs = new PointGenerationShape((float)Math.PI / 2f, getParticleSpeed(), getParticleSpeedVariance());
                break;
            case ROCKS:
            {
                Vector3f orientation = new Vector3f((float)Math.PI / 3f, (float)Math.PI / 3f, (float)Math.PI / 3f);
                gs = new PointGenerationShape((float)Math.PI / 2f, getParticleSpeed(), getParticleSpeedVariance(), orientation, orientation);
                break;
            }
            case BLOOD:
                gs = new PointGenerationShape((float)Math.PI, getParticleSpeed(), getParticleSpeedVariance());
                break;
            default:
                gs = null;
        }
        return gs;
    }
    
    /**
     * Consulted for the count-based emitter: 20 for dust, 10 for rocks, 15 for blood, and 10 for
     * anything else.
     */
    public int getDefaultNumberOfParticles()
    {
        int answer = 10;
        switch(getMode())
        {
            case DUST:
                answer = 20;
                break;
            case ROCKS:
                answer = 10;
                break;
            case BLOOD:
                answer = 15;
                break;
            default:
                answer = 10;
                break;
        }
        return answer;
    }

    protected int getMode()
    {
        return mode;
    }

    public ITexturedCollisionObject getTexturedCollisionObject()
    {
        return texturedCollisionObject;
    }
    
    private List getTexturedCollisionObjects()
    {
        if (texturedCollisionObjects == null)
            texturedCollisionObjects = new ArrayList();
        return texturedCollisionObjects;
    }
    
    public void setBoundingBox(BoundingBox aBoundingBox)
    {
        boundingBox = aBoundingBox;
    }
    
    /**
     * Passing null makes the next getBrush call rebuild a ScorchBrush from the current particle
     * colour.
     */
    public void setBrush(IBrush aBrush)
    {
        brush = aBrush;
    }

    public void setCollisionObject(ICollisionObject aCollisionObject)
    {
        collisionObject = aCollisionObject;
    }

    protected void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setTexturedCollisionObject(ITexturedCollisionObject aTexturedCollisionObject)
    {
        texturedCollisionObject = aTexturedCollisionObject;
    }
}
