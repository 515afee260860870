/*
 * Scrolls the texture on a particle's Shape3D by adding a fixed offset to its texture transform.
 * initializeParticle enables texture transform access and resets the translation to zero;
 * applyInfluence then reads the current transform, adds (0, 0.2, 0) and writes it back.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;

import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3f;

/**
 * Scrolls a shape's texture by a fixed offset on every update.
 */
class TranslateShapeTexture extends ShapeInfluence {
    
    private Vector3f transformChange;
    
    private Transform3D textureTransform;
    
    private Vector3f translation;
    
    public TranslateShapeTexture() {
        super();
        textureTransform = new Transform3D();
        transformChange = new Vector3f(0,0.2f,0);
        translation = new Vector3f();
    }

	/**
	 * The step ignores dt, so after three updates the translation is (0, 0.6, 0) whatever the
	 * frame time.
	 */
	public void applyInfluence(final Particle aParticle, final float dt) {
        Shape3D aShape = getShape3D(aParticle);
        TextureAttributes ta = getTextureAttributes(aShape);
        ta.getTextureTransform(textureTransform);
        textureTransform.get(translation);
        translation.add(transformChange);
        textureTransform.setTranslation(translation);
        ta.setTextureTransform(textureTransform);
    }

	public void initializeParticle(final Particle aParticle) {
        Shape3D aShape = getShape3D(aParticle);
        allowChangeTextureAttributes(aShape);
        TextureAttributes ta = getTextureAttributes(aShape);
        textureTransform.setTranslation(new Vector3f());
        ta.setTextureTransform(textureTransform);
	}
	
	/**
	 * Requires both the parent's check and a node that implements ITexturedObject.
	 */
	public boolean isCompatible(final Particle aParticle) {
		boolean parent = super.isCompatible(aParticle);
		Node aNode = getNode(aParticle);
		if (aNode instanceof ITexturedObject && parent) {
			return true;
		} else {
			return false;
		}
	}

}
