package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ParticleEmitter;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color4f;

/**
 * A particle system drawn in points. Particles not yet emitted, and dead ones, have a colour of
 * alpha 0 and are not drawn.
 */
public class PointParticleSystem extends ParticleSystem {
	/**
	 * Point size in pixels, used when no size is given.
	 */
	private static int DEFAULT_PIXEL_SIZE = 2;

	public PointParticleSystem(ParticleEmitter anEmitter) {
		this(anEmitter, new Color4f(1.0f, 1.0f, 1.0f, 1.0f), new Color4f(), ParticleSystemManager.getCurrent());
	}
	/**
	 * Construct a PointParticleSystem
	 * @param anEmitter A ParticleEmitter for drawing
	 * @param aColor4f Color4f for particles in this system.
	 * @param aColorVariance The color variance
	 * @param aManager The manager for this system
	 */
	public PointParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f, Color4f aColorVariance, ParticleSystemManager aManager) {
		super(anEmitter, aColor4f, aColorVariance, DEFAULT_PIXEL_SIZE, aManager);
		postConstructionInitialization();
	}
	/**
	 * Creates an antialiased point appearance that blends by the per-vertex alpha and leaves out
	 * points of alpha 0.
	 * @return javax.media.j3d.Appearance
	 */
	public Appearance createAppearance() {
		Appearance appearance = new Appearance();
		appearance.setPointAttributes(new PointAttributes(getPixelSize(), true));
		appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f));
		RenderingAttributes ra = new RenderingAttributes();
		ra.setAlphaTestFunction(RenderingAttributes.GREATER);
		ra.setAlphaTestValue(0f);
		appearance.setRenderingAttributes(ra);
		return appearance;
	}
	/**
	 * A point per vertex, reading the emitter's positions and this system's colours by reference.
	 * @return javax.media.j3d.Geometry
	 */
	public Geometry createGeometry() {
		PointArray geometry = new PointArray(getVerticesPerParticle() * getMaximumParticles(), getVertexFormat());
		geometry.setCoordRefFloat(getEmitter().getPositions());
		geometry.setColorRefFloat(getColors());
		return geometry;
	}
	/**
	 * @return int
	 */
	public int getVertexFormat() {
		return GeometryArray.COORDINATES | GeometryArray.COLOR_4 | GeometryArray.BY_REFERENCE;
	}
	/**
	 * @return int
	 */
	public int getVerticesPerParticle() {
		return getEmitter().getVerticesPerParticle();
	}
}
