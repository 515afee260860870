/*
 * Rain effect in DOWN_POUR or DRIZZLE mode, drawn by a paused motion-blurred particle system
 * attached to the effect's root branch group. Mode changes only the emission rate, its variance
 * and whether wind is added; shape, life span, speed and color are the same for both. Particles
 * get gravity and one Kill influence whose target is picked from the textured collision object,
 * collision object or bounding box. Those setters must therefore be called before the influences
 * are applied.
 */
package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.DiskGenerationShape;
import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.ICollisionObject;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.j3d.Gravity;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.ITexturedCollisionObject;
import com.ellevo.genesis.j3d.Kill;
import com.ellevo.genesis.j3d.MotionBlurredParticleSystem;
import com.ellevo.genesis.j3d.Wind;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Node;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

public class Rain extends Effect{
	public static final int DOWN_POUR = 0;
	public static final int DRIZZLE		= 1;
	/**
	 * Set only by the constructor; DOWN_POUR and DRIZZLE are the only values with their own cases,
	 * and other values get rate 5 and the base-class rate variance.
	 */
	private int mode;
	/**
	 * Collision targets, checked in applyCustomInfluences in the order textured collision object,
	 * collision object, bounding box; the first non-null one is used.
	 */
	private BoundingBox boundingBox;
	private ICollisionObject collisionObject;
	private ITexturedCollisionObject texturedCollisionObject;
	/**
	 * Created lazily by getBrush and used only together with the textured collision object.
	 */
	private IBrush brush;
	
	/**
	 * Creates a drizzle.
	 */
	public Rain() {
		this(DRIZZLE);
	}
	/**
	 * Creates rain of the given mode.
	 */
	public Rain(int aMode) {
		mode = aMode;
	}
	/**
	 * Adds gravity, wind for a down pour, and a kill influence for the configured collision target.
	 */
	protected void applyCustomInfluences(IParticleSystem ps) {
		// Gravity is added for every mode before wind and kill, and the kill influence is added
		// last.
		ps.addInfluence(new Gravity(100f));
		IExternalInfluence kill = null;
		// Only one Kill is created: with a textured collision object set, the collision object and
		// bounding box are ignored even if set; with none set, Kill gets no target argument.
		if (getTexturedCollisionObject() != null) {
			kill = new Kill(getTexturedCollisionObject(), getBrush());
		} else if (getCollisionObject() != null) {
			kill = new Kill(getCollisionObject());
		} else if (getBoundingBox() != null) {
			kill = new Kill(getBoundingBox());
		} else {
			kill = new Kill();
		}
		switch (mode) {
			case DRIZZLE: 
				break;
			// DOWN_POUR has no break and falls into the empty default, so only the wind is added;
			// DRIZZLE and unknown modes add no wind.
			case DOWN_POUR:
				final Wind wind = new Wind(new Vector3f(-0.5f, 0, 0), 1f, 0.5f);
				ps.addInfluence(wind);
			default:
		}
		ps.addInfluence(kill);
	}

	/**
	 * @see Effect#buildParticleSystem
	 */
	protected IParticleSystem buildParticleSystem() {
		final Color3f color = getParticleColor();
		final Color3f variance = getParticleColorVariance();
		// Colors are RGBA: the particle color fully opaque, black with zero alpha, and the color
		// variance with zero alpha.
		final IParticleSystem ps = new MotionBlurredParticleSystem(getEmitter(), new Color4f(color.x, color.y, color.z, 1f), new Color4f(0f, 0f, 0f, 0f), new Color4f(variance.x, variance.y, variance.z, 0f), 2, getManager());
		// The system is paused before it is stored and attached to the root branch group; the Node
		// cast requires the system to be a scene graph node.
		ps.pause();
		setParticleSystem(ps);
		getRootBranchGroup().addChild((Node)ps);
		return ps;
	}
	
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}	
	
	/**
	 * Lazily creates the brush used when particles hit the textured collision object.
	 * @return IBrush
	 */
	private IBrush getBrush() {
		// The brush is created on first use and reused by later calls.
		if (brush == null) {
			brush = new EffectBrush(1,1,0.2f,0.2f,0.2f, 0.3f);
		}
		return brush;
	}
	/**
	 * @return ICollisionObject
	 */
	public ICollisionObject getCollisionObject() {
		return collisionObject;
	}
	/**
	 * @return float
	 */
	protected float getDefaultEmissionRate() {
		float rate;
		// DOWN_POUR emits 100, DRIZZLE 30, any other mode 5.
		switch (mode) {
			case DOWN_POUR:
				rate = 100f;
				break;
			case DRIZZLE:
				rate = 30f;
				break;
			default:
				rate = 5f;
				break;
		}
		return rate;
	}
	/**
	 * @return float
	 */
	protected float getDefaultEmissionRateVariance() {
		float variance;
		switch (mode) {
			// DRIZZLE varies by 5 around its rate of 30; other modes defer to the base class.
			case DOWN_POUR:
				variance = 0f;
				break;
			case DRIZZLE:
				variance = 5f;
				break;
			default:
				variance = super.getDefaultEmissionRateVariance();
				break;
		}
		return variance;
	}
	/**
	 * @return ParticleEmitter
	 */
	protected ParticleEmitter getDefaultEmitter() {
		// A new emitter is built on each call, always rate-based with the rate variance passed
		// through and a trailing 5.
		ParticleEmitter pe = new ParticleEmitter(getGenerationShape(), getEmissionRate(), getEmissionRateVariance(), getParticleLifeSpan(), getParticleLifeSpanVariance(), getLifeSpan(), 5);

		
		return pe;
	}
	/**
	 * @return IFactory
	 */
	protected IFactory getDefaultFactory() {
		// The motion-blurred system in buildParticleSystem is built from the emitter and colors
		// alone, without a factory.
		return null;
	}
	/**
	 * @return IGenerationShape
	 */
	protected IGenerationShape getDefaultGenerationShape() {
		// Every mode, not just DOWN_POUR, gets the same disk.
		IGenerationShape answer;
		switch (mode) {
			case DOWN_POUR:
				// π/6 radians is 30 degrees. Both branches build the same disk, with both size
				// arguments at 5 × scale.
				answer = new DiskGenerationShape((float) (Math.PI / 6), 5 * getScale(), 5* getScale(), getParticleSpeed(), getParticleSpeedVariance());
				break;
			default:
				answer = new DiskGenerationShape((float) (Math.PI / 6), 5* getScale(), 5 * getScale(), getParticleSpeed(), getParticleSpeedVariance());
				break;
		}
		return answer;
	}
	/**
	 * @return Color3f
	 */
	protected Color3f getDefaultParticleColor() {
		return new Color3f(0.63f, 0.79f, 0.89f);
	}
	/**
	 * @return Color3f
	 */
	protected Color3f getDefaultParticleColorVariance() {
		return new Color3f();
	}
	/**
	 * @return float
	 */
	protected float getDefaultParticleLifeSpan() {
		// 15 in every mode, with a variance of 5 below.
		float answer;
		switch (mode) {
			case DOWN_POUR:
				answer = 15;
				break;
			default:
				answer = 15;
				break;
		}
		return answer;
	}
	
	/**
	 * @return float
	 */
	protected float getDefaultParticleLifeSpanVariance() {
		float answer;
		switch (mode) {
			case DOWN_POUR:
				answer = 5f;
				break;
			default:
				answer = 5f;
				break;
		}
		return answer;
	}
	
	/**
	 * @return float
	 */
	protected float getDefaultParticleSpeed() {
		// Negative and proportional to scale: scale 10 gives -1, scale 0.5 gives -0.05.
		return -.1f * getScale();
	}
	/**
	 * @return float
	 */
	protected float getDefaultParticleSpeedVariance() {
		return 0;
	}
	/**
	 * Creates a motion blurred particle system for the given emitter.
	 */
	private IParticleSystem getEffectParticleSystem(ParticleEmitter pe) {
		// Uses the fixed color (0.63, 0.79, 0.89), equal to the default particle color, with zero
		// variance, and neither pauses nor attaches the system as buildParticleSystem does.
		IParticleSystem particleSystem = new MotionBlurredParticleSystem(pe, new Color4f(0.63f, 0.79f, 0.89f, 1f), new Color4f(0f, 0f, 0f, 0f), new Color4f(), 2, getManager());
		return particleSystem;
	}
	
	/**
	 * @return int
	 */
	protected int getParticleSystemType() {
		return 10;
	}
	/**
	 * @return ITexturedCollisionObject
	 */
	public ITexturedCollisionObject getTexturedCollisionObject() {
		return texturedCollisionObject;
	}
	/**
	 * @param aBoundingBox BoundingBox
	 */
	public void setBoundingBox(BoundingBox aBoundingBox) {
		// Read only when applyCustomInfluences runs, and used only when neither a textured
		// collision object nor a collision object is set.
		boundingBox = aBoundingBox;
	}
	/**
	 * @param aCollisionObject ICollisionObject
	 */
	public void setCollisionObject(ICollisionObject aCollisionObject) {
		// Takes priority over the bounding box but yields to a textured collision object.
		collisionObject = aCollisionObject;
	}
	/**
	 * @param newTexturedCollisionObject ITexturedCollisionObject
	 */
	public void setTexturedCollisionObject(ITexturedCollisionObject newTexturedCollisionObject) {
		// Highest-priority kill target; when set, the lazily created brush is passed along with
		// it.
		texturedCollisionObject = newTexturedCollisionObject;
	}
}
