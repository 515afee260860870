/*
 * Base for emitter shapes. It holds the speed, spread angle, rotation rate and orientation
 * settings. It turns each setting into a per-particle value by adding its variance, scaled by a
 * factor from one IVariation (a RandomVariation unless one is set). Subclasses place particles and
 * set their velocity from these values, while this class sets up rotation. Vector settings are
 * created on first read: orientation and its variance start as random angles, and rotation rates
 * start at zero.
 */
package com.ellevo.genesis.common;

import com.ellevo.genesis.Genesis;

import javax.vecmath.Vector3f;

public abstract class GenerationShape implements Cloneable
{
    private Vector3f particleOrientation;
    private Vector3f particleOrientationVariance;
    private Vector3f particleRotationRate;
    private Vector3f particleRotationRateVariance;
    private float particleSpeed;
    private float particleSpeedVariance;
    private boolean rotatingParticles;
    private float spreadAngle;
    private IVariation variation;
    /**
     * Scratch vectors reused by the varying getters; each call overwrites the vector that the
     * previous call returned.
     */
    Vector3f varyingOrientation;
    Vector3f varyingRotation;

    protected GenerationShape()
    {
    }

    public GenerationShape(double aSpreadAngle, double aParticleSpeed)
    {
        this(aSpreadAngle, aParticleSpeed, Genesis.VARIANCE * aParticleSpeed);
    }

    public GenerationShape(double aSpreadAngle, double aParticleSpeed, double aParticleSpeedVariance)
    {
        // Passes zero vectors rather than null for the rotation rates, so shapes built through
        // these double constructors rotate their particles, at zero rate unless a rate is set
        // later.
        this((float) aSpreadAngle, (float) aParticleSpeed, (float) aParticleSpeedVariance, new Vector3f(), new Vector3f());
    }

    public GenerationShape(float aSpreadAngle, float aParticleSpeed)
    {
        this(aSpreadAngle, aParticleSpeed, Genesis.VARIANCE * aParticleSpeed);
    }

    public GenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance)
    {
        this(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, null, null);
    }

    public GenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance)
    {
        this(aSpreadAngle, aParticleSpeed, aParticleSpeedVariance, aRotationRate, aRotationRateVariance, null, null);
    }

    public GenerationShape(float aSpreadAngle, float aParticleSpeed, float aParticleSpeedVariance, Vector3f aRotationRate, Vector3f aRotationRateVariance, Vector3f anOrientation, Vector3f anOrientationVariance)
    {
        particleSpeed = aParticleSpeed;
        particleSpeedVariance = aParticleSpeedVariance;
        // The flag is cleared before the rate is set because a non-null rate turns it back on;
        // swapping the two calls would always leave rotation off.
        setRotatingParticles(false);
        setParticleRotationRate(aRotationRate);
        setParticleRotationRateVariance(aRotationRateVariance);
        setSpreadAngle(aSpreadAngle);
        // A null orientation leaves the field unset, so its first read picks a random one.
        setParticleOrientation(anOrientation);
        setParticleOrientationVariance(anOrientationVariance);
    }


    public Object clone()
    {
        Object myClone = null;
        try
        {
            // The copy is shallow: the vector fields, including the scratch vectors, and the
            // variation source are shared with the original. Since this class is Cloneable,
            // Object.clone does not throw here.
            myClone = super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return myClone;
    }

    public Vector3f getParticleOrientation()
    {
        if (particleOrientation == null)
        {
            // Each axis is π times its own variation value, e.g. 0.5 gives π/2.
            particleOrientation = new Vector3f((float) Math.PI * variation(), (float) Math.PI * variation(), (float) Math.PI * variation());
        }
        return particleOrientation;
    }

    public Vector3f getParticleOrientationVariance()
    {
        if (particleOrientationVariance == null)
        {
            particleOrientationVariance = new Vector3f((float) Math.PI * variation(), (float) Math.PI * variation(), (float) Math.PI * variation());
        }
        return particleOrientationVariance;
    }

    public Vector3f getParticleRotationRate()
    {
        if (particleRotationRate == null)
            particleRotationRate = new Vector3f();
        return particleRotationRate;
    }

    public Vector3f getParticleRotationRateVariance()
    {
        if (particleRotationRateVariance == null)
            particleRotationRateVariance = new Vector3f();
        return particleRotationRateVariance;
    }

    public float getParticleSpeed()
    {
        return particleSpeed;
    }

    public float getParticleSpeedVariance()
    {
        return particleSpeedVariance;
    }

    public float getSpreadAngle()
    {
        return spreadAngle;
    }

    public IVariation getVariation()
    {
        if (variation == null)
            variation = new RandomVariation();
        return variation;
    }

    public Vector3f getVaryingParticleOrientation()
    {
        if (varyingOrientation == null)
            varyingOrientation = new Vector3f();
        // One variation value scales all three axes of the variance together: base (1, 0, 0),
        // variance (0.5, 0.5, 0.5) and factor 0.2 give (1.1, 0.1, 0.1).
        varyingOrientation.scaleAdd(variation(), getParticleOrientationVariance(), getParticleOrientation());
        return varyingOrientation;
    }

    public Vector3f getVaryingParticleRotationRate()
    {
        if (varyingRotation == null)
            varyingRotation = new Vector3f();
        varyingRotation.scaleAdd(variation(), getParticleRotationRateVariance(), getParticleRotationRate());
        return varyingRotation;
    }

    public float getVaryingParticleSpeed()
    {
        // e.g. speed 10, variance 2 and variation -0.5 give 9.
        return particleSpeed + variation() * particleSpeedVariance;
    }

    public float getVaryingSpreadAngle()
    {
        // half pi, varied by half the spread angle
        final float angle = (float) (Math.PI / 2) + (getSpreadAngle() / 2) * variation();
        // e.g. a spread of 1 and a variation of 0.5 give π/2 + 0.25, about 1.82 radians.
        return angle;
    }

    public void initializeParticleRotation(Particle aParticle)
    {
        aParticle.setRotatable(isRotatingParticles());
        Vector3f aRotation;
        // The particle's rotatable flag mirrors this shape's; a non-rotating particle gets a zero
        // orientation and no rotation rate.
        if (isRotatingParticles())
        {
            aParticle.startRotating();
            aRotation = getVaryingParticleOrientation();
            aParticle.setLocalEulerRotationRate(getVaryingParticleRotationRate());
        }
        else
        {
            aRotation = new Vector3f(0, 0, 0);
        }
        aParticle.setEulerOrientation(aRotation);
    }

    /**
     * Fixed here to true, while isManual is fixed to false.
     */
    public boolean isAutomatic()
    {
        return true;
    }

    public boolean isManual()
    {
        return false;
    }

    public boolean isRotatingParticles()
    {
        return rotatingParticles;
    }

    public float random()
    {
        return 2 * (0.5f - (float) Math.random());
    }

    public void setParticleOrientation(Vector3f anOrientation)
    {
        // Reading the getter first creates a random default, consuming three variation values,
        // which set then overwrites.
        if (anOrientation != null)
            getParticleOrientation().set(anOrientation);
    }

    public void setParticleOrientationVariance(Vector3f anOrientationVariance)
    {
        if (anOrientationVariance != null)
            getParticleOrientationVariance().set(anOrientationVariance);
    }

    public void setParticleRotationRate(Vector3f aParticleRotationRate)
    {
        if (aParticleRotationRate != null)
        {
            getParticleRotationRate().set(aParticleRotationRate);
            // Any non-null rate, even a zero one, switches rotation on.
            setRotatingParticles(true);
        }
    }

    public void setParticleRotationRateVariance(Vector3f aRateVariance)
    {
        if (aRateVariance != null)
            getParticleRotationRateVariance().set(aRateVariance);
    }

    public void setParticleSpeed(float aParticleSpeed)
    {
        particleSpeed = aParticleSpeed;
    }

    public void setParticleSpeedVariance(float aParticleSpeedVariance)
    {
        particleSpeedVariance = aParticleSpeedVariance;
    }

    public void setRotatingParticles(boolean rotatingParticles)
    {
        this.rotatingParticles = rotatingParticles;
    }

    public void setSpreadAngle(float aSpreadAngle)
    {
        spreadAngle = aSpreadAngle;

    }

    public void setVariation(IVariation aVariation)
    {
        variation = aVariation;
    }

    public float variation()
    {
        // Every varied value in this class and in the shown subclasses is drawn through here.
        float answer = getVariation().nextValue();
        return answer;
    }
}
