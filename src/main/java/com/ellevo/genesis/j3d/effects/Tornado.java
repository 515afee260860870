package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.IGenerationShape;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.RadialGenerationShape;
import com.ellevo.genesis.j3d.CloudPuffFactory;
import com.ellevo.genesis.j3d.FadeShape;
import com.ellevo.genesis.j3d.IFactory;
import com.ellevo.genesis.j3d.IParticleSystem;
import com.ellevo.genesis.j3d.Scale;
import com.ellevo.genesis.j3d.Vortex;

import javax.vecmath.Color3f;

/**
 * Tornado effect. A vortex twists the emitted puffs while they grow and fade over their life.
 */
public class Tornado extends Effect
{
    /**
     * Return the default particle color.
     */
    protected Color3f getDefaultParticleColor()
    {
        return new Color3f( 0.6f, 0.6f, 0.6f );
    }
    
    /**
     * Return the default particle color variance.
     */
    protected Color3f getDefaultParticleColorVariance()
    {
        return new Color3f( 0.1f, 0.1f, 0.1f );
    }
    
	private float rotationalSpeed; // Rotational Speed of the vortex, the bigger the faster
	private float verticalSpeed; // Upward push of the vortex, the bigger the faster
    
    public Tornado()
    {
    	// The default rotational speed is 2π, one full turn. The default vertical speed is 25
    	// before it is scaled.
    	this( ( float ) ( Math.PI * 2.0f ), 25.0f );
    }
    
    /**
     * Rotational speed is kept as given. Vertical speed is multiplied by getScale() only when the
     * vortex is built.
     */
    public Tornado( float aRotationalSpeed, float aVerticalSpeed )
    {    	
    	this.rotationalSpeed = aRotationalSpeed;
    	this.verticalSpeed = aVerticalSpeed;
    }
    
    /**
     * Apply custom influences
     */
    protected void applyCustomInfluences( IParticleSystem ps  )
    {
    	// A vortex that simulates the winds of the tornado
		// Create a vortex that starts out disabled
        Vortex bodyVortex = new Vortex( Math.PI / 15.0f, 0, 50, rotationalSpeed, verticalSpeed * getScale() );
        // The vortex is both a scene child and a particle influence. It does nothing until
        // setEnabled(true) is called on it.
        bodyVortex.setEnabled( false );
        addChild( bodyVortex );
        ps.addInfluence( bodyVortex );
            
        // Change the size of the particles depending on life
		ps.addInfluence( new Scale( 1.0f, 4.0f ) );
		
		// Fade shapes in and out
		ps.addInfluence( new FadeShape( new ParticleAgeAlpha( 0.0f, 0.05f, 0.9f, 0.05f ) ) );           
    }
    
    /**
     * Return the default emission rate.
     */
    protected float getDefaultEmissionRate()
    {
        return 10.0f;
    }
    
    /**
     * Return the default emission rate variance.
     */
    protected float getDefaultEmissionRateVariance()
    {
        // Zero variance means the default emission rate is not randomized.
        return 0.0f;
    }
    
    /**
     * Return the default generation shape.
     */
    protected IGenerationShape getDefaultGenerationShape()
    {
        // Both radii follow getScale(): at scale 2 they become 10 and 4.
        IGenerationShape gs = new RadialGenerationShape( 5.0f * getScale(), 2.0f * getScale(), 0.0f, 0.0f );
        return gs;
    }
    
    /**
     * Return the default particle speed.
     */
    protected float getDefaultParticleSpeed()
    {
        // Particles are emitted with no initial speed by default.
        return 0.0f;
    }
    
    /**
     * Return the default particle speed variance.
     */
    protected float getDefaultParticleSpeedVariance()
    {
        return 0.0f;
    }
    
    /**
     * Return the default particle life span.
     */
    protected float getDefaultParticleLifeSpan()
    {
        return 8.5f;
    }
    
    /**
     * Return the default particle life span variance.
     */
    protected float getDefaultParticleLifeSpanVariance()
    {
        return 0.5f;
    }
    
    /**
     * Return the default particle emitter.
     */
    protected ParticleEmitter getDefaultEmitter()
    {
    	// This reads the getters rather than the default methods, so configured values take
    	// effect. getLifeSpan() is the effect's own life, separate from the 8.5 particle life
    	// span.
    	ParticleEmitter pe = new ParticleEmitter( getGenerationShape(), getEmissionRate(), getEmissionRateVariance(),
    		                                  getParticleLifeSpan(), getParticleLifeSpanVariance(), getLifeSpan()
    		                                );
        return pe;
    }
    
    /**
     * Return the default factory.
     */
    protected IFactory getDefaultFactory()
    {
        // Puff size follows getScale(): 10 at scale 1, 20 at scale 2.
        IFactory factory = new CloudPuffFactory( 10.0f * getScale(), 0.0f,
        		                                 getParticleColor(), getParticleColorVariance(),
        		                                 new Color3f( 0.1f, 0.1f, 0.0f ),
                                                 new Color3f( 0.0f, 0.0f, 0.0f ),
                                                 6, 0, 2 );
        return factory;
    }
}
