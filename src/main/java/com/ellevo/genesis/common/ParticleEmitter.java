package com.ellevo.genesis.common;

import com.ellevo.genesis.Genesis;
import com.ellevo.genesis.j3d.IParticleSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Alpha;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class ParticleEmitter implements Cloneable{
    private static final boolean DEEP_DEBUG = false;
    private List dead;


    private ArrayList influences;

    private boolean debugging = false;

    private float delayTime;

    private static final int EMISSION_MODE_AUTO = 2;
    private static final int EMISSION_MODE_MANUAL = 3;
    private int emissionMode =EMISSION_MODE_AUTO;

    private static final int EMISSION_POLICY_RATE = 4;
    private static final int EMISSION_POLICY_NUMBER = 5;
    private int emissionPolicy = EMISSION_POLICY_RATE;
    private float emissionRate;
    private float emissionRateVariance;

    private int emissions = 0;

    private IGenerationShape generationShape;

    private float lastTimeDifferential;

    private float lifeSpan;

    private List living;

    private Transform3D localToWorld;

    private int maximumParticles;


    private String name = "No name";

    private float particleLife;
    private List particleLifeCycleMonitors;
    private float particleLifeVariance;

    private Transform3D particleLocalToWorld;

    private IParticleSystem particleSystem;

    private Transform3D particleWorldToLocal;
    private LinkedList pool;

    private float[] positions;

    private boolean respawningDeadParticles = true;
    private float runningTime = 0;

    private float savedDelayTime;

    private static final int PAUSED = 0;
    private static final int PLAYING = 1;
    private int state = PLAYING;

    private float timeToLive;

    private IVariation variation;

    protected int verticesPerParticle;
    private Vector3f workingCopyAcceleration;

    private Transform3D worldToLocal;


    private int pendingEmissions;
    private Alpha alpha;
    private float alphaTriggerValue;

    public void setAlphaTrigger(Alpha anAlpha, float anAlphaValue){
    	alpha=anAlpha;
    	alphaTriggerValue=anAlphaValue;
    }
    
    /**
     * Creates a new ParticleEmitter. This constructor creates an emitter of an
     * unspecified maximum life.  Particle life is variable using a default
     * variation that may be globally overridden.
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param emissionRate
     *            defines the number of particles generated per second.
     * @param timeToLive
     *            defines the life of each particle.
     */
    public ParticleEmitter(IGenerationShape shape, float emissionRate,
            float timeToLive) {
        // timeToLive is passed as the particle life, and the emitter never expires on its own.
        this(shape, emissionRate, timeToLive, Float.POSITIVE_INFINITY);
    }

    /**
     * Creates a new ParticleEmitter. This constructor creates an emitter of
     * limited life. Particle life is variable using a default variation that
     * may be globally overridden.
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param emissionRate
     *            the rate at which the particles will be emitted
     * @param particleLife
     *            the life of each emitted particle.
     * @param emitterLife
     *            the life of the emitter.
     */
    public ParticleEmitter(IGenerationShape shape, float emissionRate,
            float particleLife, float emitterLife) {
        this(shape, emissionRate, Genesis.VARIANCE * emissionRate,
                particleLife, Genesis.VARIANCE * particleLife, emitterLife);
    }

    /**
     * Creates a new ParticleEmitter.  This constructor creates an emitter of
     * an unspecified life. Particle life is bounded albeit variable
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param emissionRate
     *            defines the average number of particles generated per second.
     * @param emissionRateVariance
     *            defines the variance range between -emissionRateVariance and
     *            +emissionRateVariance.
     * @param particleLife
     *            the life of each particle.
     * @param particleLifeVariance
     *            the variance in the life of each particle.
     */
    public ParticleEmitter(IGenerationShape shape, float emissionRate,
            float emissionRateVariance, float particleLife,
            float particleLifeVariance) {
        this(shape, emissionRate, emissionRateVariance, particleLife,
                particleLifeVariance, Float.POSITIVE_INFINITY, 1);
    }

    /**
     * Creates a new ParticleEmitter.  This constructor creates an emitter of
     * the specified <b>emitterLife</b>. Particle life is bounded albeit variable
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param emissionRate
     *            defines the average number of particles generated per second.
     * @param emissionRateVariance
     *            defines the variance range between -emissionRateVariance and
     *            +emissionRateVariance.
     * @param particleLife
     *            the life of each particle.
     * @param particleLifeVariance
     *            the variance in the life of each particle.
     * @param emitterLife
     *            the life of the emitter.
     */
    public ParticleEmitter(IGenerationShape shape, float emissionRate,
            float emissionRateVariance, float particleLife,
            float particleLifeVariance, float emitterLife) {
        this(shape, emissionRate, emissionRateVariance, particleLife,
                particleLifeVariance, emitterLife, 1);
    }

    /**
     * Creates a new ParticleEmitter.  This constructor creates an emitter of
     * the specified <b>emitterLife</b>. Particle life is bounded albeit variable
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param emissionRate
     *            defines the average number of particles generated per second.
     * @param emissionRateVariance
     *            defines the variance range between -emissionRateVariance and
     *            +emissionRateVariance.
     * @param particleLife
     *            the life of each particle.
     * @param particleLifeVariance
     *            the variance in the life of each particle.
     * @param emitterLife
     *            the life of the emitter.
     */
    public ParticleEmitter(IGenerationShape shape, float emissionRate,
            float emissionRateVariance, float particleLife,
            float particleLifeVariance, float emitterLife, int verticesPerParticle) {
        generationShape = shape;
        this.emissionRate = emissionRate;
        this.emissionRateVariance = emissionRateVariance;
        this.particleLife = particleLife;
        this.particleLifeVariance = particleLifeVariance;
        this.verticesPerParticle = verticesPerParticle;

        // Pool size is the most particles that can be alive at once: the highest rate times the
        // longest particle life, plus one half before rounding. With rate 10, variance 2, life 3
        // and life variance 0.5 this is round(0.5 + 12 * 3.5) = round(42.5) = 43.
        maximumParticles = Math.round(
            .5f
            + (emissionRate + emissionRateVariance)
            * (particleLife + particleLifeVariance));
        // An emitter that lives at most one second never needs more particles than it can emit in
        // that time. With rate 10, variance 2 and emitter life 0.5 the pool is round(12 * 0.5) =
        // 6.
        if (emitterLife <= 1.0) {
            maximumParticles = Math.round(
                (emissionRate + emissionRateVariance) * emitterLife);
        }
        // This must run after particleLife and particleLifeVariance are assigned, because
        // setLifeSpan subtracts the maximum particle life from the emitter life.
        setLifeSpan(emitterLife);
        workingCopyAcceleration = new Vector3f();
        setEmissionPolicyRate();
        setEmissionModeAutomatic();
    }

    /**
     * Creates a new ParticleEmitter. This constructor creates an emitter of
     * unspecified life with a maximum of <b>numberOfParticles</b>.  Particle
     * life is unbounded.
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param numberOfParticles
     *            number of particles generated.
     */
    public ParticleEmitter(IGenerationShape shape, int numberOfParticles) {
        // An int count selects these constructors and the number policy, while a float rate
        // selects the rate policy. A literal 10 and 10f build different emitters.
        this(shape, numberOfParticles, Float.POSITIVE_INFINITY);
    }

    /**
     * Creates a new ParticleEmitter. This constructor creates an emitter of
     * unspecified life with a maximum of <b>numberOfParticles</b>.  Particle
     * life is variable using a default variation that may be globally
     * overriden.
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param numberOfParticles
     *            number of particles generated.
     * @param particleLife
     *            the life of each particle.
     */
    public ParticleEmitter(IGenerationShape shape, int numberOfParticles,
            float particleLife) {
        this(shape, numberOfParticles, particleLife,
                Genesis.VARIANCE * particleLife, Float.POSITIVE_INFINITY, 1);
    }

    /**
     * Creates a new ParticleEmitter.  This constructor creates an emitter of
     * an unspecified life with a maximum of <b>numberOfParticles</b>
     * particles. Particle life is bounded varable.
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param numberOfParticles
     *            number of particles generated.
     * @param particleLife
     *            the life of each particle.
     * @param particleLifeVariance
     *            the variance in the life of each particle.
     */
    public ParticleEmitter(IGenerationShape shape, int numberOfParticles,
            float particleLife, float particleLifeVariance) {
        this(shape, numberOfParticles, particleLife, particleLifeVariance,
                Float.POSITIVE_INFINITY, 1);
    }

    /**
     * Creates a new ParticleEmitter. This constructor creates an emitter of
     * limited life but specified by <b>emitterLife</b> with a maximum of
     * <b>numberOfParticles</b>.  Particle life is bounded and variable.
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param numberOfParticles
     *            number of particles generated.
     * @param particleLife
     *            the life of each particle.
     * @param particleLifeVariance
     *            the variance in the life of each particle.
     */
    public ParticleEmitter(IGenerationShape shape, int numberOfParticles,
            float particleLife, float particleLifeVariance, float emitterLife) {
        this(shape, numberOfParticles, particleLife, particleLifeVariance,
                emitterLife, 1);
    }

    /**
     * Creates a new ParticleEmitter. This constructor creates an emitter of
     * limited life but specified by <b>emitterLife</b> with a maximum of
     * <b>numberOfParticles</b>.  Particle life is bounded and variable.
     *
     * @param shape
     *            defines the area that particles will emit from.
     * @param numberOfParticles
     *            number of particles generated.
     * @param particleLife
     *            the life of each particle.
     * @param particleLifeVariance
     *            the variance in the life of each particle.
     */
    public ParticleEmitter(IGenerationShape shape, int numberOfParticles,
            float particleLife, float particleLifeVariance, float emitterLife, int verticesPerParticle) {
        generationShape = shape;
        maximumParticles = numberOfParticles;
        this.particleLife = particleLife;
        this.particleLifeVariance = particleLifeVariance;
        this.setLifeSpan(emitterLife);
        this.verticesPerParticle = verticesPerParticle;
        workingCopyAcceleration = new Vector3f();
        // This sets the number policy: the emitter keeps up to numberOfParticles alive and has no
        // emission rate.
        setEmissionPolicyNumber();
        setEmissionModeAutomatic();
    }

    public void addInfluence(IExternalInfluence anInfluence) {
        synchronized (this.getInfluences()) {
            this.getInfluences().add(anInfluence);
        }
        // Any influence that is also a lifecycle listener is registered in both lists.
        if (anInfluence instanceof IParticleLifeCycleListener){
                //TODO  check for multiple additions
            this.addMonitor((IParticleLifeCycleListener) anInfluence);
        }
        // Particles made before this influence was added are initialized for it here.
        if (this.pool != null) {
            List[] lists = {this.getPool(), this.getLiving(), this.getDead()};
            for (int i = 0; i < lists.length; i++) {
                synchronized (lists[i]) {
                    for (Iterator it = lists[i].iterator(); it.hasNext();) {
                        Particle aParticle = (Particle) it.next();
                        if (anInfluence.isCompatible(aParticle)) {
                            anInfluence.initializeParticle(aParticle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a particle life cycle listener.
     *
     * @param aListener the listener registering
     */
    public void addMonitor(IParticleLifeCycleListener aListener) {
        List aList = this.getParticleLifeCycleMonitors();
        synchronized (aList) {
            if (aListener instanceof IParticleSystem) {
                // The particle system is notified before every other listener, so the others see
                // its updates first.
                aList.add(0, aListener);
                //Make it the first listener
            } else {
                aList.add(aListener);
            }
        }
    }

    protected void addWorldAcceleration(Particle aParticle, Vector3f anAcceleration) {
        // The scratch vector keeps the caller's acceleration unchanged while it is converted to
        // local space.
        this.workingCopyAcceleration.set(anAcceleration);
        this.getWorldToLocal(aParticle).transform(this.workingCopyAcceleration);

        aParticle.addLocalAcceleration(workingCopyAcceleration);
    }
    protected void applyInfluences(Particle aParticle, float dt) {
        ArrayList c = this.getInfluences();
        synchronized (c) {
            int size = c.size();
            for (int i = 0; i < size; i++) {
                IExternalInfluence ei = (IExternalInfluence) c.get(i);
                ei.apply(aParticle, dt);
            }
        }
    }

    /**
     * Callers hold the living list's lock, which is why the remove below is not synchronized here.
     */
    private void buryDeadParticle(Particle aParticle, float dt) {
        if (this.isDebugging()){
            System.out.println("Begin buryDeadParticle");
        }
        // Listeners are told before the particle is reset, so they still see the state in which it
        // died.
        this.notifyAboutToDie(aParticle, dt);
        this.initializeParticlePosition(aParticle);
        this.initializeParticleAcceleration(aParticle);
        // This runs after the position reset, so the shift of trailing vertices uses the reset
        // position.
        if (this.isMotionBlurred()) {
            this.endMotionBlur(aParticle);
        }
        this.getLiving().remove(aParticle);
        // Recycled particles go to the back of the pool, and emit takes from the front.
        if (this.isRespawningDeadParticles()){
            synchronized (this.getPool()) {
                this.getPool().addLast(aParticle);
            }
        }else{
            synchronized (this.getDead()) {
                this.getDead().add(aParticle);
            }
        }
        if (this.isDebugging()){
            System.out.println("End buryDeadParticle");
        }
    }

    public Object clone() {
        ParticleEmitter myClone = null;
        try {
            myClone = (ParticleEmitter)super.clone();
            // The shallow copy shares the positions array and the particle lists, so they are
            // dropped here and the clone allocates its own on first use.
            myClone.resetAfterClone();
            // The clone gets a list of its own, holding the same influences, so an influence
            // added to the clone leaves this emitter's list alone.
            myClone.influences = new ArrayList(this.getInfluences());
            //Construct a new particleLifeCycleMonitors list without the particle system
            myClone.setParticleLifeCycleMonitors(null);
            // The original's particle system is left out, and addMonitor still moves any other
            // IParticleSystem listener to the front.
            int size = this.getParticleLifeCycleMonitors().size();
            for (int i = 0; i < size; i++) {
                IParticleLifeCycleListener listener =
                    (IParticleLifeCycleListener)this.getParticleLifeCycleMonitors().get(i);
                if (listener != this.getParticleSystem()){
                    myClone.addMonitor(listener);
                }
            }
            //The order of particle life cycle monitors (particle system is the first)
            //need not be maintained.
            myClone.setGenerationShape((IGenerationShape)this.getGenerationShape().clone());
            return myClone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return myClone;
    }

    public void die() {
        if (this.isPaused()){
            // The emitter is unpaused so that update keeps running and the zero time to live takes
            // effect. Living particles keep updating and die on their own.
            this.play();
        }
        this.timeToLive = 0;
    }

    private void dumpParticleCollection(String label, Collection c) {
        if (c.size() == 0){
            return;
	}
            System.out.print(label);
            for (Iterator iterator=c.iterator(); iterator.hasNext(); ){
            Particle particle = (Particle)iterator.next();
            System.out.print(particle + ", ");
        }
        System.out.println("");
    }

    public void emit() {
        this.emit( this.lastTimeDifferential);
    }

    private void emit( float dt){
        LinkedList aLinkedList = this.getPool();
        Particle aParticle = null;
        // The living list is locked before the pool, in the order update takes them when it buries
        // a particle, so a manual emit and an update cannot wait on each other.
        synchronized (this.getLiving()) {
        synchronized (aLinkedList) {
            if( aLinkedList.size() == 0){
                if(this.isDebugging()){
                    System.out.println("all particles emitted");
                }
                if( !this.isRespawningDeadParticles()){
                    if(this.isDebugging()){
                        System.out.println("Not respawning and none left");
                    }
                    return;
                }
                //Find the oldest and kill it
                this.killOldestLivingParticle(dt);
                // The pool is still empty if no particle was alive to recycle.
                if(aLinkedList.size() == 0){
                    System.out.println("Error: Could not kill oldest");
                    return;
                }
            }
            // The emitted particle is reset before listeners are notified, so aboutToEmit sees its
            // fresh state.
            aParticle = (Particle)aLinkedList.removeFirst();
        }
        }
        this.initializeParticle(aParticle);
        this.notifyAboutToEmit(aParticle, dt);
        synchronized (this.getLiving()) {
            this.getLiving().add(aParticle);
        }
    }
    public void emit(Point3d aLocation) {
        this.emit(aLocation, null, null, null);
    }
    public void emit(Point3d aLocation, Vector3f aVelocity) {
        this.emit(aLocation, aVelocity, null, null);
    }
    public void emit(Point3d aLocation, Vector3f aVelocity, Quat4f anOrientation){
        this.emit(aLocation, aVelocity, anOrientation, null);
    }

    /**
     * Used in conjunction with a manual generation shape to emit from the requested location
     */
     public void emit(Point3d aLocation, Vector3f aVelocity, Quat4f anOrientation, Vector3f aRotationRate){
        IGenerationShape gs = this.getGenerationShape();
        // With any other shape the arguments are ignored and a normal emission occurs. The shorter
        // overloads pass null for the values they omit.
        if( gs.isManual() && gs instanceof ManualGenerationShape){
            if (this.isDebugging()){
                System.out.println("Manual emission");
            }
            ManualGenerationShape mgs = (ManualGenerationShape)gs;
            mgs.setParticleLocation( aLocation);
            mgs.setParticleVelocity( aVelocity);
            mgs.setParticleOrientation( anOrientation);
            mgs.setParticleRotationRate( aRotationRate);
        }
        this.emit();
    }


     private void emitNewParticles(float dt) {
        int numberToEmit = 0;
        runningTime += dt;
        if (this.isEmissionModeAutomatic() ){
            if (this.isEmissionPolicyRate()) {
                int idealEmissions =
                        Math.round(runningTime * this.getVaryingEmissionRate());
                // runningTime has already advanced. The early return skips only this frame's
                // emissions.
                if( idealEmissions <= emissions){
                    return;
                }
                // Emission is capped at what the pool holds, so automatic emission never reaches
                // the recycle-the-oldest path in emit(float). Only explicit emit calls can reach
                // it.
                numberToEmit =
                    Math.min((idealEmissions - emissions), this.getPool().size());
            }else{
                //If I have so many to emit - the number pending emission
                int idealEmissions = this.getMaximumParticles() - this.getLiving().size();
                // Number policy keeps the living count topped up to the maximum whenever pooled
                // particles are available.
                numberToEmit = Math.min( idealEmissions, this.getPool().size());
            }
        }
        //Otherwise nothing is emitted automatically
        for (int i = numberToEmit; i > 0; i--) {
            // In manual mode numberToEmit stays 0, and particles appear only through the public
            // emit methods.
            this.emit(dt);
        }
        if(debugging) {
            System.out.println("emitting: " + numberToEmit);
        }
        emissions += numberToEmit;
    }


    protected void endMotionBlur( Particle aParticle){
        this.savePreviousPosition(aParticle);
    }

    private List getDead() {
        if (this.dead == null){
            // The capacity matches the pool size, since every particle can end up here.
            this.dead = new ArrayList( this.getMaximumParticles());
        }
        return dead;
    }

    /**
     * @return the delay before the particle emitter begins emitting particles
     */
    public float getDelayTime() {
        return delayTime;
    }

    protected IGenerationShape getGenerationShape() {
        return generationShape;
    }

    protected ArrayList getInfluences() {
        if (this.influences == null) {
            this.influences = new ArrayList();
        }
        return this.influences;
    }

    protected float getLastTimeDifferential( Particle aParticle){
	    return this.lastTimeDifferential;
    }

    /**
     * Private accessor. This method is used instead of direct field access in
     * order to provide lazy creation.
     */
    private List getLiving() {
        if (this.living == null) {
            this.living = new ArrayList(this.getMaximumParticles());
        }
        return living;
    }

    protected void getLocalPosition(Particle aParticle, float[] anArray) {
        int pi = this.getParticlePositionIndex(aParticle);
        float[] current = this.getPositions();
        anArray[0] = current[pi + 0];
        anArray[1] = current[pi + 1];
        anArray[2] = current[pi + 2];
    }

    protected Transform3D getLocalToWorld(Particle aParticle) {
        if (this.localToWorld == null) {
            this.localToWorld = new Transform3D();
        }
        this.getParticleSystem().getLocalToWorld(this.localToWorld, aParticle);
        return this.localToWorld;
    }

    private float getMaximumParticleLife() {
	    return particleLife + particleLifeVariance;
    }

    /**
     * @return the maximum number of particles allowed.
     */
    public int getMaximumParticles() {
        return maximumParticles;
    }

    /**
     * @return the name of this particle emitter.
     */
    public String getName() {
        return name;
    }

    private List getParticleLifeCycleMonitors() {
        if (this.particleLifeCycleMonitors == null) {
            this.particleLifeCycleMonitors = new ArrayList();
        }
        return this.particleLifeCycleMonitors;
    }

    protected Transform3D getParticleLocalToWorld(Particle aParticle) {
        if (this.particleLocalToWorld == null) {
            this.particleLocalToWorld = new Transform3D();
        }
        this.getParticleSystem().getParticleLocalToWorld(this.particleLocalToWorld, aParticle);
        return this.particleLocalToWorld;
    }

    protected int getParticlePositionIndex(Particle aParticle){
        int i = aParticle.getIndice();
        // Each particle owns 3 floats per vertex. Particle 4 with 2 vertices per particle starts
        // at 3 * 2 * 4 = 24.
        int pi = 3 * getVerticesPerParticle() * i;
        return pi;
    }


    public IParticleSystem getParticleSystem() {
        return particleSystem;
    }

    protected Transform3D getParticleWorldToLocal(Particle aParticle) {
        if (this.particleWorldToLocal == null) {
            this.particleWorldToLocal = new Transform3D();
        }
        this.particleWorldToLocal.invert(this.getParticleLocalToWorld(aParticle));
        return this.particleWorldToLocal;
    }

    /**
     * Private accessor. This method is used instead of direct field access in
     * order to provide lazy creation.
     */
    private LinkedList getPool() {
        if (pool == null) {
            pool = new LinkedList();
            // initializePool reads this.pool directly, so the field must be assigned before it
            // runs.
            this.initializePool();
        }
        return pool;
    }

    /**
     * Accessor used instead of direct field access in order to provide
     * lazy creation.
     */
    public float[] getPositions() {
        if (positions == null) {
            // The size is fixed at first access from verticesPerParticle and maximumParticles.
            positions = new float[3 * getVerticesPerParticle() * getMaximumParticles()];
        }
        return positions;
    }
    public IVariation getVariation() {
        if(variation == null){
            variation = new RandomVariation();
        }
        return variation;
    }
    protected float getVaryingEmissionRate() {
        // With rate 10 and variance 2 this gives a value between 8 and 12.
        return emissionRate + random() * emissionRateVariance;
    }
    protected float getVaryingParticleLife() {
        return particleLife + random() * particleLifeVariance;
    }
    public int getVerticesPerParticle() {
        return verticesPerParticle;
    }
    protected void getWorldAcceleration(Particle aParticle, Vector3f aVector) {
        Vector3f local = aParticle.getLocalAcceleration();
        aVector.set( local);
        this.getLocalToWorld(aParticle).transform(aVector);
    }

    protected void getWorldEulerRotationRate(Particle aParticle, Vector3f aVector) {
        Vector3f local = aParticle.getLocalEulerRotationRate();
        aVector.set( local);
        // Rotation rates go through the particle's transform rather than the emitter's.
        this.getParticleLocalToWorld(aParticle).transform(aVector);
    }
    
    /**
     * Sets the indicated array with the location of the particle in world coordinates.
     * Note the array should have a length of at least 3. The current position will be copied
     * into the first three cells of the incoming array
     */
    protected void getWorldPosition(Particle aParticle, float[] anArray){
        Point3f position = aParticle.getWorldPositionPoint3f();
        anArray[0] = position.x;
        anArray[1] = position.y;
        anArray[2] = position.z;
    }

    protected void getWorldPositionPoint3d(Particle aParticle, Point3d aPoint3d){
        float[] local = aParticle.getLocalPosition();
        aPoint3d.set(local[0], local[1], local[2]);
        this.getLocalToWorld(aParticle).transform(aPoint3d);
    }

    protected void getWorldPositionPoint3f(Particle aParticle, Point3f aPoint3f){
        float[] local = aParticle.getLocalPosition();
        aPoint3f.set(local);
        this.getLocalToWorld(aParticle).transform(aPoint3f);
    }

    protected Transform3D getWorldToLocal(Particle aParticle) {
        if (this.worldToLocal == null) {
            this.worldToLocal = new Transform3D();
        }
        // The transform is recomputed on every call into one shared instance. Callers must use the
        // result before the next call to any get*ToLocal or get*ToWorld.
        this.worldToLocal.invert(this.getLocalToWorld(aParticle));
        return this.worldToLocal;
    }

    protected void getWorldVelocity(Particle aParticle, Vector3f aVelocity) {
        aVelocity.set(aParticle.getLocalVelocity());
        getLocalToWorld(aParticle).transform(aVelocity);
    }

    private void initialize() {
        this.getPool();
    }

    protected void initializeParticle(Particle particle) {
        this.initializeParticleAge(particle);
        this.initializeParticlePosition(particle);
        this.initializeParticleVelocity(particle);
        this.initializeParticleAcceleration(particle);
        this.initializeParticleRotation(particle);
    }

    protected void initializeParticleAcceleration(Particle aParticle) {
        aParticle.resetAcceleration();
    }

    protected void initializeParticleAge(Particle aParticle) {
        aParticle.setLifeSpan(this.getVaryingParticleLife());
    }

    protected void initializeParticlePosition(Particle aParticle) {
        this.getGenerationShape().initializeParticlePosition(aParticle);
    }

    /**
     * Initializes the rotation rate of the indicated particle.  Delegates to the
     * generation shape by default.
     */
    protected void initializeParticleRotation(Particle aParticle) {
        this.getGenerationShape().initializeParticleRotation(aParticle);
    }

    protected void initializeParticleVelocity(Particle aParticle) {
        aParticle.setAtRestingContact( false);
        this.getGenerationShape().initializeParticleVelocity(aParticle);
    }

    private void initializePool() {
	if( this.debugging){
	    System.out.println("Allocating " + getMaximumParticles() + " particles");
	}
        for (int i = 0; i < this.getMaximumParticles(); i++) {
            // The particle index matches its slot in the positions array.
            Particle aParticle = new Particle(i, this);
            ArrayList c = this.getInfluences();
            synchronized (c) {
                int size = c.size();
                for (int j = 0; j < size; j++) {
                    IExternalInfluence ei = (IExternalInfluence) c.get(j);
                    // Influences registered before the pool is first created initialize particles
                    // here; addInfluence initializes them for influences added later.
                    if (ei.isCompatible(aParticle)) {
                        ei.initializeParticle(aParticle);
                    }
                }
                // Emitter initialization runs after the influences' initializeParticle and can
                // overwrite values they set.
                this.initializeParticle(aParticle);
                this.pool.addLast(aParticle);
            }
        }
    }

    public boolean isAlive() {
        return !this.isDead();
    }

    public boolean isDead() {
        if (this.timeToLive <= 0.0) {
            return true;
        }
        return false;
    }

    public boolean isDebugging() {
        return debugging;
    }

    public boolean isEmissionModeAutomatic(){
        if( emissionMode == EMISSION_MODE_AUTO){
            return true;
        }else{
            return false;
        }
    }

    public boolean isEmissionModeManual(){
        if( emissionMode == EMISSION_MODE_MANUAL){
            return true;
        }else{
            return false;
        }
    }

    public boolean isEmissionPolicyNumber(){
        if ( emissionPolicy == EMISSION_POLICY_NUMBER){
            return true;
        }else{
            return false;
        }
    }

    public boolean isEmissionPolicyRate(){
        if ( emissionPolicy == EMISSION_POLICY_RATE){
            return true;
        }else{
            return false;
        }
    }

    protected boolean isMotionBlurred() {
        // More than one vertex per particle means each particle keeps a trail of earlier
        // positions.
        if (this.getVerticesPerParticle() > 1) {
            return true;
        }
        return false;
    }

    public boolean isPaused(){
        if (state == PAUSED){
            return true;
        }else{
            return false;
        }
    }

    public boolean isPlaying(){
        if (state == PLAYING){
            return true;
        }else{
            return false;
        }
    }

    public boolean isRespawningDeadParticles() {
        return respawningDeadParticles;
    }

    public boolean isRotatingParticles() {
        return this.getGenerationShape().isRotatingParticles();
    }

    private void killOldestLivingParticle(float dt) {
        if (this.isDebugging()){
            System.out.println("begin killing oldest");
        }
        Particle oldest = null;
        List aList = this.getLiving();
        synchronized (aList) {
            int size = aList.size();
            if( size == 0){
                return;
            }
            for( int i = 0; i < size; i++){
                Particle aParticle = (Particle)aList.get(i);
                if( oldest == null){
                    oldest = aParticle;
                }
                // The comparison is strict, so among equally old particles the first in the list
                // is killed.
                if( aParticle.getAge() > oldest.getAge()){
                    oldest = aParticle;
                }
            }

            if( oldest != null){
                if (this.isDebugging()){
                    System.out.println("Killing oldest");
                }
                // The particle is marked dead before it is buried, so aboutToDie listeners see it
                // as dead.
                oldest.die();
                this.buryDeadParticle(oldest, dt);
            }
            if (this.isDebugging()){
                System.out.println("end killing oldest");
            }
        }
    }

    /**
     * Notifies listeners that a particle is about to die. These
     * listeners may override values in the particle object.
     *
     * @param aParticle
     *            the particle involved
     */
    protected void notifyAboutToDie(Particle aParticle, float dt) {
        IParticleLifeCycleListener aListener;
        IExternalInfluence influence;
        synchronized (this.getParticleLifeCycleMonitors()) {
            int aSize = this.getParticleLifeCycleMonitors().size();
            for (int i = 0; i < aSize; i++) {
                aListener = (IParticleLifeCycleListener)this.getParticleLifeCycleMonitors().get(i);
                // Disabled influences are skipped, while other listeners are always called.
                if (aListener instanceof IExternalInfluence){
                    influence = (IExternalInfluence) aListener;
                    if (influence.isEnabled()){
                        aListener.aboutToDie(aParticle, dt);
                    }
                }else{
                    aListener.aboutToDie(aParticle, dt);
                }
            }
        }
    }

    protected void notifyAboutToEmit(Particle aParticle, float dt) {
        IParticleLifeCycleListener aListener;
        IExternalInfluence influence;
        synchronized (this.getParticleLifeCycleMonitors()) {
            int aSize = this.getParticleLifeCycleMonitors().size();
            for (int i = 0; i < aSize; i++) {
                aListener = (IParticleLifeCycleListener)this.getParticleLifeCycleMonitors().get(i);
                if (aListener instanceof IExternalInfluence){
                    influence = (IExternalInfluence) aListener;
                    if (influence.isEnabled()){
                        aListener.aboutToEmit(aParticle, dt);
                    }
                }else{
                    aListener.aboutToEmit(aParticle, dt);
                }
            }
        }
    }

    /**
     * Notifies listeners that a particle is about to be updated. These
     * listeners may override values in the particle object.
     *
     * @param aParticle
     *            the particle involved
     */
    protected void notifyAboutToUpdate(Particle aParticle, float dt) {
        IParticleLifeCycleListener aListener;
        IExternalInfluence influence;
        synchronized (this.getParticleLifeCycleMonitors()) {
            int aSize = this.getParticleLifeCycleMonitors().size();
            for (int i = 0; i < aSize; i++) {
                aListener = (IParticleLifeCycleListener)this.getParticleLifeCycleMonitors().get(i);
                if (aListener instanceof IExternalInfluence){
                    influence = (IExternalInfluence) aListener;
                    if (influence.isEnabled()){
                        aListener.aboutToUpdate(aParticle, dt);
                    }
                }else{
                    aListener.aboutToUpdate(aParticle, dt);
                }
            }
        }
    }

    public void pause(){
        this.state = PAUSED;
    }

    public void play(){
        this.state=PLAYING;
    }

    /**
     * @return a value between -1, and 1
     */
    public float random() {
		// Math.random is in [0, 1), so the result lies in (-1, 1].
		return 2 * (.5f - (float) Math.random());
    }

    public void removeInfluence(IExternalInfluence anInfluence) {
        Collection c = this.getInfluences();
        synchronized(c){
            c.remove(anInfluence);
        }
    }

    /**
     * Called at the completion of a clone. Do not invoke.
     */
    private void resetAfterClone(){
        this.positions = null;
        this.pool = null;
        this.living = null;
        this.dead = null;
    }

    public void rewind() {
        // Rewinding leaves the emitter paused, so play must be called before it emits again.
        this.state =  PAUSED;
        this.timeToLive = this.lifeSpan;
        this.runningTime=0;
        this.emissions=0;
        // This restores the delay set by setDelayTime, which update counts down.
        this.delayTime = this.savedDelayTime;
        // Without respawning, particles that died sit in the dead list, and they are returned to
        // the pool here so a replay can emit them.
        if (!this.isRespawningDeadParticles()) {
            synchronized (this.getDead()) {
                synchronized (this.getPool()) {
                    this.getPool().addAll(this.getDead());
                }
                this.getDead().clear();
            }
        }
    }

    /**
     * A recursive method that saves the given particle's previous position
     * @param pi the base index into the position array
     * @param local the local's array
     */
    private void savePreviousPosition(int pi, float[] local, int level){
        // level starts at 1 and recursion stops at verticesPerParticle - 1, so each of the
        // verticesPerParticle - 1 trailing vertices takes the one before it. With 2 vertices only
        // vertex 0 is copied to vertex 1.
        if( level < this.getVerticesPerParticle() - 1) {
            savePreviousPosition(pi + 3, local, level + 1);
        }
        //Deeper vertices are shifted first so none is overwritten before it is copied
        local[pi + 3] = local[pi + 0];
        local[pi + 4] = local[pi + 1];
        local[pi + 5] = local[pi + 2];
    }

    protected void savePreviousPosition( Particle aParticle){
        if (this.isMotionBlurred()) {
            float[] local = this.getPositions();
            int pi = this.getParticlePositionIndex(aParticle);
            savePreviousPosition( pi, local, 1);
        }
    }

    public void setDebugging( boolean debug){
        this.debugging = debug;
    }


    /**
     * @param dt the delay before the particle emitter begins emitting particles
     */
    public void setDelayTime(float dt) {
        this.delayTime = dt;
        // The saved copy lets rewind restore the delay after update has consumed it.
        this.savedDelayTime = dt;
    }

    public void setEmissionModeAutomatic(){
        this.emissionMode = EMISSION_MODE_AUTO;
    }

    public void setEmissionModeManual(){
        this.emissionMode = EMISSION_MODE_MANUAL;
        // Switching to manual mode clears any count of pending emissions.
        this.pendingEmissions=0;
    }

    public void setEmissionPolicyNumber(){
        this.emissionPolicy = EMISSION_POLICY_NUMBER;
    }

    public void setEmissionPolicyRate(){
        this.emissionPolicy = EMISSION_POLICY_RATE;
    }

    protected void setGenerationShape(IGenerationShape aShape) {
        this.generationShape = aShape;
    }

    protected void setInitialLocalPosition(Particle aParticle, float x, float y, float z) {
        int pi = this.getParticlePositionIndex(aParticle);
        int vpp = this.getVerticesPerParticle();
        float[] p = this.getPositions();
        for( int vertice = 0; vertice < vpp; vertice++){
            // Every vertex starts at the same point, so a new particle has no motion-blur trail.
            p[pi + 0] = x;
            p[pi + 1] = y;
            p[pi + 2] = z;
            pi += 3;
        }
    }

    private void setLastTimeDifferential(float dt){
        this.lastTimeDifferential = dt;
    }

    public void setLifeSpan(float anAge) {
        // Emission stops early enough for the longest-lived particle to finish within the emitter
        // life. For example, 10 - (3 + 0.5) = 6.5 seconds of emission. An infinite emitter life
        // stays infinite.
        lifeSpan = (anAge - this.getMaximumParticleLife());
        // If the emitter life is shorter than a particle life, it is clamped to a short positive
        // span, so the emitter still emits briefly instead of being dead on creation.
        if (lifeSpan <= 0.0) {
            lifeSpan = .1f;
        }
        timeToLive = lifeSpan;
	}

    protected void setLocalPosition(Particle aParticle, float x, float y, float z) {
        int pi = this.getParticlePositionIndex(aParticle);
        float[] p = this.getPositions();
        p[pi + 0] = x;
        p[pi + 1] = y;
        p[pi + 2] = z;
    }

    public void setName(String name) {
        this.name = name;
    }

    private void setParticleLifeCycleMonitors(List aList) {
        this.particleLifeCycleMonitors = aList;
    }

    public void setParticleSystem(IParticleSystem aSystem) {
        particleSystem = aSystem;
    }

    public void setRespawningDeadParticles(boolean aBoolean) {
        respawningDeadParticles = aBoolean;
    }

    /**
     * Sets the rotating particles property of the generation shape.
     */
    public void setRotatingParticles(boolean rotatingParticles) {
        this.getGenerationShape().setRotatingParticles(rotatingParticles);
    }

    public void setVariation(IVariation aVariation){
        this.variation = aVariation;
    }

    public void setVerticesPerParticle(int anInt) {
        verticesPerParticle = anInt;
    }

    protected void setWorldEulerRotationRate(Particle aParticle, Vector3f aVector) {
        // This uses the particle's own transform, not the emitter's, to match
        // getWorldEulerRotationRate.
        Transform3D worldToLocal = getParticleWorldToLocal(aParticle);
        worldToLocal.transform(aVector);
        aParticle.setLocalEulerRotationRate(aVector);
    }

    protected void setWorldPosition(Particle aParticle, Point3f aPoint3f){
    	int pi = this.getParticlePositionIndex(aParticle);
        // aPoint3f is converted to local space in place, so the caller's point is overwritten.
        // Every vertex is set, so a motion-blurred particle shows no trail after this.
        this.getWorldToLocal(aParticle).transform(aPoint3f);
        int vpp = this.getVerticesPerParticle();
        float[] p = this.getPositions();
        for( int vertice = 0; vertice < vpp; vertice++){
            p[pi + 0] = aPoint3f.x;
            p[pi + 1] = aPoint3f.y;
            p[pi + 2] = aPoint3f.z;
            pi += 3;
        }
	    this.getParticleSystem().localPositionUpdated(aParticle, aPoint3f.x, aPoint3f.y, aPoint3f.z);
    }

    protected void setWorldVelocity(Particle aParticle, Vector3f worldVelocity) {
        // worldVelocity is converted in place, and the caller's vector ends up holding the local
        // velocity.
        getWorldToLocal(aParticle).transform(worldVelocity);
        aParticle.setLocalVelocity(worldVelocity);
    }

    public void update(float dt) {
        // A paused update leaves lastTimeDifferential untouched, so a manual emit() while paused
        // uses the previous frame's dt.
        if (this.state ==  PAUSED){
            if (debugging){
                    System.out.println("paused");
            }
            return;
        }
        this.setLastTimeDifferential( dt);
        if(delayTime > 0.0){
            if (this.debugging){
                    System.out.println("delaying");
            }
            // The delay eats whole frames. A frame that takes the delay below zero still emits
            // nothing.
            delayTime -= dt;
            return;
        }
        if( alpha != null){
        	// Nothing happens while the alpha is under the trigger, not even updates to particles
        	// already alive.
        	if( alpha.value() < alphaTriggerValue){
        		return;
        	}
        }
        this.timeToLive -= dt;
        // Life is decremented only after the pause, delay and alpha checks, so time spent in any
        // of those never shortens the emitter's life. Once the emitter is dead it stops emitting,
        // but the particles already alive keep updating until they die.
        if ( isAlive() & isEmissionModeAutomatic()){
            this.emitNewParticles(dt);
        }
        this.updateLiveParticles(dt);
    }

    private void updateLiveParticles(float dt) {
    	if (this.isDebugging()){
    		System.out.println("Begin updateLiveParticles");
    	}
    	synchronized (this.getLiving()){
	        // The size is read each pass because burying removes particles from the list.
	        for (int i = 0; i < this.getLiving().size(); i++) {
	            Particle aParticle = (Particle)this.getLiving().get(i);
	            this.notifyAboutToUpdate(aParticle, dt);
	            aParticle.update(dt);
	            //Particle.update may cause the particle to die so check
	            if (aParticle.isDead()) {
	                this.buryDeadParticle(aParticle, dt);
	                //The particle was removed from the living list; revisit this index
	                i--;
	            }
	        }
        }
	    if (this.isDebugging()){
	        System.out.println("End updateLiveParticles");
	    }
    }

    /**
     * Updates the particle's motion
     */
    protected void updateParticle(Particle aParticle, float dt) {
        // The previous position is shifted before the move, so the trail keeps the pre-move point.
        this.savePreviousPosition( aParticle);
        // Acceleration is cleared every step so that influences add to zero rather than to last
        // frame's value.
        aParticle.resetAcceleration();
        this.applyInfluences(aParticle, dt);
        aParticle.move(dt);
        aParticle.rotate(dt);
    }

    /*
     * @return the next value of the variation.
     */
    public float variation() {
	return this.getVariation().nextValue();
    }

}// end class ParticleEmitter
