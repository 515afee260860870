/*
 * Flame-like effect whose every default particle setting is chosen by switching on an integer mode
 * fixed at construction. The getDefault methods return color, color variance, emission rate, life
 * span, speed, generation shape and particle factory for the mode. Any value outside
 * CANDLE..SPACE_SHIP lands in default branches that match INFERNO's values, and so does INFERNO
 * itself where it has no case. applyCustomInfluences adds the mode's fade influence first, then
 * mode-specific emissive color, scale, color-change and vortex influences. EXPLOSION mode switches
 * the effect to number-based emission without respawning, and getDefaultEmitter honours that by
 * choosing the count-based ParticleEmitter constructor.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.DiskGenerationShape;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PerlinNoiseVariation;
import com.ellevo.genesis.common.PointGenerationShape;
import com.ellevo.genesis.j3d.ChangeShapeColor;
import com.ellevo.genesis.j3d.ChangeShapeEmissiveColor;
import com.ellevo.genesis.j3d.CloudPuffFactory;
import com.ellevo.genesis.j3d.FadeShape;
import com.ellevo.genesis.j3d.FuzzBallFactory;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.Scale;
import com.ellevo.genesis.j3d.Vortex;

import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

/**
 * a class to reproduce several kinds of fire like effects: candle, jet, fireplace, inferno, explosion, comet, space ship
 */
public class Flames extends Effect{
	/**
	 * Mode codes 0 to 6 passed to the constructor; each getDefault switch keys on them, and any
	 * other integer falls to the default branches.
	 */
	public static final int CANDLE 		= 0;
	public static final int JET				= 1;
	public static final int FIREPLACE		= 2;
	public static final int INFERNO		= 3;
	public static final int EXPLOSION		= 4;
	public static final int COMET			= 5;
	public static final int SPACE_SHIP		= 6;
	
	/**
	 * Set only by the constructors through setMode, so the mode cannot change after construction
	 * and every default is stable for an instance.
	 */
	private int mode;
	

	/**
	 * @see com.ellevo.genesis.j3d.effects.Effect#getDefaultParticleColor()
	 */
	protected Color3f getDefaultParticleColor() {
		// INFERNO has no case here and takes the default (0.8, 0, 0); getDefaultFactory passes
		// this value straight to its factories.
		Color3f color = null;
		switch (getMode()) {
		case CANDLE:
			color = new Color3f(0.49f, 0.18f, 0.18f);
			break;
		case JET:
			color = new Color3f(0.15f, 0.08f, 0.56f);
			break;
		case FIREPLACE:
			color = new Color3f(1f, 0.5f, 0.15f);
			break;
		case EXPLOSION:
			color = new Color3f(1f, 1f, 1f);
			break;
		case COMET:
			color = new Color3f(0.75f, 0, 0);
			break;
		case SPACE_SHIP:
			color = new Color3f(0.22f, 0.52f, 0.72f);
			break;
		default:
			color = new Color3f(0.8f, 0, 0);
			break;
		}
		return color;
	}
	
	/**
	 * @see com.ellevo.genesis.j3d.effects.Effect#getDefaultParticleColorVariance()
	 */
	protected Color3f getDefaultParticleColorVariance() {
		// A no-argument Color3f is zero, so CANDLE, JET, EXPLOSION and SPACE_SHIP get no color
		// variance; INFERNO again uses the default branch.
		Color3f color = null;
		switch (getMode()) {
		case CANDLE:
			color = new Color3f();
			break;
		case JET:
			color = new Color3f();
			break;
		case FIREPLACE:
			color = new Color3f(0f, 0.2f, 0.05f);
			break;
		case EXPLOSION:
			color = new Color3f(0,0,0);
			break;
		case COMET:
			color = new Color3f(0.2f, 0.3f, 0.0f);
			break;
		case SPACE_SHIP:
			color = new Color3f();
			break;
		default:
			color = new Color3f(0.2f, 0.2f, 0.0f);
			break;
		}
		return color;
	}
	
	/**
	 * Creates a fireplace.
	 */
	public Flames() {
		this(FIREPLACE);
	}
	
	/**
	 * Constructor a copy.
	 * @param aTemplate Flames
	 */
	protected Flames(Flames aTemplate)
	{
		// The base state is copied first and the mode afterwards; the EXPLOSION emission settings
		// made in the mode constructor are not reapplied here.
		super(aTemplate);
		setMode(aTemplate.getMode());
	}
	
	/**
	 * Creates flames of the given mode; explosions emit a fixed number of particles that are not respawned.
	 */
	public Flames(int aMode) {
		
		setMode(aMode);
		// Only EXPLOSION changes emission here: it switches to a fixed particle count, which
		// getDefaultEmitter reads, and turns off respawning of dead particles.
		if(aMode == EXPLOSION) {
			setEmissionPolicyNumber();
			setRespawningDeadParticles(false);
		}
	}
	
	/**
	 * Adds the mode specific influences to the particle system.
	 */
	protected void applyCustomInfluences(IParticleSystem ps)
	{
		// Fade is added before the mode-specific influences for every mode, including values with
		// no case below.
		ps.addInfluence(getFadeShape());
		
		switch (getMode()) {
		case CANDLE:
			// CANDLE's color change has four targets, the constructor target plus three added,
			// ending at (0.49, 0.18, 0.18), which equals the CANDLE default particle color.
			ps.addInfluence(new ChangeShapeEmissiveColor(new Color3f(.2f,.2f,.2f), new ParticleAgeAlpha(0f, .1f, .2f, .7f)));
			ps.addInfluence(new Scale(1f, 1f, new ParticleAgeAlpha(0f, .15f, 0f, .85f)));
			
			final Color3f target = new Color3f(0.78f, 0.18f, 0.18f);
			final ChangeShapeColor changeShapeColor = new ChangeShapeColor(target);
			changeShapeColor.addTargetColor(new Color3f(1f,1f,0.6f));
			changeShapeColor.addTargetColor(new Color3f(0.65f, 0.18f, 0.18f));
			changeShapeColor.addTargetColor(new Color3f(0.49f, 0.18f, 0.18f));
			ps.addInfluence(changeShapeColor);
			break;
		case JET:
			ps.addInfluence(new ChangeShapeEmissiveColor(new Color3f(.5f,.5f,.3f), new ParticleAgeAlpha(0f, .4f, 0f, .6f)));
			ps.addInfluence(new Scale(1f, 1f, new ParticleAgeAlpha(0f, 0f, 0f, 1f)));
			
			// JET runs through three colors, starting at (0.8, 0.8, 0.6) and ending at the same
			// (0.49, 0.18, 0.18) that CANDLE ends on, not at JET's own default color.
			final Color3f colorJet = new Color3f(0.8f,0.8f,.6f);
			final ChangeShapeColor changeShapeColorJet = new ChangeShapeColor(colorJet);
			changeShapeColorJet.addTargetColor(new Color3f(0.65f, 0.18f, 0.18f));
			changeShapeColorJet.addTargetColor(new Color3f(0.49f, 0.18f, 0.18f));
			ps.addInfluence(changeShapeColorJet);
			break;
		case FIREPLACE:
			ps.addInfluence(new ChangeShapeEmissiveColor(new Color3f(.3f, 0.18f, 0f), new ParticleAgeAlpha(0f, .1f, 0f, .9f)));
			ps.addInfluence(new Scale(1f, 1f, new ParticleAgeAlpha(0f, 0f, 0f, 1f)));
			
			// FIREPLACE has a single color target and adds no further ones.
			final Color3f switchColor = new Color3f(0.33f, 0.07f, 0.07f);
			final ChangeShapeColor switchColorChange = new ChangeShapeColor(switchColor);
			ps.addInfluence(switchColorChange);
			break;
		case INFERNO:
			ps.addInfluence(new ChangeShapeColor(new Color3f(0.2f, 0.0f, 0.0f)));
			
			ps.addInfluence(new ChangeShapeEmissiveColor(new Color3f(0, 0, 0), new ParticleAgeAlpha(0f, 1f, 0, 0)));
			ps.addInfluence(new Scale(1f, 1f, new ParticleAgeAlpha(.0f, 0f, 0.2f, .8f)));
			// The vortex starts disabled yet is both added as a child of this group and registered
			// with the particle system; each call of this method in INFERNO mode adds another
			// vortex child.
			final Vortex vortex = new Vortex(0, 0.1f, 20.5f, Math.PI/2d, 1f);
			vortex.setEnabled(false);
			addChild(vortex);
			ps.addInfluence(vortex);				
			break;
		case EXPLOSION:
			ps.addInfluence(new ChangeShapeEmissiveColor(new Color3f(0, 0, 0), new ParticleAgeAlpha(0f, 1f, 0, 0)));
			// EXPLOSION is the only mode whose Scale arguments are not both 1, using 0.1 and 5.
			ps.addInfluence(new Scale(0.1f, 5f, new ParticleAgeAlpha(.0f, 1f, 0, 0)));
			break;
		case COMET:
			// COMET passes no ParticleAgeAlpha to its emissive color change, unlike every other
			// mode here.
			ps.addInfluence(new ChangeShapeEmissiveColor(new Color3f(0, 0, 0)));
			ps.addInfluence(new Scale(1f, 1f, new ParticleAgeAlpha(0f, 0f, .4f, .6f)));
			break;
		case SPACE_SHIP:
			ps.addInfluence(new ChangeShapeEmissiveColor(new Color3f(.5f,.5f,.3f), new ParticleAgeAlpha(0f, .4f, 0f, .6f)));
			ps.addInfluence(new Scale(1f, 1f, new ParticleAgeAlpha(0f, 0f, 0f, 1f)));
			break;
		// Mode values outside the seven codes get only the fade influence.
		default:
			break;
		}
	}
	
	/**
	 * @see com.ellevo.genesis.j3d.effects.Effect#getDefaultEmissionRate()
	 */
	protected float getDefaultEmissionRate() {
		// Rates run from 4 for CANDLE to 60 for EXPLOSION; getDefaultEmitter takes the rate path
		// only when the emission policy is not number-based.
		float rate;
		switch (getMode()) {
		case CANDLE:
			rate = 4f;
			break;
		case JET:
			rate = 15f;
			break;
		case FIREPLACE:
			rate = 12f;
			break;
		case INFERNO:
			rate = 35f;
			break;
		case EXPLOSION:
			rate = 60f;
			break;
		case COMET:
			rate = 10f;
			break;
		case SPACE_SHIP:
			rate = 15f;
			break;
		default:
			rate = 35f;
			break;
		}
		return rate;
	}
	
	/**
	 * @see com.ellevo.genesis.j3d.effects.Effect#getDefaultEmitter()
	 */
	protected ParticleEmitter getDefaultEmitter() {
		ParticleEmitter pe = null;
        
        // The number policy passes the particle count and no rate; the other branch passes the
        // rate with a fixed rate variance of 0. Both share generation shape, particle life span,
        // its variance and the effect's own life span. For EXPLOSION the constructor has already
        // selected the first branch.
        if (isEmissionPolicyNumber()){
            pe = new ParticleEmitter(getGenerationShape(), getNumberOfParticles(), getParticleLifeSpan(), getParticleLifeSpanVariance(), getLifeSpan());
        } else {
            pe = new ParticleEmitter(getGenerationShape(), getEmissionRate(), 0f, getParticleLifeSpan(), getParticleLifeSpanVariance(), getLifeSpan());
        }
		return pe;
	}
	
	/**
	 * @see com.ellevo.genesis.j3d.effects.Effect#getDefaultFactory()
	 */
	protected IFactory getDefaultFactory() {
		IFactory factory = null;
		switch (getMode()) {
		case CANDLE:
			// Sizes scale with getScale: a CANDLE at scale 2 gets 0.1 × 2 = 0.2, while a FIREPLACE
			// gets 1.5 × 2 = 3 and 0.2 × 2 = 0.4. The mode's default colors are passed in
			// directly.
			factory = new FuzzBallFactory(0.1f * getScale(), 0f, getDefaultParticleColor(), getDefaultParticleColorVariance());
			break;
		case JET:
			factory = new FuzzBallFactory(getScale(), 0f, getDefaultParticleColor(), getDefaultParticleColorVariance());
			break;
		case FIREPLACE:
			factory = new CloudPuffFactory(1.5f * getScale(), 0.2f * getScale(), getDefaultParticleColor(), getDefaultParticleColorVariance(), 5, 1, 1);
			break;
		case INFERNO:
			factory = new CloudPuffFactory(2f * getScale(), 0.2f * getScale(), getDefaultParticleColor(), getDefaultParticleColorVariance(), new Color3f(0.8f, 0.0f, 0.0f), new Color3f(0.2f, 0.2f, 0.0f), new Color4f(0.5f, 0.4f, 0.0f, 1f), new Color4f(0.1f, 0.2f, 0.0f, 1f), 6, 1, 1);
			break;
		// EXPLOSION sets blend 1 on its factory right after building it, the only mode that calls
		// setBlend.
		case EXPLOSION:
			factory = new CloudPuffFactory(4f * getScale(), 2f * getScale(), getDefaultParticleColor(), getDefaultParticleColorVariance(), new Color3f(1f, 1f, 1f), new Color3f(), 6, 1, 3);
			((CloudPuffFactory)factory).setBlend(1d);
			break;
		case COMET:
			factory = new CloudPuffFactory(1f * getScale(), 0.3f * getScale(), getDefaultParticleColor(), getDefaultParticleColorVariance(), new Color3f(0.3f, 0.3f, 0.1f), new Color3f(0, 0, 0), 6, 1, 1);
			break;
		case SPACE_SHIP:
			factory = new FuzzBallFactory(getScale(), 0f, getDefaultParticleColor(), getDefaultParticleColorVariance());
			break;
		// Same factory arguments as INFERNO.
		default:
			factory = new CloudPuffFactory(2f * getScale(), 0.2f * getScale(), getDefaultParticleColor(), getDefaultParticleColorVariance(), new Color3f(0.8f, 0.0f, 0.0f), new Color3f(0.2f, 0.2f, 0.0f), new Color4f(0.5f, 0.4f, 0.0f, 1f), new Color4f(0.1f, 0.2f, 0.0f, 1f), 6, 1, 1);
			break;
		}
		return factory;
	}
	
	/**
	 * @see com.ellevo.genesis.j3d.effects.Effect#getDefaultGenerationShape()
	 */
	protected IGenerationShape getDefaultGenerationShape() {
		IGenerationShape shape;
		switch (getMode()) {
		case CANDLE:
			// Disk sizes scale too: at scale 1 CANDLE uses 0.006, FIREPLACE 0.8 plus Perlin noise
			// variation, INFERNO 1.5 and 0.5. Speed and speed variance come from the effect's
			// current values.
			shape = new DiskGenerationShape(0, 0.006f * getScale(), 0, getParticleSpeed(), getParticleSpeedVariance());
			break;
		case JET:
			shape = new DiskGenerationShape(0, 0.05f * getScale(), 0, getParticleSpeed(), getParticleSpeedVariance());
			break;
		case FIREPLACE:
			final DiskGenerationShape disk = new DiskGenerationShape(0, 0.8f * getScale(), 0, getParticleSpeed(), getParticleSpeedVariance()); 
			disk.setVariation(new PerlinNoiseVariation(PerlinNoiseVariation.FAST));
			shape = disk;
			break;
		case INFERNO:
			shape = new DiskGenerationShape(0, 1.5f * getScale(), 0.5f * getScale(), getParticleSpeed(), getParticleSpeedVariance());
			break;
		case EXPLOSION:
			// EXPLOSION and COMET emit from a point, with angle 2π for EXPLOSION and π/2 for
			// COMET; all other modes use disks.
			shape = new PointGenerationShape(2 * Math.PI, getParticleSpeed(), getParticleSpeedVariance());
			break;
		case COMET:
			shape = new PointGenerationShape(Math.PI / 2, getParticleSpeed(), getParticleSpeedVariance());
			break;
		case SPACE_SHIP:
			shape = new DiskGenerationShape(0, 0.05f * getScale(), 0, getParticleSpeed(), getParticleSpeedVariance());
			break;
		default:
			shape = new DiskGenerationShape(0, 1.5f * getScale(), 0.5f * getScale(), getParticleSpeed(), getParticleSpeedVariance());
			break;
		}
		return shape;
	}
	
	/**
	 * Returns the fade influence for the current mode.
	 * @return com.ellevo.genesis.common.IExternalInfluence
	 */
	private IExternalInfluence getFadeShape() {
		// COMET uses FadeShape's no-argument form; CANDLE and FIREPLACE share one curve, as do JET
		// and SPACE_SHIP, and INFERNO matches the default.
		IExternalInfluence ei;
		switch (getMode()) {
		case CANDLE:
			ei = new FadeShape(new ParticleAgeAlpha(0f, .3f, .1f, .6f)); break;
		case JET:
			ei = new FadeShape(new ParticleAgeAlpha(0f, 0, .3f, .7f)); break;
		case FIREPLACE:
			ei = new FadeShape(new ParticleAgeAlpha(0f, .3f, .1f, .6f)); break;
		case INFERNO:
			ei = new FadeShape(new ParticleAgeAlpha(0f, .1f, .1f, .8f)); break;
		case EXPLOSION:
			ei = new FadeShape(new ParticleAgeAlpha(0f, .3f, 0f, .7f)); break;
		case COMET:
			ei = new FadeShape(); break;
		case SPACE_SHIP:
			ei = new FadeShape(new ParticleAgeAlpha(0f, 0, .3f, .7f)); break;
		default:
			ei = new FadeShape(new ParticleAgeAlpha(0f, .1f, .1f, .8f));
		}
		return ei;
	}
	
	/**
	 * @return int
	 */
	private int getMode() {
		return mode;
	}
	
	/**
	 * @return float
	 */
	protected float getDefaultParticleLifeSpan() {
		// Life spans range from 0.4 for SPACE_SHIP to 3 for CANDLE and, unlike speeds and sizes,
		// do not depend on getScale.
		float lifeTime;
		switch (getMode()) {
		case CANDLE:
			lifeTime = 3f;
			break;
		case JET:
			lifeTime = 0.8f;
			break;
		case FIREPLACE:
			lifeTime = 1.5f;
			break;
		case INFERNO:
			lifeTime = 0.8f;
			break;
		case EXPLOSION:
			lifeTime = 0.6f;
			break;
		case COMET:
			lifeTime = 0.5f;
			break;
		case SPACE_SHIP:
			lifeTime = 0.4f;
			break;
		default:
			lifeTime = 0.8f;
			break;
		}
		return lifeTime;
	}
	
	/**
	 * @see com.ellevo.genesis.j3d.effects.Effect#getDefaultNumberOfParticles()
	 */
	protected int getDefaultNumberOfParticles() {
		// Four for every mode; getDefaultEmitter's count path reads getNumberOfParticles.
		return 4;
	}
	
	/**
	 * @return float
	 */
	protected float getDefaultParticleSpeed() {
		// Every mode but COMET multiplies by getScale: at scale 2 a JET gets 30 and a FIREPLACE 8,
		// while COMET stays 0.5.
		float speed;
		switch (getMode()) {
		case CANDLE:
			speed = 0.25f * getScale();
			break;
		case JET:
			speed = 15f * getScale();
			break;
		case FIREPLACE:
			speed = 4f * getScale();
			break;
		case INFERNO:
			speed = 6f * getScale();
			break;
		case EXPLOSION:
			speed = 7f * getScale();
			break;
		case COMET:
			speed = 0.5f ;
			break;
		case SPACE_SHIP:
			speed = 15f * getScale();
			break;
		default:
			speed = 6f * getScale();
			break;
		}
		return speed;
	}
	
	/**
	 * @return float
	 */
	protected float getDefaultParticleSpeedVariance() {
		// CANDLE, JET, COMET and SPACE_SHIP have no speed variance; the others scale with
		// getScale, so INFERNO at scale 2 gets 3.
		float speed;
		switch (getMode()) {
		case CANDLE:
			speed = 0f;
			break;
		case JET:
			speed = 0f;
			break;
		case FIREPLACE:
			speed = 0.3f * getScale();
			break;
		case INFERNO:
			speed = 1.5f * getScale();
			break;
		case EXPLOSION:
			speed = 0.5f * getScale();
			break;
		case COMET:
			speed = 0f;
			break;
		case SPACE_SHIP:
			speed = 0f;
			break;
		default:
			speed = 1.5f * getScale();
			break;
		}
		return speed;
	}
	
	/**
	 * @return float
	 */
	protected float getDefaultParticleLifeSpanVariance() {
		// Unscaled; JET, COMET and SPACE_SHIP get no life-span variance.
		float variance;
		switch (getMode()) {
		case CANDLE:
			variance = 0.3f;
			break;
		case JET:
			variance = 0f;
			break;
		case FIREPLACE:
			variance = 0.2f;
			break;
		case INFERNO:
			variance = 0.2f;
			break;
		case EXPLOSION:
			variance = 0.1f;
			break;
		case COMET:
			variance = 0f;
			break;
		case SPACE_SHIP:
			variance = 0f;
			break;
		default:
			variance = 0.2f;
			break;
		}
		return variance;
	}
	
	/**
	 * Sets the mode.
	 * @param mode The mode to set
	 */
	private void setMode(int mode) {
		// Private and called only from the constructors.
		this.mode = mode;
	}
}
