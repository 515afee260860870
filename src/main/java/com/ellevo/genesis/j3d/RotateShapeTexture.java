/*
 * Keeps a particle's Shape3D texture turned to follow the particle's orientation. On emission and
 * before each update, refresh rotates the texture coordinates by the arccosine of the orientation
 * quaternion's w, shifts them, and installs the result in the shape's texture attributes.
 * initializeParticle must run first so those attributes may be changed. isCompatible accepts only
 * particles whose node is a Shape3D. A single Transform3D is reused for every particle.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Appearance;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

class RotateShapeTexture extends ShapeInfluence implements IParticleLifeCycleListener
{
	Transform3D transform3D;

	public void applyInfluence(Particle aParticle, float dt)
	{
	}

	public void aboutToDie(Particle aParticle, float dt)
	{
	}

	public void aboutToEmit(Particle aParticle, float dt)
	{
		refresh(aParticle);
	}

	public void aboutToUpdate(Particle aParticle, float dt)
	{
		refresh(aParticle);
	}

	public void initializeParticle(Particle aParticle)
	{
		Shape3D aShape = (Shape3D) getNode(aParticle);
		allowChangeTextureAttributes(aShape);
	}

	public boolean isCompatible(Particle aParticle)
	{
		boolean parent = super.isCompatible(aParticle);
		Node aNode = getNode(aParticle);
		if (aNode instanceof Shape3D && parent)
		{
			return true;
		}
		return false;
	}

	private Transform3D getTransform3D()
	{
		if (transform3D == null)
		{
			transform3D = new Transform3D();
		}
		return transform3D;
	}

	private void refresh(Particle aParticle)
	{
		Shape3D aShape = (Shape3D) getNode(aParticle);
		Appearance anAppearance = aShape.getAppearance();
		// The shape's appearance must already carry TextureAttributes, as Ring's does, or this
		// lookup yields nothing to set.
		TextureAttributes ta = anAppearance.getTextureAttributes();

		Transform3D t3d = getTransform3D();
		Quat4f orientation = aParticle.getOrientation();
		float cosine = orientation.w;
		// w of 1 gives an angle of 0, and w of 0 gives π/2 (about 1.571).
		float angle = (float) Math.acos(cosine);
		// Turns texture coordinates by the angle about the r axis, then shifts them by -.5 in both s
		// and t.
		t3d.rotZ(angle);
		t3d.setTranslation(new Vector3f(-.5f, -.5f, 0));
		ta.setTextureTransform(t3d);

	}
}
