package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IAlpha;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.sun.j3d.utils.geometry.Primitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

/**
 * Moves the Material colour of each particle's shape from the particle's own starting colour
 * through the target colours, in the order added, by the alpha over its age: alpha 0 gives the
 * starting colour and 1 the last target.
 */
public class ChangeShapeColor extends ShapeInfluence {
	private IAlpha alpha;
	private List targetColors = new ArrayList();
	/**
	 * The colour each particle's shape had when first initialized, kept for every life of the
	 * reused node.
	 */
	private Map startColors = new HashMap();
	private Color3f color = new Color3f();
	private float[] components = new float[3];

	/**
	 * Changes linearly over the particle's life.
	 */
	public ChangeShapeColor(Color3f aTargetColor) {
		this(aTargetColor, new ParticleAgeAlpha(0f, 1f, 0f, 0f));
	}

	public ChangeShapeColor(Color3f aTargetColor, IAlpha anAlpha) {
		alpha = anAlpha;
		addTargetColor(aTargetColor);
	}

	public void addTargetColor(Color3f aColor) {
		targetColors.add(new float[] { aColor.x, aColor.y, aColor.z });
	}

	public void applyInfluence(Particle aParticle, float dt) {
		float[] start = (float[]) startColors.get(aParticle);
		interpolate(start, targetColors, alpha.value(aParticle), components);
		color.set(components);
		setColor(getAppearance(aParticle).getMaterial(), color);
	}

	/**
	 * Allows the material to change while the node is not yet live, and keeps its colour as the
	 * particle's starting colour.
	 */
	public void initializeParticle(Particle aParticle) {
		// this also gives the shape a Material where it has none
		allowChangeMaterial(aParticle);
		getColor(getAppearance(aParticle).getMaterial(), color);
		startColors.put(aParticle, new float[] { color.x, color.y, color.z });
	}

	public boolean isCompatible(Particle aParticle) {
		Node aNode = getNode(aParticle);
		return super.isCompatible(aParticle) && (aNode instanceof Shape3D || aNode instanceof Primitive);
	}

	protected void getColor(Material aMaterial, Color3f aColor) {
		aMaterial.getAmbientColor(aColor);
	}

	protected void setColor(Material aMaterial, Color3f aColor) {
		aMaterial.setAmbientColor(aColor);
	}

	/**
	 * Writes the point at anAlpha (kept within 0..1) along the path from aStart through the
	 * targets, each leg taking an equal share of the alpha.
	 */
	static void interpolate(float[] aStart, List aTargets, float anAlpha, float[] aResult) {
		float position = Math.max(0, Math.min(1, anAlpha)) * aTargets.size();
		int leg = Math.min((int) position, aTargets.size() - 1);
		float[] from = leg == 0 ? aStart : (float[]) aTargets.get(leg - 1);
		float[] to = (float[]) aTargets.get(leg);
		float fraction = position - leg;
		for (int i = 0; i < aResult.length; i++) {
			aResult[i] = from[i] + fraction * (to[i] - from[i]);
		}
	}
}
