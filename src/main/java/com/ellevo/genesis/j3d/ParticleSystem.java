package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.ColorFactory;
import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.IParticleLifeCycleListener;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Base class for Java 3D particle systems driven by a ParticleEmitter.
 */
public abstract class ParticleSystem extends Shape3D implements
		IParticleSystem, GeometryUpdater, IParticleLifeCycleListener {
	private ColorFactory colorFactory;

	private float[] colors;

	/**
	 * Holds the tick from nextFrame until Java 3D calls back updateData, because that callback
	 * receives only the geometry and no time.
	 */
	private float dt; // tempory storage

	private ParticleEmitter emitter;

	private ParticleSystemManager manager;

	private float[] particleColor;

	private int pixelSize;

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 */
	public ParticleSystem(ParticleEmitter anEmitter) {
		// Defaults to opaque white.
		this(anEmitter, new Color4f(1.0f, 1.0f, 1.0f, 1.0f));
	}

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor3f
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color3f aColor3f) {
		this(anEmitter, new Color4f(aColor3f.x, aColor3f.y, aColor3f.z, 1.0f));
	}

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor3f
	 * @param aPixelSize
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color3f aColor3f,
			int aPixelSize) {
		this(anEmitter, new Color4f(aColor3f.x, aColor3f.y, aColor3f.z, 1.0f),
				aPixelSize);

	}

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor4f
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f) {
		// Defaults to a pixel size of 2.
		this(anEmitter, aColor4f, 2);
	}

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor
	 * @param aColorVariance
	 * @param aPixelSize
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color4f aColor,
			Color4f aColorVariance, int aPixelSize) {
		this(anEmitter, aColor, aColorVariance, aPixelSize, ParticleSystemManager.getCurrent());
	}


	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor
	 * @param aColorVariance
	 * @param aPixelSize
	 * @param aManager
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color4f aColor,
			Color4f aColorVariance, int aPixelSize,
			ParticleSystemManager aManager) {
		// Subclasses must call postConstructionInitialization afterwards. Geometry and appearance
		// come from abstract methods, and calling them here would run before the subclass's own
		// fields are set.
		super();

		emitter = anEmitter;
		colorFactory = new ColorFactory(aColor, aColorVariance);
		pixelSize = aPixelSize;
		// Binds this system to the emitter as its owner and as a life-cycle listener, so the
		// emitter's callbacks land here. An emitter should therefore serve only one system.
		emitter.setParticleSystem(this);
		emitter.addMonitor(this);

		particleColor = new float[4];
		manager = aManager;
	}

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor4f
	 * @param aPixelSize
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f,
			int aPixelSize) {
		// Uses a zero variance color, so every particle gets the base color unless the factory
		// varies it.
		this(anEmitter, aColor4f, new Color4f(), aPixelSize, ParticleSystemManager
				.getCurrent());
	}

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor4f
	 * @param aPixelSize
	 * @param aManager
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f,
			int aPixelSize, ParticleSystemManager aManager) {
		this(anEmitter, aColor4f, new Color4f(), aPixelSize, aManager);
	}

	/**
	 * Constructor for ParticleSystem.
	 * 
	 * @param anEmitter
	 * @param aColor4f
	 * @param aManager
	 */
	public ParticleSystem(ParticleEmitter anEmitter, Color4f aColor4f,
			ParticleSystemManager aManager) {
		this(anEmitter, aColor4f, 2, aManager);
	}

	/**
	 * @see com.ellevo.genesis.common.IParticleLifeCycleListener#aboutToDie(Particle,
	 *      float)
	 */
	public void aboutToDie(Particle aParticle, float aGameTick) {
		// Zeroes all four components, alpha included. Only the first vertex of the particle's
		// block is written.
		setParticleColor(aParticle, 0.0f, 0.0f, 0.0f, 0.0f);
	}

	/**
	 * @see com.ellevo.genesis.common.IParticleLifeCycleListener#aboutToEmit(Particle,
	 *      float)
	 */
	public void aboutToEmit(Particle aParticle, float aGameTick) {
		// Draws a fresh varying color for each particle at the moment it is emitted.
		Color4f color = getParticleColor();
		setParticleColor(aParticle, color.x, color.y, color.z, color.w);
	}

	/**
	 * @see com.ellevo.genesis.common.IParticleLifeCycleListener#aboutToUpdate(Particle,
	 *      float)
	 */
	public void aboutToUpdate(Particle aParticle, float aGameTick) {
		// this method is a non-op
	}

	/**
	 * @see IParticleSystem#addInfluence(IExternalInfluence)
	 */
	public void addInfluence(IExternalInfluence anInfluence) {
		getEmitter().addInfluence(anInfluence);
	}

	/**
	 * Method createAppearance.
	 * 
	 * @return Appearance
	 */
	public abstract Appearance createAppearance();

	/**
	 * Method createGeometry.
	 * 
	 * @return Geometry
	 */
	public abstract Geometry createGeometry();

	/**
	 * @see IParticleSystem#die()
	 */
	public void die() {
		getEmitter().die();
	}

	/**
	 * @see IParticleSystem#emit()
	 */
	public void emit() {
		getEmitter().emit();
	}

	/**
	 * @see IParticleSystem#emit(Point3d)
	 */
	public void emit(Point3d aLocation) {
		getEmitter().emit(aLocation);
	}

	/**
	 * @see IParticleSystem#emit(Point3d, Vector3f)
	 */
	public void emit(Point3d aLocation, Vector3f aVelocity) {
		getEmitter().emit(aLocation, aVelocity);
	}

	/**
	 * @return float[]
	 */
	public float[] getColors() {
		// Sized once on first use from the subclass's vertex count and the emitter's maximum. For
		// example, 2 vertices and 100 particles give 4 * 2 * 100 = 800 floats. Later changes to
		// either value do not resize the array.
		if (colors == null) {
			// 4 color components (RGBA) per vertex
			colors = new float[4 * getVerticesPerParticle()
					* getMaximumParticles()];
		}
		return colors;
	}

	/**
	 * Method getEmitter.
	 * 
	 * @return ParticleEmitter
	 */
	public ParticleEmitter getEmitter() {
		return emitter;
	}

	/**
	 * @see com.ellevo.genesis.common.IParticleLifeCycleListener#getLocalToWorld(Transform3D,
	 *      Particle)
	 */
	public void getLocalToWorld(Transform3D aTransform3D, Particle aParticle) {
		// Returns the whole shape's transform; the particle argument is not consulted.
		getLocalToVworld(aTransform3D);
	}

	/**
	 * @see IParticleSystem#getMaximumParticles()
	 */
	public int getMaximumParticles() {
		return emitter.getMaximumParticles();
	}

	/**
	 * Method getParticleColor.
	 * 
	 * @return Color4f
	 */
	public Color4f getParticleColor() {
		return colorFactory.createVaryingColor4f();
	}

	/**
	 * Method getParticleColor.
	 * 
	 * @param aParticle
	 * @return float[]
	 */
	public float[] getParticleColor(Particle aParticle) {
		// Offset of the particle's first vertex. For example, with 2 vertices per particle,
		// particle 3 starts at 4 * 2 * 3 = 24.
		int index = 4 * getVerticesPerParticle() * aParticle.getIndice();
		float[] theColors = getColors();
		particleColor[0] = theColors[index + 0];
		particleColor[1] = theColors[index + 1];
		particleColor[2] = theColors[index + 2];
		particleColor[3] = theColors[index + 3];
		// Returns a shared scratch array that the next call overwrites, so callers must copy it to
		// keep it.
		return particleColor;
	}

	/**
	 * @see IParticleLifeCycleListener#getParticleLocalToWorld(Transform3D,
	 *      Particle)
	 */
	public void getParticleLocalToWorld(Transform3D aTransform3D,
			Particle aParticle) {
		// Same as getLocalToWorld: the shape's transform, whatever the particle.
		getLocalToVworld(aTransform3D);
	}

	/**
	 * @return int
	 */
	public int getPixelSize() {
		return pixelSize;
	}

	/**
	 * @see javax.media.j3d.GeometryArray#getVertexFormat()
	 */
	public abstract int getVertexFormat();

	/**
	 * Method getVerticesPerParticle.
	 * 
	 * @return int
	 */
	public abstract int getVerticesPerParticle();

	/**
	 * @see IParticleLifeCycleListener#isAlive()
	 */
	public boolean isAlive() {
		return getEmitter().isAlive();
	}

	/**
	 * @see IParticleLifeCycleListener#isDead()
	 */
	public boolean isDead() {
		return getEmitter().isDead();
	}

	/**
	 * @see IParticleLifeCycleListener#localPositionUpdated(Particle, float,
	 *      float, float)
	 */
	public void localPositionUpdated(Particle aParticle, float x, float y,
			float z) {
	}

	/**
	 * @see IParticleSystem#nextFrame(float, ParticleSystemManager)
	 */
	public void nextFrame(float aGameTick, ParticleSystemManager aManager) {
		validateManager(aManager);

		// While the emitter is not playing, no update runs and dt keeps its previous value.
		if (getEmitter().isPlaying()) {
			// dt must be stored before updateData, since the callback below reads it. The geometry
			// must be a GeometryArray or the cast fails.
			dt = aGameTick;
			Geometry geom = getGeometry();
			GeometryArray ga = (GeometryArray) geom;
			// Java 3D calls back updateData(Geometry) on this object, and that callback is where
			// the emitter advances.
			ga.updateData(this);
		}
	}

	/**
	 * @see IParticleSystem#pause()
	 */
	public void pause() {
		getEmitter().pause();
	}

	/**
	 * @see IParticleSystem#play()
	 */
	public void play() {
		getEmitter().play();
	}

	/**
	 * @see IParticleSystem#postConstructionInitialization()
	 */
	public void postConstructionInitialization() {
		// Geometry must exist before setCapabilities, which reads it. Registration comes last so
		// the manager never drives a system that has no geometry.
		setGeometry(createGeometry());
		setAppearance(createAppearance());
		setCapabilities();
		manager.register(this);
	}

	/**
	 * @see IParticleSystem#rewind()
	 */
	public void rewind() {
		getEmitter().rewind();
	}

	/**
	 * Method setCapabilities.
	 */
	protected void setCapabilities() {
		// Java 3D capability bits for the shape and its geometry
		setCapability(ALLOW_GEOMETRY_READ);
		setCapability(ALLOW_LOCAL_TO_VWORLD_READ);
		setPickable(true);

		Geometry geometry = getGeometry();

		geometry.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
		geometry.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);

	}

	/**
	 * @see IParticleSystem#setEmissionModeAutomatic()
	 */
	public void setEmissionModeAutomatic() {
		getEmitter().setEmissionModeAutomatic();
	}

	/**
	 * @see IParticleSystem#setEmissionModeManual()
	 */
	public void setEmissionModeManual() {
		getEmitter().setEmissionModeManual();
	}

	/**
	 * @see IParticleSystem#setLifeSpan(float)
	 */
	public void setLifeSpan(float anAge) {
		getEmitter().setLifeSpan(anAge);
	}

	/**
	 * Method setParticleColor.
	 * 
	 * @param anIndex
	 * @param red
	 * @param green
	 * @param blue
	 * @param alpha
	 */
	protected void setParticleColor(int anIndex, float red, float green,
			float blue, float alpha) {
		float[] theColors = getColors();
		theColors[anIndex + 0] = red;
		theColors[anIndex + 1] = green;
		theColors[anIndex + 2] = blue;
		theColors[anIndex + 3] = alpha; // TODO: Determine if we even really need the alpha
	}

	/**
	 * Method setParticleColor.
	 * 
	 * @param aParticle
	 * @param red
	 * @param green
	 * @param blue
	 * @param alpha
	 */
	public void setParticleColor(Particle aParticle, float red, float green,
			float blue, float alpha) {
		// Converts the particle index to its base offset in the color array.
		setParticleColor(4 * getVerticesPerParticle() * aParticle.getIndice(),
				red, green, blue, alpha);
	}

	/**
	 * Method setParticleColor.
	 * 
	 * @param aParticle
	 * @param aColor
	 */
	public void setParticleColor(Particle aParticle, float[] aColor) {
		setParticleColor(4 * getVerticesPerParticle() * aParticle.getIndice(),
				aColor[0], aColor[1], aColor[2], aColor[3]);
	}

	/**
	 * @see GeometryUpdater#updateData(Geometry)
	 */
	public void updateData(Geometry geometry) {
		// Advances by the tick that nextFrame stored just before calling updateData.
		getEmitter().update(dt);
	}

	/**
	 * Method setRespawningDeadParticles.
	 * 
	 * @param aBoolean
	 */
	public void setRespawningDeadParticles(boolean aBoolean) {
		getEmitter().setRespawningDeadParticles(aBoolean);
	}

	/**
	 * Method validateManager.
	 * 
	 * @param aManager
	 */
	private void validateManager(ParticleSystemManager aManager) {
		if (!(aManager instanceof ParticleSystemManager)) {
			System.err.println("Foreign particle manager detected.");
			System.exit(-1);
		}
	}
}
