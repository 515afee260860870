/*
 * Renders a ParticleEmitter's particles as Java 3D nodes, with this object acting as the emitter's
 * particle system and life-cycle monitor. Each particle index owns one factory-made Node, wrapped
 * in a TransformGroup for its local transform and a BranchGroup above that. The emit, update,
 * position and die callbacks rewrite that transform and set or clear the particle's bit in a
 * CHILD_MASK Switch to show or hide it. That Switch is this object by default, or an auxiliary
 * Switch hung under a supplied group, in which case emitted particles are placed at this system's
 * world transform at emission time. Registered shape monitors hear of each event last.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.j3d.effects.IEffect;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * J3DParticleSystem provides a M-V-C object upon which to base a
 * particle system.
 */
public class J3DParticleSystem 
	extends Switch
	implements IParticleSystem,
	IParticleLifeCycleListener {

	/**
	 * Peer emitter; the maximum particle count read from it sizes the shape array, the group
	 * arrays and the auxiliary Switch's BitSet.
	 */
	private ParticleEmitter emitter;

	private IFactory factory;

	private ParticleSystemManager manager;

	/**
	 * Lazily created list of IShapeParticleLifeCycleListener; adds and notifications both
	 * synchronize on it.
	 */
	private List particleLifeCycleMonitors;

	/**
	 * Switch whose child mask shows or hides particles; null stands for this system itself, as
	 * getParticleParent answers.
	 */
	private Switch particleParent;

	/**
	 * One factory-made node per particle index, from 0 to the maximum minus one.
	 */
	private Node[] shapes;

	/**
	 * Scratch transform shared by refresh and addParticleToParent; each call overwrites it, so it
	 * carries nothing between calls.
	 */
	Transform3D transform3D;
	/**
	 * TransformGroup per particle index holding that particle's local position, orientation and
	 * scale; its user data is the BranchGroup above it.
	 */
	private TransformGroup[] transformGroups;

	/**
	 * Scratch vector for the particle's local position in refresh.
	 */
	private Vector3f translation;

	public J3DParticleSystem(ParticleEmitter anEmitter, IFactory aFactory) {
		this(anEmitter, aFactory, null, ParticleSystemManager.getCurrent());
	}

	public J3DParticleSystem(
		ParticleEmitter anEmitter,
		IFactory aFactory,
		Group aParticleParent) {

		this(
			anEmitter,
			aFactory,
			aParticleParent,
			true,
			ParticleSystemManager.getCurrent());
	}

	/**
	 * All public constructors end here with initialize true. The order matters: the emitter is set
	 * before setParticleParent, which sizes its BitSet from the emitter's maximum, and factory,
	 * scratch fields and manager are set before postConstructionInitialization builds the nodes
	 * and registers.
	 */
	private J3DParticleSystem(
		ParticleEmitter anEmitter,
		IFactory aFactory,
		Group aParticleParent,
		boolean initialize,
		ParticleSystemManager aManager) {
		// In CHILD_MASK mode a child is drawn only while its bit in the child mask is set.
		super(CHILD_MASK);

		emitter = anEmitter;
		emitter.addMonitor(this);
		emitter.setParticleSystem(this);

		setParticleParent(aParticleParent);

		factory = aFactory;

		translation = new Vector3f();
		transform3D = new Transform3D();

		manager = aManager;

		if (initialize) {
			postConstructionInitialization();
		}
	}

	public J3DParticleSystem(
		ParticleEmitter anEmitter,
		IFactory aFactory,
		Group aParticleParent,
		ParticleSystemManager aManager) {
		this(anEmitter, aFactory, aParticleParent, true, aManager);
	}

	public J3DParticleSystem(
		ParticleEmitter anEmitter,
		IFactory aFactory,
		ParticleSystemManager aManager) {
		this(anEmitter, aFactory, null, aManager);
	}

	/**
	 * Hides a dying particle without detaching anything: nested systems, influences and effects
	 * under its node are shut down, its mask bit is cleared, then monitors are notified. The node
	 * and its groups stay in the scene graph, ready for the next emission at this index.
	 */
	public void aboutToDie(Particle aParticle, float dt) {
		// Get the node.
		//
		int indice = aParticle.getIndice();
		Node aNode = getNode(indice);

		// Statefully handle the node, enabling properties appropriately.
		//
		prepareToBuryNode(aNode, aParticle);

		// Remove the particle.
		//
		removeParticleFromParent(aParticle, getBranchGroup(indice));

		// Notify the monitors.
		//
		notifyAboutToDie(aNode, aParticle, dt);
	}

	/**
	 * Shows a particle: refresh writes its local transform and returns its BranchGroup, which is
	 * attached to the particle parent on first use before its mask bit is set; nested systems,
	 * influences and effects are restarted before monitors are told.
	 */
	public void aboutToEmit(Particle aParticle, float dt) {
		// Ensure the transform information is up-to-date.
		//
		BranchGroup aGroup = refresh(aParticle);

		// Add the particle.
		//
		addParticleToParent(aParticle, aGroup);

		// Get the node.
		//
		Node aNode = getNode(aParticle);

		// Statefully prepare the node, enabling properties appropriately.
		//
		prepareToEmitNode(aNode, aParticle);

		// Notify the monitors.
		//
		notifyAboutToEmit(aNode, aParticle, dt);
	}

	/**
	 * Writes the particle's current transform into its TransformGroup, then notifies monitors;
	 * visibility does not change.
	 */
	public void aboutToUpdate(Particle aParticle, float dt) {
		// Ensure the transform information is up-to-date.
		//
		refresh(aParticle);

		// Get the node.
		//
		Node aNode = getNode(aParticle);

		// Notify the monitors.
		//
		notifyAboutToUpdate(aNode, aParticle, dt);
	}

	/**
	 * Add an influence.
	 */
	public void addInfluence(IExternalInfluence anInfluence) {
		getEmitter().addInfluence(anInfluence);
	}

	/**
	 * Listeners that are themselves particle systems go to the front, so each notify pass reaches
	 * them before the others; the rest keep insertion order.
	 */
	public void addMonitor(IShapeParticleLifeCycleListener aListener) {
		List aList = getParticleLifeCycleMonitors();

		synchronized (aList) {
			if (aListener instanceof IParticleSystem) {
				aList.add(0, aListener);
			} else {
				aList.add(aListener);
			}
		}
	}

	/**
	 * Add a particle to the specified parent.
	 *
	 */
	private void addParticleToParent(Particle aParticle, BranchGroup aBranchGroup)
	{
		// Ensure that the branchGroup is valid
		//
		if (getParticleParent() == this) {
				// Get the branch group and attach directly.
				//
				if (aBranchGroup.getUserData()==null) {
					// Default parent: user data set to this marks a BranchGroup already added as a
					// child of this Switch, so each is added only once and afterwards is shown or
					// hidden through the mask alone.
					aBranchGroup.setUserData(this);
					this.addChild(aBranchGroup);
				}
		}
		else {
			// Create/attach the transform group above the branch.
			//
			TransformGroup aTransformGroup = (TransformGroup) aBranchGroup.getUserData();
			// Auxiliary parent: the BranchGroup's user data holds an extra TransformGroup above
			// it, made once per particle, which carries this system's world transform.
			if (aTransformGroup == null) {
				aTransformGroup = new TransformGroup();
				aTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				aTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				aTransformGroup.addChild(aBranchGroup);
				aBranchGroup.setUserData(aTransformGroup);
			}

			// Update the TransformGroup's transform3D.
			//
			getLocalToVworld(transform3D);
			// Set on every emission, so the particle starts where the system is in the world at
			// that moment and does not follow later moves of the system; the read relies on
			// ALLOW_LOCAL_TO_VWORLD_READ granted in setCapabilities.
			aTransformGroup.setTransform(transform3D);

			// The outer TransformGroup's user data in turn holds a compiled root BranchGroup,
			// added to the auxiliary Switch once per particle.
			BranchGroup rootBG = (BranchGroup)aTransformGroup.getUserData();

			if (rootBG == null) {
				rootBG = new BranchGroup();
				rootBG.addChild(aTransformGroup);
				aTransformGroup.setUserData(rootBG);

				rootBG.compile();

				getParticleParent().addChild(rootBG);
			}
		}

		// Set the mask appropriately.
		//
		setChildMask(aParticle, true);
	}

	public void die() {
		getEmitter().die();
	}

	public void emit() {
		getEmitter().emit();
	}

	public void emit(Point3d aLocation) {
		getEmitter().emit(aLocation);
	}

	public void emit(Point3d aLocation, Vector3f aVelocity) {
		getEmitter().emit(aLocation, aVelocity);
	}

	public void emit(Point3d aLocation, Vector3f aVelocity, Quat4f anOrientation) {
		getEmitter().emit(aLocation, aVelocity, anOrientation);
	}

	public void emit(
		Point3d aLocation,
		Vector3f aVelocity,
		Quat4f anOrientation,
		Vector3f aRotationRate) {
		getEmitter().emit(aLocation, aVelocity, anOrientation, aRotationRate);
	}

	protected BranchGroup getBranchGroup(Particle aParticle) {
		BranchGroup aBranchGroup = getBranchGroup(aParticle.getIndice());
		return aBranchGroup;
	}

	/**
	 * Answers the BranchGroup kept as user data of the index's TransformGroup, creating it on
	 * first request; initialize requests it for every index, so later calls find it ready.
	 */
	protected BranchGroup getBranchGroup(int indice) {
		TransformGroup aTransformGroup = getTransformGroup(indice);
		BranchGroup aBranchGroup = (BranchGroup) aTransformGroup.getUserData();

		if (aBranchGroup == null) {
			aBranchGroup = new BranchGroup();
			aBranchGroup.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);

			aBranchGroup.addChild(aTransformGroup);
			aTransformGroup.setUserData(aBranchGroup);
		}

		return aBranchGroup;
	}

	/**
	 * Answer the peer ParticleEmitter.
	 */
	public ParticleEmitter getEmitter() {
		return emitter;
	}

	/**
	 * World transform at the particle's BranchGroup, above the particle's own TransformGroup, so
	 * it leaves out the particle's local position, orientation and scale.
	 */
	public void getLocalToWorld(Transform3D aTransform3D, Particle aParticle) {
		// Transform to the world.
		//
		BranchGroup bg = getBranchGroup(aParticle);
		bg.getLocalToVworld(aTransform3D);
	}

	/**
	 * Answer the maximum particles.
	 */
	public int getMaximumParticles() {
		return getEmitter().getMaximumParticles();
	}

	protected Node getNode(Particle aParticle) {
		int indice = aParticle.getIndice();
		Node aNode = getNode(indice);
		return aNode;
	}

	private Node getNode(int indice) {
		Node aNode = getShapes()[indice];
		return aNode;
	}

	/**
	 * Created on first use, so addMonitor and the three notify methods share this one list.
	 */
	private List getParticleLifeCycleMonitors() {
		if (particleLifeCycleMonitors == null) {
			particleLifeCycleMonitors = new ArrayList();
		}

		return particleLifeCycleMonitors;
	}

	/**
	 * World transform of the shape node itself, which includes the particle's local transform; no
	 * read capability is set on that node here, so this depends on what the factory created.
	 */
	public void getParticleLocalToWorld(Transform3D aTransform3D, Particle aParticle) {
		// Transform to the world.
		//
		Node aNode = getNode(aParticle);
		aNode.getLocalToVworld(aTransform3D);
	}

	/**
	 * Falls back to this object when no auxiliary Switch was set, so setChildMask and
	 * addParticleToParent always have a Switch to work on.
	 */
	protected Switch getParticleParent() {
		if (particleParent == null) {
			particleParent = this; // Default particle parent.
		}

		return particleParent;
	}

	protected Node[] getShapes() {
		if (shapes == null) {
			// The array is assigned before initialize runs, because initialize calls getShapes
			// again for each index; with shapes still null that call would start initialize over
			// again.
			shapes = new Node[getMaximumParticles()];
			initialize();
		}

		return shapes;
	}

	protected TransformGroup getTransformGroup(Particle aParticle) {
		int indice = aParticle.getIndice();
		TransformGroup tg = getTransformGroup(indice);
		return tg;
	}

	/**
	 * Answer the TransformGroup for the specified particle.
	 */
	private TransformGroup getTransformGroup(int indice) {
		// Lazily wraps the index's shape node in a readable, writable TransformGroup and caches
		// it; an index outside the maximum count fails at the array access.
		TransformGroup[] groups = getTransformGroups();
		TransformGroup tg = groups[indice];

		if (tg == null) {
			Node aNode = getNode(indice);
			tg = new TransformGroup();
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tg.addChild(aNode);
			groups[indice] = tg;
		}

		return tg;
	}

	private TransformGroup[] getTransformGroups() {
		if (transformGroups == null) {
			transformGroups = new TransformGroup[getMaximumParticles()];
		}

		return transformGroups;
	}

	/**
	 * Builds one node per index with the factory, plus its TransformGroup and BranchGroup; a
	 * maximum of 3 yields 3 shapes and 3 group pairs.
	 */
	private void initialize() {
		for (int i = 0; i < getMaximumParticles(); i++) {
			Node aNode = factory.create();
			getShapes()[i] = aNode;
			getBranchGroup(i);
		}
	}

	/**
	 * Answer whether alive.
	 */
	public boolean isAlive() {
		return getEmitter().isAlive();
	}

	/**
	 * Answer true is am dead.
	 */
	public boolean isDead() {
		return getEmitter().isDead();
	}

	/**
	 * Rewrites the particle's transform from its current local position, orientation and scale.
	 */
	public void localPositionUpdated(Particle aParticle, float x, float y, float z) {
		// Refresh information for the particle.
		//
		refresh(aParticle);
	}

	/**
	 * Update to the specified time.
	 */
	public void nextFrame(float dt, ParticleSystemManager aManager) {
		// Checks the caller's manager before advancing the emitter by dt.
		validateManager(aManager);
		getEmitter().update(dt);
	}

	/**
	 * Holding the list's lock keeps addMonitor from changing it during the loop; the size is read
	 * once before iterating.
	 */
	protected void notifyAboutToDie(Node aNode, Particle aParticle, float dt) {
		synchronized (getParticleLifeCycleMonitors()) {
			int aSize = getParticleLifeCycleMonitors().size();

			for (int i = 0; i < aSize; i++) {
				IShapeParticleLifeCycleListener aListener =
					(IShapeParticleLifeCycleListener) getParticleLifeCycleMonitors().get(i);
				aListener.aboutToDie(aNode, aParticle, dt);
			}
		}
	}

	protected void notifyAboutToEmit(Node aNode, Particle aParticle, float dt) {
		synchronized (getParticleLifeCycleMonitors()) {
			int aSize = getParticleLifeCycleMonitors().size();

			for (int i = 0; i < aSize; i++) {
				IShapeParticleLifeCycleListener aListener =
					(IShapeParticleLifeCycleListener) getParticleLifeCycleMonitors().get(i);
				aListener.aboutToEmit(aNode, aParticle, dt);
			}
		}
	}

	protected void notifyAboutToUpdate(Node aNode, Particle aParticle, float dt) {
		synchronized (getParticleLifeCycleMonitors()) {
			int aSize = getParticleLifeCycleMonitors().size();

			for (int i = 0; i < aSize; i++) {
				IShapeParticleLifeCycleListener aListener =
					(IShapeParticleLifeCycleListener) getParticleLifeCycleMonitors().get(i);
				aListener.aboutToUpdate(aNode, aParticle, dt);
			}
		}
	}

	/**
	 * Pause the particle system.
	 */
	public void pause() {
		getEmitter().pause();
	}

	/**
	 * (Re)start the particle system.
	 */
	public void play() {
		getEmitter().play();
	}

	/**
	 * Forces the shape array and per-index groups to be built and grants this Switch the
	 * capabilities that mask changes and world-transform reads need, then registers with the
	 * manager, which must already be set.
	 */
	private void postConstructionInitialization() {
		getShapes();
		setCapabilities(this);
		
		// register with tbe ParticleSystemManager
		//
		manager.register(this);

	}

	/**
	 * The first matching case wins and returns: a nested J3DParticleSystem is both a particle
	 * system and a Group, so it is told to die instead of being walked. Plain Groups are walked
	 * recursively; any other node is left as it is.
	 */
	private final void prepareToBuryNode(Node aNode, Particle aParticle) {
		if (aNode instanceof IParticleSystem) {
			IParticleSystem ps = (IParticleSystem) aNode;
			ps.die();
			return;
		}

		if (aNode instanceof IExternalInfluence) {
			IExternalInfluence influence = (IExternalInfluence) aNode;
			influence.setEnabled(false);
			return;
		}

		if (aNode instanceof IEffect) {
			IEffect effect = (com.ellevo.genesis.j3d.effects.IEffect) aNode;
			effect.stop();
			return;
		}

		if (aNode instanceof Group) {
			Group group = (Group) aNode;

			for (Enumeration children = group.getAllChildren();
				children.hasMoreElements();
				) {
				Node child = (Node) children.nextElement();
				prepareToBuryNode(child, aParticle);
			}

			return;
		}
	}

	/**
	 * Mirrors prepareToBuryNode: nested systems take the particle's life span and play, influences
	 * are enabled, effects rewind before taking the life span and playing, and plain Groups are
	 * walked recursively.
	 */
	private final void prepareToEmitNode(Node aNode, Particle aParticle) {
		if (aNode instanceof IParticleSystem) {
			IParticleSystem ps = (IParticleSystem) aNode;
			ps.setLifeSpan(aParticle.getLifeSpan());
			ps.play();
			return;
		}

		if (aNode instanceof IExternalInfluence) {
			IExternalInfluence influence = (IExternalInfluence) aNode;
			influence.setEnabled(true);
			return;
		}

		if (aNode instanceof IEffect) {
			IEffect effect = (com.ellevo.genesis.j3d.effects.IEffect) aNode;
			effect.rewind();
			effect.setLifeSpan(aParticle.getLifeSpan());
			effect.play();
			return;
		}

		if (aNode instanceof Group) {
			Group group = (Group) aNode;

			for (Enumeration children = group.getAllChildren();
				children.hasMoreElements();
				) {
				Node child = (Node) children.nextElement();
				prepareToEmitNode(child, aParticle);
			}

			return;
		}
	}

	/**
	 * Refresh the transform for the particle.
	 */
	private BranchGroup refresh(Particle aParticle) {
		// The particle's index selects its TransformGroup; rotatable particles get orientation,
		// position and uniform scale, the others only scale and position.
		TransformGroup aTransformGroup = getTransformGroup(aParticle);

		// Grab appropriate attributes for the Particle.
		//
		translation.set(aParticle.getLocalPosition());

		if (aParticle.isRotatable()) {
			transform3D.set(aParticle.getOrientation(), translation, aParticle.getScale());
		} else {
			transform3D.set(aParticle.getScale(), translation);
		}

		aTransformGroup.setTransform(transform3D);

		// Returns the BranchGroup above the TransformGroup, built during initialize.
		return (BranchGroup)aTransformGroup.getUserData();
	}

	/**
	 * Clears only the mask bit; the BranchGroup stays attached, so the next emission at this index
	 * reuses it.
	 */
	private void removeParticleFromParent(Particle aParticle, BranchGroup aBranchGroup) {
		// Remove the particle.
		//
		setChildMask(aParticle, false);
	}

	/**
	 * Rewind the particle system.
	 */
	public void rewind() {
		getEmitter().rewind();
	}

	/**
	 * Child extend and write allow BranchGroups to be added while live, switch read and write
	 * allow mask changes, and local-to-vworld read serves addParticleToParent.
	 */
	protected void setCapabilities(Switch aSwitch) {
		aSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		aSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		aSwitch.setCapability(Switch.ALLOW_LOCAL_TO_VWORLD_READ);
		aSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		aSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	}

	/**
	 * Read, change, write back: the particle index is the bit, so index 4 sets or clears bit 4 of
	 * the parent's mask.
	 */
	private void setChildMask(Particle aParticle, boolean aBoolean) {
		// Set the mask appropriately.
		//
		BitSet bs = getParticleParent().getChildMask();
		bs.set(aParticle.getIndice(), aBoolean);
		getParticleParent().setChildMask(bs);
	}

	/**
	 * Set the Emission mode for the system.
	 */
	public void setEmissionModeAutomatic() {
		getEmitter().setEmissionModeAutomatic();
	}

	/**
	 * Set the Emission mode for the system.
	 */
	public void setEmissionModeManual() {
		getEmitter().setEmissionModeManual();
	}

	/**
	 * Set the maximum age.
	 */
	public void setLifeSpan(float anAge) {
		getEmitter().setLifeSpan(anAge);
	}

	/**
	 * Set the particle's parent. If the argument is null, or is the
	 * receiver, the particles are created and destroyed within the context
	 * of the particle system that generates it. Otherwise, an auxillary
	 * Switch group is inserted below the supplied group, conditionally
	 * turned on/off as particles are created and destroyed.
	 */
	public void setParticleParent(Group aParticleParent) {
		// Only a group that is neither null nor this creates an auxiliary Switch; its BitSet
		// starts all clear, so no particle shows until emitted. Each such call builds a new Switch
		// and BranchGroup under the given group.
		if (aParticleParent != null && aParticleParent != this) {
			particleParent =
				new Switch(Switch.CHILD_MASK,
					new BitSet(getMaximumParticles()));
			setCapabilities(particleParent);
			
			// Attach the particleParent to a BranchGroup.
			//
			BranchGroup liveParent = new BranchGroup();
			// User data links back up the chain: Switch to its BranchGroup, and that BranchGroup
			// to the supplied group.
			particleParent.setUserData(liveParent);
			liveParent.addChild(particleParent);
			
			// Attach the BranchGroup to the parent.
			//
			aParticleParent.addChild(liveParent);
			
			// Create a link to the parent.
			//
			liveParent.setUserData(aParticleParent);
		}
	}

	/**
	 * Respawn dead particles
	 */
	public void setRespawningDeadParticles(boolean aBoolean) {
		getEmitter().setRespawningDeadParticles(aBoolean);
	}

	private void validateManager(ParticleSystemManager aManager) {
		// Given the parameter's declared type, this test fails only for null, which ends the whole
		// process with status -1.
		if (! (aManager instanceof ParticleSystemManager)) {
			System.err.println("Foreign particle manager detected.");
			System.exit(-1);
		}
	}
}
