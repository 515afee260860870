package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;

/**
 * NodeInfluence is a base class for influences that work with the scene graph
 * nodes associated with particles, and can set the node capabilities they need.
 * @see Influence
 */

public abstract class NodeInfluence extends Influence {
	/**
	 * getLocalToWorld reuses this, so every call returns the same instance.
	 */
	private Transform3D t3d;
	/**
	 * Allow reading of collision bounds for a node.
	 */
	public void allowReadCollisionBounds(Node aNode) {
		// Capabilities must be set before the node is live or compiled.
		if (aNode instanceof Shape3D) {
			Shape3D aShape = (Shape3D) aNode;
			aShape.setCapability(Shape3D.ALLOW_COLLISION_BOUNDS_READ);
		} else if (aNode instanceof Group) {
			Group aGroup = (Group) aNode;
			aGroup.setCapability(Group.ALLOW_COLLISION_BOUNDS_READ);
		}
	}
	public void allowReadLocalToWorld(Node aNode) {
	aNode.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
}
/**
 * Obtain the branch group for a particle.  This assumes
 * that your particle system is a J3DParticleSystem.
 * @return javax.media.j3d.BranchGroup
 * @param aParticle Particle
 */
protected BranchGroup getBranchGroup(Particle aParticle) {
	// The cast throws ClassCastException for other particle systems. isCompatible checks this
	// first.
	J3DParticleSystem sps = (J3DParticleSystem) aParticle.getEmitter().getParticleSystem();
	return sps.getBranchGroup(aParticle);
}
	/**
	 * Returns the local to world Transform3D for an particle's shape.
	 * @return javax.media.j3d.Transform3D
	 */
	public Transform3D getLocalToWorld(Particle aParticle) {
	Node aNode = getNode(aParticle);
	// The returned transform is shared and overwritten by the next call, so callers that keep it
	// must copy it. Reading it from a live node needs allowReadLocalToWorld first.
	Transform3D t = getTransform();
	aNode.getLocalToVworld(t);
	return t;
}
	public Node getNode(Particle aParticle) {
	J3DParticleSystem shapeParticleSystem = (J3DParticleSystem) aParticle.getEmitter().getParticleSystem();
	Node aNode = shapeParticleSystem.getNode(aParticle);
	return aNode;
}
	private Transform3D getTransform() {
	if (t3d == null) {
		t3d = new Transform3D();
	}
	return t3d;
}

/**
 * Obtain the transform group for a particle.  This assumes
 * that your particle system is a J3DParticleSystem.
 * @return javax.media.j3d.TransformGroup
 * @param aParticle Particle
 */
protected TransformGroup getTransformGroup(Particle aParticle) {
	J3DParticleSystem sps = (J3DParticleSystem) aParticle.getEmitter().getParticleSystem();
	return sps.getTransformGroup(aParticle);
}

	/**
	 * Determines if particles in this system are compatible with this type of influence.  The default
	 * implementation merely tests for a J3DParticleSystem.
	 *
	 * @return boolean
	 * @param aParticle Particle
	 */
	public boolean isCompatible(Particle aParticle) {
	IParticleSystem ps = aParticle.getEmitter().getParticleSystem();
	return ps instanceof J3DParticleSystem;
}
}
