package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.Genesis;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.J3DParticleSystem;
import com.ellevo.genesis.j3d.MotionBlurredParticleSystem;
import com.ellevo.genesis.j3d.ParticleSystemManager;
import com.ellevo.genesis.j3d.PointParticleSystem;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

/**
 * An effect is the highest level component in Genesis. Effects contain particle
 * systems and ParticleEmitter objects. They are used to create sophisticated
 * effects such as fire, explosions or smoke by adding one or more particle
 * systems to an effect, setting up appropriate emitter properties and
 * influences on the particle systems then adding the entire effect to the scene
 * graph.
 * <P>
 * 
 * Since Effect is a subclass of Group it's important to remember that the
 * coordinates of the effect are position based on its local coordinate system.
 * These local coordinates are relative to any TransformGroup that the effect is
 * added to or any Geometry that the effect is attached to. This allows the
 * effect to remain at the location where it was created relative to the
 * TransformGroup or Geometry.
 *
 */
public abstract class Effect extends Group implements IEffect {
	private boolean							built;
	private boolean							debugging						= false;
	private float							delayTime;
	private int								emissionPolicy;
	private float							emissionRate;
	private float							emissionRateVariance;
	private ParticleEmitter					emitter;
	private IFactory						factory;
	private IGenerationShape				generationShape;
	// Used to specify how many seconds the effect should live.
	private float							lifeSpan;
	private ParticleSystemManager			manager;
	private int								managerPolicy;
	private int								numberOfParticles;
	private Color3f							particleColor;
	private Color3f							particleColorVariance;
	private float							particleLifeSpan;
	private float							particleLifeSpanVariance;
	private BranchGroup						particleParent;
	private float							particleSpeed;
	private float							particleSpeedVariance;
	private IParticleSystem					particleSystem;
	private boolean							respawningDeadParticles;
	private BranchGroup						rootBranchGroup;
	private float							scale;
	private Bounds							schedulingBounds;
	private Bounds							triggeringBounds;
	private int								triggeringBoundsEntryAction;
	private int								triggeringBoundsExitAction;
	private ArrayList						userInfluences;

	protected static final int				PARTICLE_SYSTEM_SHAPE			= 8;
	protected static final int				PARTICLE_SYSTEM_POINT			= 9;
	protected static final int				PARTICLE_SYSTEM_MOTION_BLURRED	= 10;
	public static final int					PLAY							= 0;
	public static final int					REWIND							= 1;
	public static final int					PAUSE							= 2;
	public static final int					STOP							= 3;
	private static final int				EMISSION_POLICY_RATE			= 4;
	private static final int				EMISSION_POLICY_NUMBER			= 5;
	// Specifies that the created ParticleSystemManager should be shared
	// by other particle systems.
	private static final int				MANAGER_POLICY_SHARED			= 6;
	// Specifies that the created ParticleSystemManager should not be shared
	// by other particle systems. If triggering bounds are in use then it is
	// a compulsary setting.
	private static final int				MANAGER_POLICY_UNIQUE			= 7;

	/**
	 * This method must be overridden in sub-classes to fix up the particle
	 * system ( provide influences for instance ) before it is used for
	 * rendering.
	 * 
	 * @param aParticleSystem
	 *            The particle system which will be used to render the effect.
	 */
	protected abstract void applyCustomInfluences( IParticleSystem aParticleSystem );

	/**
	 * The Effect constructor sets up some of the more common properties of an
	 * Effect making for easier overriding by sub-classes.
	 */
	public Effect() {
		// By default make the effect's children readable/extendable so that
		// people can modify a particle system once it's built.
		setCapability( Group.ALLOW_CHILDREN_READ );
		// Java 3D requires ALLOW_CHILDREN_READ for getAllChildren on a live group, which play,
		// pause, rewind and stop traverse. ALLOW_CHILDREN_EXTEND is required for addChild, which
		// getRootBranchGroup and addEffect use after the effect may be live.
		setCapability( Group.ALLOW_CHILDREN_EXTEND );
		// Set triggering bounds entry and exit action defaults.
		setTriggeringBoundsEntryAction( REWIND );
		setTriggeringBoundsExitAction( STOP );
		// Default to respawning dead particles
		setRespawningDeadParticles( true );
		// Setup the policy based default for emitter and ParticleSystemManager
		setEmissionRate( 0 );
		// -1 rather than 0 marks the variance as unset, because 0 is a usable variance.
		// getEmissionRateVariance swaps -1 for getDefaultEmissionRateVariance() on first read.
		setEmissionRateVariance( -1 );
		setEmissionPolicyRate();
		setScale( 1 );
		// When a user creates an effect then they can use freely specify any
		// triggering bounds. Triggering bounds necessitate the use of a ps
		// manager dedicated to this effect.
		setManagerPolicyUnique();
	}

	/**
	 * The copy constructor for effect. If the effect has not been built before
	 * then it is built at this point and each Effect instance is given a shared
	 * ParticleSystemManager.
	 * 
	 * @param anEffect
	 *            The Effect to copy.
	 */
	protected Effect( final Effect anEffect ) {
		this();
		// An effect must be built so that its particle system can be
		// duplicated
		if( !anEffect.isBuilt() ) anEffect.build();
		setParticleParent( anEffect.getParticleParent() );
		// The copy takes a clone of the source emitter, while the particle parent and factory are
		// the source's own instances.
		setEmitter( ( ParticleEmitter ) anEffect.getEmitter().clone() );
		setFactory( anEffect.getFactory() );
		setManagerPolicyShared();
		// The shared policy must be set before this call. Otherwise getManager() creates a unique
		// manager for the shape system, and getRootBranchGroup() attaches that manager to the
		// copy.
		buildParticleSystem();
		// Ensure that the effect is marked as built so that it is not
		// built twice.
		setBuilt( true );
		// Only the emission policy is copied. Rate, count, speed and colour fall back to this
		// subclass's defaults.
		if( anEffect.isEmissionPolicyNumber() ) setEmissionPolicyNumber();
		else setEmissionPolicyRate();
	}

	/**
	 * Add a child effect to this effect.
	 * 
	 * @param anEffect
	 *            The effect to add as a child.
	 */
	public void addEffect( final Effect anEffect ) {
		// An Effect is a Group, not a BranchGroup, so Java 3D accepts this only while this effect
		// is not live. A node can also have just one parent.
		addChild( anEffect );
	}

	/**
	 * Add a child effect to this effect using the translation specified by
	 * aTranslation.
	 * 
	 * @param anEffect
	 *            The effect to add as a child.
	 * @param aTranslation
	 *            The translation to apply to anEffect before it is added.
	 */
	public void addEffect( final Effect anEffect, final Vector3f aTranslation ) {
		// Java 3D accepts only a BranchGroup as a new child of a live group, so the effect is
		// wrapped in one.
		BranchGroup bg = new BranchGroup();
		bg.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
		TransformGroup tg = new TransformGroup();
		// Lets the play, pause, rewind and stop traversal enumerate this group's children once it
		// is live.
		tg.setCapability( TransformGroup.ALLOW_CHILDREN_READ );
		Transform3D t3d = new Transform3D();
		t3d.setTranslation( aTranslation );
		// The transform is set before attachment. Without ALLOW_TRANSFORM_WRITE, the translation
		// is fixed once the group is live.
		tg.setTransform( t3d );
		tg.addChild( anEffect );
		bg.addChild( tg );
		addChild( bg );
	}

	/**
	 * Add an influence to the particle system. If the particle system is not at
	 * the point of actually being built or rendering then the IExternalInfluence
	 * will be added at render time along with any user specified influences.
	 * 
	 * @param anInfluence
	 *            The influence to apply to the particle system.
	 */
	public void addInfluence( final IExternalInfluence anInfluence ) {
		getUserInfluences().add( anInfluence );
		// If we have already setup a psystem then we had better add the
		// influence directly to it.
		if( isBuilt() ) getParticleSystem().addInfluence( anInfluence );
	}

	/**
	 * This method adds user specified influences to the particle system.
	 */
	private void addUserInfluences() {
		IParticleSystem ps = getParticleSystem();
		int size = getUserInfluences().size();
		for( int i = 0; i < size; i++ ) {
			IExternalInfluence ei = ( IExternalInfluence ) getUserInfluences().get( i );
			ps.addInfluence( ei );
		}
	}

	/**
	 * Add the specified list of influences.
	 * 
	 * @param aList
	 *            An ArrayList containing influences to add.
	 */
	private void addUserInfluences( final ArrayList aList ) {
		getUserInfluences().addAll( aList );
	}

	/**
	 * Multiplies the Effect's particle life span and its variance by
	 * aMultiplier.
	 * 
	 * @param aMultiplier
	 *            A time multiplier to apply to the particle life span
	 */
	public void adjustParticleLifeSpan( final float aMultiplier ) {
		setParticleLifeSpan( getParticleLifeSpan() * aMultiplier );
		setParticleLifeSpanVariance( getParticleLifeSpanVariance() * aMultiplier );
	}

	/**
	 * Multiplies the Effect's particle count or emission rate by aMultiplier.
	 * 
	 * @param aMultiplier
	 *            A multiplier to apply to the particle count or emission rate.
	 */
	public void adjustParticles( final float aMultiplier ) {
		// Adjust the number of particles
		if( isEmissionPolicyNumber() ) setNumberOfParticles( ( int ) ( getNumberOfParticles() * aMultiplier ) );
		else setEmissionRate( getEmissionRate() * aMultiplier );
	}

	/**
	 * Multiplies the Effect's particle speed and its variance by aMultiplier.
	 * 
	 * @param aMultiplier
	 *            A multiplier to apply to the particle speed
	 */
	public void adjustParticleSpeed( final float aMultiplier ) {
		// Adjust the particle speed.
		setParticleSpeed( getParticleSpeed() * aMultiplier );
		// A multiplier of 0 stores 0, which the getters read as unset and replace with the
		// defaults.
		setParticleSpeedVariance( getParticleSpeedVariance() * aMultiplier );
	}

	/**
	 * Build this effect. Once the effect has been built you should not do
	 * anything un-thread safe to the effect's ParticleSystem directly. Building
	 * the effect creates the ParticleSystem and adds influences specific to the
	 * Effect. If the effect has already been built then this call has no
	 * effect.
	 */
	public void build() {
		if( !isBuilt() ) {
			// Custom influences are added before user influences, so user influences come later in
			// the particle system's list.
			applyCustomInfluences( buildParticleSystem() );
			// Now that the ps has been setup we add the user specified
			// influences after the custom ones.
			addUserInfluences();
			setBuilt( true );
		}
	}

	/**
	 * This method creates a particle system, adds it to the root branch group
	 * and puts the particle system into the paused state.
	 * 
	 * @return The particle system that was created.
	 */
	protected IParticleSystem buildParticleSystem() {
		IParticleSystem ps = null;
		// The type must be one of the three PARTICLE_SYSTEM_ constants. Any other value leaves ps
		// null, and pause() then throws a NullPointerException. Only the shape system receives the
		// factory, particle parent and manager.
		switch( getParticleSystemType() ) {
			case Effect.PARTICLE_SYSTEM_SHAPE:
				ps = new J3DParticleSystem( getEmitter(), getFactory(), getParticleParent(), getManager() );
				break;
			case Effect.PARTICLE_SYSTEM_POINT:
				ps = new PointParticleSystem( getEmitter() );
				break;
			case Effect.PARTICLE_SYSTEM_MOTION_BLURRED:
				ps = new MotionBlurredParticleSystem( getEmitter() );
				break;
		}
		// The system is paused before it is attached, so it does not run until play() is called.
		ps.pause();
		setParticleSystem( ps );
		// Every IParticleSystem implementation used here must be a Java 3D Node, or this cast
		// fails.
		getRootBranchGroup().addChild( ( Node ) ps );
		return ps;
	}

	/**
	 * Particle systems for the effect can be thought of as being a sack of
	 * potential particles (if the emission policy is rate). Each particle system
	 * host specifies its own default for the rate at which these potential
	 * particles will be tapped.
	 * 
	 * @return The particle creation rate per second.
	 */
	protected abstract float getDefaultEmissionRate();

	/**
	 * Returns the default emission rate variance for the Effect.
	 * 
	 * @return The default emission rate variance.
	 */
	protected float getDefaultEmissionRateVariance() {
		// By default scale the default emission rate by the library's variance.
		return getDefaultEmissionRate() * Genesis.VARIANCE;
	}

	/**
	 * Returns the default ParticleEmitter for the effect.
	 * 
	 * @return The default ParticleEmitter for this effect.
	 */
	protected abstract ParticleEmitter getDefaultEmitter();

	/**
	 * Returns the default factory.
	 * 
	 * @return A default ParticleSystemFactory instance.
	 */
	protected abstract IFactory getDefaultFactory();

	/**
	 * Returns the default generation shape for the Effect.
	 * 
	 * @return the default generation shape.
	 */
	protected abstract IGenerationShape getDefaultGenerationShape();

	/**
	 * Returns the default life span for the effect.
	 * 
	 * @return The default Effect life-span.
	 */
	protected float getDefaultLifeSpan() {
		return Float.MAX_VALUE;
	}

	/**
	 * Particle systems can generate particles based on a rate or by the total
	 * number of particles that they should generate within a certain time. By
	 * default this value should return '1'. This number is also linked to the
	 * particle system emitter policy that is specified.
	 * 
	 * @return The default number of particles the particle system should
	 *         generate.
	 */
	protected int getDefaultNumberOfParticles() {
		return 1;
	}

	/**
	 * Returns the default particle color.
	 * 
	 * @return The default Particle Color.
	 */
	protected abstract Color3f getDefaultParticleColor();

	/**
	 * Returns the default particle color variance.
	 * 
	 * @return The default particle color variance.
	 */
	protected abstract Color3f getDefaultParticleColorVariance();

	/**
	 * Returns the default particle life span.
	 * 
	 * @return The default particle life span.
	 */
	protected abstract float getDefaultParticleLifeSpan();

	/**
	 * Returns the default particle life span variance.
	 * 
	 * @return The default particle life span variance.
	 */
	protected abstract float getDefaultParticleLifeSpanVariance();

	/**
	 * Returns the default particle speed.
	 * 
	 * @return The default particle speed.
	 */
	protected abstract float getDefaultParticleSpeed();

	/**
	 * Returns the default particle speed variance.
	 * 
	 * @return The default particle speed variance.
	 */
	protected abstract float getDefaultParticleSpeedVariance();

	/**
	 * @return The delay time in seconds before the effect should be activated.
	 */
	public float getDelayTime() {
		return delayTime;
	}

	/**
	 * Get the particle emission rate.
	 * 
	 * @return The particle emission rate.
	 */
	public float getEmissionRate() {
		// 0 means unset, so setEmissionRate(0) or adjustParticles(0) under the rate policy
		// restores the default rate.
		if( emissionRate == 0 ) emissionRate = getDefaultEmissionRate();
		return emissionRate;
	}

	/**
	 * Get the particle emission rate variance.
	 * 
	 * @return The particle emission rate variance.
	 */
	public float getEmissionRateVariance() {
		if( emissionRateVariance == -1 ) emissionRateVariance = getDefaultEmissionRateVariance();
		return emissionRateVariance;
	}

	/**
	 * Returns the ParticleEmitter for this effect.
	 * 
	 * @return The ParticleEmitter for this effect.
	 */
	public ParticleEmitter getEmitter() {
		if( emitter == null ) {
			// The respawn flag and delay time are copied only when the default emitter is created.
			// Later calls to setRespawningDeadParticles or setDelayTime do not reach an existing
			// emitter, nor does an emitter passed to setEmitter receive them.
			emitter = getDefaultEmitter();
			// Set up some default settings not generally provided by emitters
			emitter.setRespawningDeadParticles( isRespawningDeadParticles() );
			emitter.setDelayTime( getDelayTime() );
		}
		return emitter;
	}

	/**
	 * Get the current particle system factory that is used to create particles.
	 * 
	 * @return A ParticleSystemFactory
	 */
	protected IFactory getFactory() {
		if( factory == null ) {
			factory = getDefaultFactory();
			// The debugging flag is applied only to the default factory. A factory given to
			// setFactory keeps its own setting.
			factory.setDebugging( isDebugging() );
		}
		return factory;
	}

	/**
	 * Returns the IGenerationShape associated with the Effect.
	 * 
	 * @return The generation shape of the Effect.
	 */
	public IGenerationShape getGenerationShape() {
		if( generationShape == null ) generationShape = getDefaultGenerationShape();
		return generationShape;
	}

	/**
	 * Used to specify how many seconds the effect should live.
	 * 
	 * @return the lifeSpan
	 */
	public float getLifeSpan() {
		// Float.MAX_VALUE is used as "lives forever".
		if( lifeSpan == 0 ) lifeSpan = getDefaultLifeSpan();
		return lifeSpan;
	}

	/**
	 * Returns the ParticleSystemManager that will be used by this effect.
	 * 
	 * @return A ParticleSystemManager.
	 */
	public ParticleSystemManager getManager() {
		// The manager is created once, using the policy, scheduling bounds and triggering bounds
		// in force at that moment. Changing any of them afterwards does not affect an existing
		// manager.
		if( manager == null ) {
			if( isManagerPolicyUnique() ) {
				manager = ParticleSystemManager.newInstance();
				manager.setSchedulingBounds( getSchedulingBounds() );
				// A unique manager might have triggering bounds
				if( getTriggeringBounds() != null ) {
					manager.setTriggeringBounds( getTriggeringBounds() );
					manager.setTriggeringBoundsEntryAction( getTriggeringBoundsEntryAction() );
					manager.setTriggeringBoundsExitAction( getTriggeringBoundsExitAction() );
				}
			}
			else manager = ParticleSystemManager.getCurrent();
		}
		return manager;
	}

	/**
	 * Get the particle count (if any ). This corresponds to the particle count
	 * expected by the emitter.
	 * 
	 * @return The number of particles that should be generated by the particle
	 *         system.
	 */
	public int getNumberOfParticles() {
		if( numberOfParticles == 0 ) numberOfParticles = getDefaultNumberOfParticles();
		return numberOfParticles;
	}

	/**
	 * Returns the particle color.
	 * 
	 * @return The particle color.
	 */
	public Color3f getParticleColor() {
		if( particleColor == null ) particleColor = getDefaultParticleColor();
		return particleColor;
	}

	/**
	 * Returns the particle color variance.
	 * 
	 * @return The particle color variance.
	 */
	public Color3f getParticleColorVariance() {
		if( particleColorVariance == null ) particleColorVariance = getDefaultParticleColorVariance();
		return particleColorVariance;
	}

	/**
	 * Returns the particle lifetime in seconds.
	 * 
	 * @return The particle lifetime in seconds.
	 */
	public float getParticleLifeSpan() {
		// 0 means unset, so an explicit 0 is replaced by the default on the next read. The same
		// holds for the other zero-checked getters below.
		if( particleLifeSpan == 0 ) particleLifeSpan = getDefaultParticleLifeSpan();
		return particleLifeSpan;
	}

	/**
	 * Returns the particle lifetime variance.
	 * 
	 * @return The particle lifetime variance in seconds.
	 */
	public float getParticleLifeSpanVariance() {
		if( particleLifeSpanVariance == 0 ) particleLifeSpanVariance = getDefaultParticleLifeSpanVariance();
		return particleLifeSpanVariance;
	}

	/**
	 * Returns the BranchGroup that particles of this effect are added to.
	 * 
	 * @return The BranchGroup used to hold visible particles.
	 */
	public BranchGroup getParticleParent() {
		return particleParent;
	}

	/**
	 * Returns the particle speed in metres/seconds.
	 * 
	 * @return The particle speed.
	 */
	public float getParticleSpeed() {
		if( particleSpeed == 0 ) particleSpeed = getDefaultParticleSpeed();
		return particleSpeed;
	}

	/**
	 * Returns the particle speed variance in metres/seconds.
	 * 
	 * @return The particle speed variance.
	 */
	public float getParticleSpeedVariance() {
		if( particleSpeedVariance == 0 ) particleSpeedVariance = getDefaultParticleSpeedVariance();
		return particleSpeedVariance;
	}

	/**
	 * Returns the particle system used by this effect.
	 * 
	 * @return The effect's particle system.
	 */
	private IParticleSystem getParticleSystem() {
		return particleSystem;
	}

	/**
	 * Get the type of particle system that the effect should use, this is used
	 * at build time to construct a particle system (so change early!).
	 * 
	 * @return One of the PARTICLE_SYSTEM_* types.
	 */
	protected int getParticleSystemType() {
		return PARTICLE_SYSTEM_SHAPE;
	}

	/**
	 * Get the branch group that hosts the particle system.
	 * 
	 * @return The BranchGroup associated with this effect.
	 */
	protected BranchGroup getRootBranchGroup() {
		if( rootBranchGroup == null ) {
			rootBranchGroup = new BranchGroup();
			// Lets the play, pause, rewind and stop traversal enumerate the manager and particle
			// system once live.
			rootBranchGroup.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
			// The manager is added first; the particle system is added when
			// the effect is built.
			if( isManagerPolicyUnique() ) rootBranchGroup.addChild( getManager() );
			addChild( rootBranchGroup );
		}
		return rootBranchGroup;
	}

	/**
	 * Returns the Effect's scale.
	 * 
	 * @return The scale of the Effect.
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * Returns the Effect's scheduling bounds.
	 * 
	 * @return Bounds This effect schedules itself and its particle system
	 *         behaviors within. By default a BoundingSphere with a radius of
	 *         Double.POSITIVE_INFINITY is used.
	 */
	public Bounds getSchedulingBounds() {
		if( schedulingBounds == null ) {
			// For effects we should be able to default to a BoundingSphere with
			// infinite bounds as the default unless otherwise set.
			schedulingBounds = new BoundingSphere();
			( ( BoundingSphere ) schedulingBounds ).setRadius( Double.POSITIVE_INFINITY );
		}
		return schedulingBounds;
	}

	/**
	 * Returns the triggering bounds for this effect.
	 * 
	 * @return The triggering bounds for this effect.
	 */
	public Bounds getTriggeringBounds() {
		return triggeringBounds;
	}

	/**
	 * Obtain the triggering bounds entry action. This defaults to 1. Valid
	 * entry actions are 0 to 3.
	 * 
	 * @return The entry action.
	 */
	public int getTriggeringBoundsEntryAction() {
		return triggeringBoundsEntryAction;
	}

	/**
	 * Get the action that should be taken when the viewer exits the triggering
	 * bounds. This defaults to 3. Valid exit actions are 0 to 3.
	 * 
	 * @return The exit action.
	 */
	public int getTriggeringBoundsExitAction() {
		return triggeringBoundsExitAction;
	}

	/**
	 * Returns the user influences for this effect.
	 * 
	 * @return An ArrayList of IExternalInfluence objects.
	 */
	protected ArrayList getUserInfluences() {
		if( userInfluences == null ) userInfluences = new ArrayList();
		return userInfluences;
	}

	/**
	 * @return Is this effect built?
	 */
	protected boolean isBuilt() {
		return built;
	}

	/**
	 * Is the effect starting up in debugging mode?
	 * 
	 * @return boolean.
	 */
	public boolean isDebugging() {
		return debugging;
	}

	/**
	 * The emission policy tells the effect how to generate particles for
	 * rendering.
	 * 
	 * @return boolean
	 */
	public boolean isEmissionPolicyNumber() {
		if( emissionPolicy == EMISSION_POLICY_NUMBER ) return true;
		return false;
	}

	/**
	 * The emission policy tells the effect how to generate particles for
	 * rendering.
	 * 
	 * @return boolean
	 */
	public boolean isEmissionPolicyRate() {
		if( emissionPolicy == EMISSION_POLICY_RATE ) return true;
		return false;
	}

	/**
	 * The manager policy specifies whether the ParticleSystemManager should be
	 * shared by other effects or is to be used only by this effect. Setting
	 * triggering bounds makes the manager unique.
	 * 
	 * @return boolean
	 */
	public boolean isManagerPolicyShared() {
		if( managerPolicy == MANAGER_POLICY_SHARED ) return true;
		return false;
	}

	/**
	 * The manager policy specifies whether the ParticleSystemManager should be
	 * shared by other effects or is to be used only by this effect. Setting
	 * triggering bounds makes the manager unique.
	 * 
	 * @return boolean
	 */
	public boolean isManagerPolicyUnique() {
		if( managerPolicy == MANAGER_POLICY_UNIQUE ) return true;
		return false;
	}

	/**
	 * Is the effect starting up in respawning mode?
	 * 
	 * @return boolean.
	 */
	public boolean isRespawningDeadParticles() {
		return respawningDeadParticles;
	}

	/**
	 * Pause the effect's particle system.
	 */
	public void pause() {
		// Building first ensures a particle system exists to receive the call.
		build();
		Enumeration children = getAllChildren();
		while( children.hasMoreElements() ) {
			Node child = ( Node ) children.nextElement();
			pause( child );
		}
	}

	private void pause( Node aNode ) {
		// Particle systems are matched first, so their own children are not traversed. Effect must
		// be tested before Group because every Effect is a Group: nested effects then build
		// themselves and handle their own children.
		if( aNode instanceof IParticleSystem ) {
			IParticleSystem ps = ( IParticleSystem ) aNode;
			ps.pause();
			return;
		}
		if( aNode instanceof IExternalInfluence ) {
			IExternalInfluence influence = ( IExternalInfluence ) aNode;
			influence.setEnabled( false );
			return;
		}
		if( aNode instanceof Effect ) {
			Effect effect = ( Effect ) aNode;
			effect.pause();
			return;
		}
		if( aNode instanceof Group ) {
			Group group = ( Group ) aNode;
			Enumeration children = group.getAllChildren();
			while( children.hasMoreElements() ) {
				Node child = ( Node ) children.nextElement();
				pause( child );
			}
			return;
		}
	}

	/**
	 * Play the effect's particle system.
	 */
	public void play() {
		build();
		Enumeration children = getAllChildren();
		while( children.hasMoreElements() ) {
			Node child = ( Node ) children.nextElement();
			play( child );
		}
	}

	private void play( Node aNode ) {
		if( aNode instanceof IParticleSystem ) {
			IParticleSystem ps = ( IParticleSystem ) aNode;
			ps.play();
			return;
		}
		if( aNode instanceof IExternalInfluence ) {
			IExternalInfluence influence = ( IExternalInfluence ) aNode;
			influence.setEnabled( true );
			return;
		}
		if( aNode instanceof Effect ) {
			Effect effect = ( Effect ) aNode;
			effect.play();
			return;
		}
		if( aNode instanceof Group ) {
			Group group = ( Group ) aNode;
			Enumeration children = group.getAllChildren();
			while( children.hasMoreElements() ) {
				Node child = ( Node ) children.nextElement();
				play( child );
			}
			return;
		}
	}

	/**
	 * Rewind the effect's particle system.
	 */
	public void rewind() {
		build();
		Enumeration children = getAllChildren();
		while( children.hasMoreElements() ) {
			Node child = ( Node ) children.nextElement();
			rewind( child );
		}
	}

	private void rewind( Node aNode ) {
		if( aNode instanceof IParticleSystem ) {
			IParticleSystem ps = ( IParticleSystem ) aNode;
			ps.rewind();
			return;
		}
		// Rewinding disables influences just as pause does. Only play() enables them again.
		if( aNode instanceof IExternalInfluence ) {
			IExternalInfluence influence = ( IExternalInfluence ) aNode;
			influence.setEnabled( false );
			return;
		}
		if( aNode instanceof Effect ) {
			Effect effect = ( Effect ) aNode;
			effect.rewind();
			return;
		}
		if( aNode instanceof Group ) {
			Group group = ( Group ) aNode;
			Enumeration children = group.getAllChildren();
			while( children.hasMoreElements() ) {
				Node child = ( Node ) children.nextElement();
				rewind( child );
			}
			return;
		}
	}

	/**
	 * Flag the effect as built or otherwise.
	 * 
	 * @param aBoolean
	 *            Flag indicating if the effect is built or otherwise.
	 */
	private void setBuilt( final boolean aBoolean ) {
		built = aBoolean;
	}

	/**
	 * Set the effect in debugging mode or otherwise.
	 * 
	 * @param aBoolean
	 *            the debugging flag to set
	 */
	public void setDebugging( final boolean aBoolean ) {
		this.debugging = aBoolean;
	}

	/**
	 * If the effect supports a delayed entering state then you can set when it
	 * enters the scene.
	 * 
	 * @param dt
	 *            A delay time in seconds.
	 */
	public void setDelayTime( final float dt ) {
		delayTime = dt;
	}

	/**
	 * Emit a certain number of particles from the effect.
	 */
	public void setEmissionPolicyNumber() {
		emissionPolicy = EMISSION_POLICY_NUMBER;
	}

	/**
	 * Emit particles at a certain rate from the effect.
	 */
	public void setEmissionPolicyRate() {
		emissionPolicy = EMISSION_POLICY_RATE;
	}

	/**
	 * Set the particle emission rate for this effect.
	 * 
	 * @param anEmissionRate
	 *            A new rate at which particles should be emitted.
	 */
	public void setEmissionRate( final float anEmissionRate ) {
		this.emissionRate = anEmissionRate;
	}

	/**
	 * Set the particle emission rate variance for this effect.
	 * 
	 * @param anEmissionRateVariance
	 *            A new variance of the rate at which particles are emitted.
	 */
	public void setEmissionRateVariance( final float anEmissionRateVariance ) {
		this.emissionRateVariance = anEmissionRateVariance;
	}

	/**
	 * Sets the ParticleEmitter for this effect.
	 * 
	 * @param emitter
	 *            A ParticleEmitter.
	 */
	protected void setEmitter( final ParticleEmitter emitter ) {
		this.emitter = emitter;
	}

	/**
	 * Set the particle system factory for this effect.
	 * 
	 * @param aFactory
	 *            A new particle system factory to use to generate new particles.
	 */
	public void setFactory( final IFactory aFactory ) {
		factory = aFactory;
	}

	/**
	 * Each particle system uses a shape to define the space into which new
	 * particles are born.
	 * 
	 * @param generationShape
	 *            the generationShape to set
	 */
	public void setGenerationShape( final IGenerationShape generationShape ) {
		this.generationShape = generationShape;
	}

	/**
	 * Set how long the effect should live. To set it to live forever simply set
	 * it to Float.MAX_VALUE. If the effect is already built the emitter's life
	 * span is updated as well.
	 * 
	 * @param aLifeSpan
	 *            How long the effect should live.
	 */
	public void setLifeSpan( final float aLifeSpan ) {
		lifeSpan = aLifeSpan;
		// Before build only the field changes. Afterwards the new value is also pushed to the
		// emitter.
		if( isBuilt() ) getEmitter().setLifeSpan( aLifeSpan );
	}

	/**
	 * Sets the ParticleSystemManager for this effect.
	 * 
	 * @param aManager
	 *            A new ParticleSystemManager for use by this effect.
	 */
	protected void setManager( final ParticleSystemManager aManager ) {
		manager = aManager;
	}

	/**
	 * Set the manager policy to share. When the manager policy is set to share
	 * then the ParticleSystemManager used by the effect will be shared with all
	 * other effects. Note that setting triggering bounds sets the manager
	 * policy to unique.
	 */
	public void setManagerPolicyShared() {
		managerPolicy = MANAGER_POLICY_SHARED;
	}

	/**
	 * Set the manager policy to unique. When the manager policy is set to
	 * unique then the ParticleSystemManager used by the effect is used only by
	 * this effect. Note that setting triggering bounds sets the manager policy
	 * to unique.
	 */
	public void setManagerPolicyUnique() {
		managerPolicy = MANAGER_POLICY_UNIQUE;
	}

	/**
	 * Set the particle count. particle systems which have the
	 * EMISSION_POLICY_NUMBER policy might have a finite number of particles.
	 * 
	 * @param aNumberOfParticles
	 *            The number of particles that should be generated by the
	 *            particle system.
	 */
	public void setNumberOfParticles( final int aNumberOfParticles ) {
		numberOfParticles = aNumberOfParticles;
	}

	/**
	 * Set the particle color.
	 * 
	 * @param aColor
	 *            The color that particles should have.
	 */
	public void setParticleColor( final Color3f aColor ) {
		particleColor = aColor;
	}

	/**
	 * Set the particle color variance.
	 * 
	 * @param aColor
	 *            The color variance that particles should have.
	 */
	public void setParticleColorVariance( final Color3f aColor ) {
		particleColorVariance = aColor;
	}

	/**
	 * Set the particle lifetime in seconds.
	 * 
	 * @param aLifeTime
	 *            A new particle lifetime in seconds.
	 */
	public void setParticleLifeSpan( final float aLifeTime ) {
		particleLifeSpan = aLifeTime;
	}

	/**
	 * Set the particle lifetime variance in seconds.
	 * 
	 * @param aLifeTimeVariance
	 *            A new particle lifetime variance in seconds.
	 */
	public void setParticleLifeSpanVariance( final float aLifeTimeVariance ) {
		particleLifeSpanVariance = aLifeTimeVariance;
	}

	/**
	 * Sets the BranchGroup that particles of this effect are added to.
	 * 
	 * @param particleParent
	 *            The BranchGroup used to hold visible particles.
	 */
	public void setParticleParent( final BranchGroup particleParent ) {
		this.particleParent = particleParent;
	}

	/**
	 * Set the particle speed in metres/second.
	 * 
	 * @param aSpeed
	 *            A new particle speed in metres/second.
	 */
	public void setParticleSpeed( final float aSpeed ) {
		particleSpeed = aSpeed;
	}

	/**
	 * Set the particle speed variance in metres/second.
	 * 
	 * @param aSpeedVariance
	 *            A new particle speed variance in metres/second.
	 */
	public void setParticleSpeedVariance( final float aSpeedVariance ) {
		particleSpeedVariance = aSpeedVariance;
	}

	/**
	 * Set the particle system used by the effect.
	 * 
	 * @param particleSystem
	 *            A particle system to use with this effect.
	 */
	protected void setParticleSystem( final IParticleSystem particleSystem ) {
		this.particleSystem = particleSystem;
	}

	/**
	 * Sets whether dead particles should be respawned.
	 * 
	 * @param aBoolean
	 *            Flag specifying if dead particles should be respawned or not.
	 */
	public void setRespawningDeadParticles( final boolean aBoolean ) {
		respawningDeadParticles = aBoolean;
	}

	/**
	 * Scales the effect.
	 * 
	 * @param aScale
	 *            the scale to set
	 */
	public void setScale( final float aScale ) {
		scale = aScale;
	}

	/**
	 * Set the scheduling bounds for this effect.
	 * 
	 * @param aBounds
	 *            Bounds for this effect.
	 */
	public void setSchedulingBounds( final Bounds aBounds ) {
		schedulingBounds = aBounds;
	}

	/**
	 * Set the triggering bounds. Specifying triggering bounds will
	 * automatically set the ParticleSystemManager policy to unique. To make the
	 * particle system manager shared after specifying triggering bounds you
	 * will have to explicitly call setManagerPolicyShared();
	 * 
	 * @param aBounds
	 *            Triggering bounds for this effect.
	 */
	public void setTriggeringBounds( final Bounds aBounds ) {
		// This forces the unique policy even when aBounds is null. It has effect only if called
		// before getManager() first runs.
		setManagerPolicyUnique();
		triggeringBounds = aBounds;
	}

	/**
	 * Set the entry action for the triggering bounds. Invalid values fall back
	 * to 1.
	 * 
	 * @param anInt
	 *            A valid entry action (0 to 3).
	 */
	public void setTriggeringBoundsEntryAction( final int anInt ) {
		// Values outside 0 to 3 fall back to REWIND. For example, 7 is stored as 1.
		if( anInt == PLAY || anInt == REWIND || anInt == STOP || anInt == PAUSE ) {
			triggeringBoundsEntryAction = anInt;
		}
		else triggeringBoundsEntryAction = REWIND;
	}

	/**
	 * Set the exit action for the triggering bounds. Invalid values fall back
	 * to 3.
	 * 
	 * @param anInt
	 *            A valid exit action (0 to 3).
	 */
	public void setTriggeringBoundsExitAction( final int anInt ) {
		// Values outside 0 to 3 fall back to STOP. For example, -1 is stored as 3.
		if( anInt == STOP || anInt == PAUSE || anInt == PLAY || anInt == REWIND ) {
			triggeringBoundsExitAction = anInt;
		}
		else triggeringBoundsExitAction = STOP;
	}

	/**
	 * Stop the effect's particle system.
	 */
	public void stop() {
		build();
		Enumeration children = getAllChildren();
		while( children.hasMoreElements() ) {
			Node child = ( Node ) children.nextElement();
			stop( child );
		}
	}

	/**
	 * Stop any IParticleSystem or IExternalInfluence children of aNode.
	 * 
	 * @param aNode
	 *            A Node that may contain a child particle system or influence.
	 */
	private void stop( final Node aNode ) {
		if( aNode instanceof IParticleSystem ) {
			IParticleSystem ps = ( IParticleSystem ) aNode;
			// Stopping kills the particle system through die(), whereas pause() keeps its state.
			ps.die();
			return;
		}
		if( aNode instanceof IExternalInfluence ) {
			IExternalInfluence influence = ( IExternalInfluence ) aNode;
			influence.setEnabled( false );
			return;
		}
		if( aNode instanceof Effect ) {
			Effect effect = ( Effect ) aNode;
			effect.stop();
			return;
		}
		if( aNode instanceof Group ) {
			Group group = ( Group ) aNode;
			Enumeration children = group.getAllChildren();
			while( children.hasMoreElements() ) {
				Node child = ( Node ) children.nextElement();
				stop( child );
			}
			return;
		}
	}
}
