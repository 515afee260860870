package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ParticleEmitter;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

/**
 * A motion blurred particle system, drawn in lines and using dual paint colors
 * so as to give the appearance of motion blurring.
 */
public class MotionBlurredParticleSystem extends ParticleSystem {
	/**
	 * Line width in pixels, used when no size is given.
	 */
	private static int DEFAULT_PIXEL_SIZE = 2;
	private Color4f fadeColor;
	
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter) {
		this(anEmitter, new Color3f(1.0f, 1.0f, 1.0f));
	}
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color3f aColor3f) {
		this(anEmitter, aColor3f, new Color3f(0.0f, 0.0f, 0.0f));
	}
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color3f aColor3f, Color3f aTailColor) {
		this(anEmitter, aColor3f, aTailColor, DEFAULT_PIXEL_SIZE);
	}
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color3f aColor3f, Color3f aTailColor, Color3f aColorVariance, int aPixelSize) {
		// The head is opaque and the tail transparent, so each strip fades out toward its end. The
		// variance alpha is 0, so the head stays opaque.
		this(anEmitter, new Color4f(aColor3f.x, aColor3f.y, aColor3f.z, 1.0f), new Color4f(aTailColor.x, aTailColor.y, aTailColor.z, 0.0f),
			new Color4f(aColorVariance.x, aColorVariance.y, aColorVariance.z, 0.0f), aPixelSize);
	}
	/**
	 * Construct a MotionBlurredParticleSystem
	 * @param anEmitter A ParticleEmitter for drawing
	 * @param aColor3f Color3f for particles in this system.
	 * @param aTailColor The fade to color
	 * @param aPixelSize The pixel size
	 */
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color3f aColor3f, Color3f aTailColor, int aPixelSize) {
		this(anEmitter, new Color4f(aColor3f.x, aColor3f.y, aColor3f.z, 1.0f), new Color4f(aTailColor.x, aTailColor.y, aTailColor.z, 0.0f), aPixelSize);
	}
	/**
	 * Construct a MotionBlurredParticleSystem
	 * @param anEmitter A ParticleEmitter for drawing
	 * @param aColor4f Color4f for particles in this system.
	 * @param aTailColor The fade to color
	 * @param aColorVariance The color variance
	 * @param aPixelSize The pixel size
	 */
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f, Color4f aTailColor, Color4f aColorVariance, int aPixelSize) {
		this(anEmitter, aColor4f, aTailColor, aColorVariance, aPixelSize, true, ParticleSystemManager.getCurrent());
	}
	/**
	 * Construct a MotionBlurredParticleSystem
	 * @param anEmitter A ParticleEmitter for drawing
	 * @param aColor4f Color4f for particles in this system.
	 * @param aFadeColor The fade to color
	 * @param aColorVariance The color variance
	 * @param aPixelSize The pixel size
	 * @param initialize Whether to run the post construction initialization
	 * @param aManager The manager for this system
	 */
	private MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f, Color4f aFadeColor, Color4f aColorVariance, int aPixelSize, boolean initialize, ParticleSystemManager aManager) {
		super(anEmitter, aColor4f, aColorVariance, aPixelSize, aManager);
		fadeColor = aFadeColor;
		// always guarantee 2 vertices minimum per particle
		if (anEmitter.getVerticesPerParticle() < 2) {
			anEmitter.setVerticesPerParticle(2);
		}
		// This runs last so that fadeColor and the vertex count are already set when
		// initialization happens.
		if (initialize) {
			postConstructionInitialization();
		}
	}
	/**
	 * Construct a MotionBlurredParticleSystem
	 * @param anEmitter A ParticleEmitter for drawing
	 * @param aColor4f Color4f for particles in this system.
	 * @param aTailColor The fade to color
	 * @param aColorVariance The color variance
	 * @param aPixelSize The pixel size
	 * @param aManager The manager for this system
	 */
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f, Color4f aTailColor, Color4f aColorVariance, int aPixelSize, ParticleSystemManager aManager) {
		this(anEmitter, aColor4f, aTailColor, aColorVariance, aPixelSize, true, aManager);
	}
	/**
	 * Construct a MotionBlurredParticleSystem
	 * @param anEmitter A ParticleEmitter for drawing
	 * @param aColor4f Color4f for particles in this system.
	 * @param aTailColor The fade to color
	 * @param aPixelSize The pixel size
	 */
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f, Color4f aTailColor, int aPixelSize) {
		this(anEmitter, aColor4f, aTailColor, new Color4f(), aPixelSize);
	}
	/**
	 * Construct a MotionBlurredParticleSystem
	 * @param anEmitter A ParticleEmitter for drawing
	 * @param aColor4f Color4f for particles in this system.
	 * @param aTailColor The fade to color
	 * @param aPixelSize The pixel size
	 * @param aManager The manager for this system
	 */
	public MotionBlurredParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f, Color4f aTailColor, int aPixelSize, ParticleSystemManager aManager) {
		this(anEmitter, aColor4f, aTailColor, new Color4f(), aPixelSize, aManager);
	}
	/**
	 * Creates an antialiased line appearance with transparency.
	 * @return javax.media.j3d.Appearance
	 */
	public Appearance createAppearance() {
		Appearance appearance = new Appearance();
		// The width comes from getPixelSize, with a solid pattern and antialiasing on.
		LineAttributes la = new LineAttributes(getPixelSize(), LineAttributes.PATTERN_SOLID, true);
		appearance.setLineAttributes(la);
		TransparencyAttributes ta = new TransparencyAttributes();
		// Transparency attributes let the per-vertex alpha along each strip blend.
		ta.setTransparencyMode(TransparencyAttributes.NICEST);
		appearance.setTransparencyAttributes(ta);
		return appearance;
	}
	/**
	 * Create Geometry for this system.
	 * @return javax.media.j3d.Geometry
	 */
	public Geometry createGeometry() {
		int verticesPerParticle = getVerticesPerParticle();
		// Each particle is its own line strip of verticesPerParticle vertices, so strips are never
		// joined from one particle to the next.
		int[] strips = new int[getMaximumParticles()];
		for (int strip = 0; strip < getMaximumParticles(); strip++) {
			strips[strip] = verticesPerParticle;
		}
		LineStripArray geometry = new LineStripArray(verticesPerParticle*getMaximumParticles(), getVertexFormat(), strips);
		float[] coordinates = getEmitter().getPositions();
		// The geometry reads the emitter's position array by reference, so positions the emitter
		// writes show up without copying. This requires BY_REFERENCE in getVertexFormat.
		geometry.setCoordRefFloat(coordinates);
		
		// set initial colors
		for (int i = 0; i < getMaximumParticles(); i++) {
			Color4f color = getParticleColor();
			// For example, with 2 vertices per particle, particle 3 starts at color index 4*2*3 =
			// 24.
			int ci = 4 * verticesPerParticle * i; // 4 color components per vertex
			setParticleColor(ci, color.x, color.y, color.z, color.w);
		}
		// All colors are filled in before the array is handed to the geometry.
		geometry.setColorRefFloat(getColors());
		return geometry;
	}
	/**
	 * @return javax.vecmath.Color4f
	 */
	protected Color4f getFadeColor() {
		return fadeColor;
	}
	/**
	 * @return int
	 */
	public int getVertexFormat() {
		int vertexFormat = GeometryArray.COORDINATES | GeometryArray.COLOR_4 | GeometryArray.BY_REFERENCE;
		return vertexFormat;
	}
	/**
	 * Return the number of vertices needed per particle.  This is generally greater than or equal to one, but can be more depending on the technique
	 * for rendering the particles (bill board, geometry, etc).
	 * @return int
	 */
	public int getVerticesPerParticle() {
		return getEmitter().getVerticesPerParticle();
	}
	/**
	 * Sets the particle's head color and fades the remaining vertices toward the fade color.
	 * @param anIndex int
	 * @param red float
	 * @param green float
	 * @param blue float
	 * @param alpha float
	 */
	public void setParticleColor(int anIndex, float red, float green, float blue, float alpha) {
		int verticesPerParticle = getVerticesPerParticle();
		Color4f fadeColor = getFadeColor();
		// setup the first vertex
		super.setParticleColor(anIndex, red, green, blue, alpha);
		// now interpolate between the two colors based on verticesPerParticle
		float redDelta = (red - fadeColor.x)/(verticesPerParticle - 1);
		float greenDelta = (green - fadeColor.y)/(verticesPerParticle - 1);
		float blueDelta = (blue - fadeColor.z)/(verticesPerParticle - 1);
		float alphaDelta = (alpha - fadeColor.w)/(verticesPerParticle - 1);
		for (int j = 1; j < verticesPerParticle; j++) {
			// This advances one vertex, since each vertex holds 4 color floats.
			anIndex += 4;
			red -= redDelta;
			green -= greenDelta;
			blue -= blueDelta;
			alpha -= alphaDelta;
			super.setParticleColor(anIndex, red, green, blue, alpha);
		}
	}
}
