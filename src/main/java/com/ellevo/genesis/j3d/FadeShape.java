package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IAlpha;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.sun.j3d.utils.geometry.Primitive;

import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;

/**
 * Sets the transparency of each particle's shape to 1 - alpha over its age.
 */
public class FadeShape extends ShapeInfluence {
	private IAlpha alpha;

	/**
	 * Fades out over the particle's life.
	 */
	public FadeShape() {
		this(new ParticleAgeAlpha(0f, 0f, 0f, 1f));
	}

	public FadeShape(IAlpha anAlpha) {
		alpha = anAlpha;
	}

	public void applyInfluence(Particle aParticle, float dt) {
		float transparency = 1 - Math.max(0, Math.min(1, alpha.value(aParticle)));
		getAppearance(aParticle).getTransparencyAttributes().setTransparency(transparency);
	}

	/**
	 * Allows the transparency to change while the node is not yet live.
	 */
	public void initializeParticle(Particle aParticle) {
		allowChangeTransparency(aParticle);
	}

	public boolean isCompatible(Particle aParticle) {
		Node aNode = getNode(aParticle);
		return super.isCompatible(aParticle) && (aNode instanceof Shape3D || aNode instanceof Primitive);
	}
}
