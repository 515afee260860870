/*
 * Paints a soft, noisy blob by generating images lazily, caching them, then tinting one with the
 * particle's color and drawing it centred on a point. generateImage builds an alpha mask from a
 * radial falloff blended with ridged noise, and leaves the RGB black. paint picks one cached image
 * at random, replaces its RGB with the particle's color while keeping the alpha, and draws it. For
 * nodes of a Java 3D particle system, initializeParticle grants the read capabilities that
 * getParticleColor relies on.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.noise.ImprovedNoise;
import com.sun.j3d.utils.geometry.Primitive;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

/**
 * A brush which paints a noisy, radially fading splat in the particle's color.
 */
public class SplatBrush extends Brush {
	
	private static final boolean DEBUG = false;
	
	private static final int DEFAULT_SIZE = 32;
	
	/**
	 * Pixel coordinates are divided by this value to get noise and falloff coordinates, so a
	 * larger value stretches the noise pattern.
	 */
	private static float NOISE_ZOOM = 23.3f;
	
	private static final int NUMBER_OF_IMAGES = 1;
	
	private static final int OCTAVES = 5;
	
	/**
	 * Default scale on the final alpha; with full density and a blended value of 1 the alpha
	 * reaches int(255 * 0.2) = 51.
	 */
	private static final float OPACITY_WEIGHT = 0.2f;
	
	/**
	 * The geometry caches below use zero to mean not yet computed, so the image size passed on the
	 * first call fixes each value for the life of the brush.
	 */
	private double centerX = 0;
	
	private double centerY = 0;
	
	private BufferedImage[] images;
	
	private double innerRadius = 0;
	
	private double innerRadius2 = 0;
	
	private int numberOfImages;
	
	private int octaves;
	
	private float opacityWeight;
	
	private double outterRadius = 0;
	
	private double outterRadius2 = 0;
	
	private double outterRadius4 = 0;
	
	private double outterRadius6 = 0;
	
	private Color3f particleColor;
	
	public SplatBrush() {
		this(DEFAULT_SIZE);
	}

	public SplatBrush(final int aSize) {
		this(aSize, OCTAVES);
	}

	public SplatBrush(final int aSize, final int octaves) {
		this(aSize, octaves, NUMBER_OF_IMAGES);
	}
	
	public SplatBrush(final int aSize, final int octaves, final int aNumberOfImages) {
		this(aSize, octaves, aNumberOfImages, OPACITY_WEIGHT);
	}
	
	public SplatBrush(final int aSize, final int octaves, final int aNumberOfImages, final float anOpacityWeight) {
		super(aSize, aSize);
		
		this.octaves = octaves;
		// One slot per distinct image; each slot stays null until getImage first asks for it.
		images = new BufferedImage[aNumberOfImages];
		numberOfImages = aNumberOfImages;
		setOpacityWeight(anOpacityWeight);
	}
	
	/** Radial falloff: 1 inside the inner radius, 0 outside the outer radius. */
	private double density(final double x, final double y, final double z, final int anImageSize) {
        
		double density = 0;
		
        // z adds to the squared distance, but generateImage passes 0, so only the 2D distance
        // counts there.
        double radius2 =
        	(x - getCenterX(anImageSize)) * (x - getCenterX(anImageSize))
        	+ (y - getCenterY(anImageSize)) * (y - getCenterY(anImageSize))
        	+ (z * z);
        
        if (radius2 > getOutterRadius2(anImageSize)) {
        	density = 0;
        } else if (radius2 < getInnerRadius2(anImageSize)) {
        	density = 1;
        } else {
        	double radius4 = radius2 * radius2;
        	double radius6 = radius4 * radius2;
        	// Between the radii this is 1 + r^4/R^4 - 2 r^2/R^2, that is (1 - r^2/R^2)^2, with the
        	// sixth-power term weighted by zero. At r^2 = R^2/4 it gives 1 + 0.0625 - 0.5 =
        	// 0.5625, and it reaches 0 at the outer radius.
        	density =
            	1 
                - 0 * (radius6  / getOutterRadius6(anImageSize)) +
                1 * (radius4  / getOutterRadius4(anImageSize)) -
                2 * (radius2  / getOutterRadius2(anImageSize)) ;
        }
        
        return density;
    }
    
    /** Fills the image with black pixels whose alpha blends the falloff with ridged noise. */
    private void generateImage(final BufferedImage bi) {
    	
    	int r = 0, g = 0, b = 0;
        // A random depth for each image samples a different slice of the 3D noise, so the cached
        // images differ from one another.
        double z = Math.random() * NOISE_ZOOM;
    	
        for (int column = 0; column < getWidth(); column++) {
            for (int row = 0; row < getHeight(); row++) {
                // For a 32-pixel image, column 16 maps to x = 16 / 23.3 ≈ 0.687, which is the
                // centre, and the outer radius is also about 0.687, so the falloff reaches zero at
                // the image edges.
                double x = column / NOISE_ZOOM;
                double y = row / NOISE_ZOOM;
    
                double density = 0;
                // The image height serves as the size for both axes, which fits the square size
                // that every constructor passes.
                density = density(x, y, 0, getHeight());
                double noise = ImprovedNoise.ridged(x, y, z, octaves, 0.85, 2);
                double blended = (getBlend() * density + (1 - getBlend()) * noise);
                // The 0.9 power slightly raises values between 0 and 1 before the result is
                // clamped to 255.
                blended = Math.pow(blended, 0.9);
                double weight = Math.min(255 * blended, 255);
                // Density is applied a second time here, so the noise shows only where the falloff
                // is nonzero and fades along with it.
                double opacity = weight * density *  getOpacityWeight();
                
                int alpha = (int) opacity;
                // The RGB bytes stay 0 here, and paint fills them in later.
                bi.setRGB(column, row, (alpha << 24) + (r << 16)
                        + (g << 8) + b);
            }
        }
    }

    protected double getBlend() {
    	return 0.5;
    }
    
    protected double getCenterX(final int anImageSize) {
    	if (centerX == 0) {
    		// The halving is integer division, so a size of 33 gives 16 / 23.3 rather than 16.5 /
    		// 23.3.
    		centerX = (anImageSize / 2) / NOISE_ZOOM;
    	}
		return centerX;
	}
    
    protected double getCenterY(final int anImageSize) {
    	if (centerY == 0) {
    		centerY = (anImageSize / 2) / NOISE_ZOOM;
    	}
		return centerY;
	}
    
    private BufferedImage getImage() {
    	// Math.random is below 1, so the index ranges from 0 to numberOfImages - 1.
    	int anIndex = (int) (numberOfImages * Math.random());
    	return getImage(anIndex);
    }
    
    /** Returns the cached image at the index, generating it on first use. */
    private BufferedImage getImage(final int anIndex) {
    	BufferedImage image = images[anIndex];
    	
		if (image == null) {
	    	image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
	    	generateImage(image);
	    	images[anIndex] = image;
    	}
		
		return image;
    }
    
    protected double getInnerRadius(final int anImageSize) {
    	if (innerRadius == 0) {
    		// The inner radius is a tenth of the image size, about 3.2 / 23.3 ≈ 0.137 for a
    		// 32-pixel image.
    		innerRadius = (0.1 * anImageSize) / NOISE_ZOOM;
    	}
		return innerRadius;
	}
    
    protected double getInnerRadius2(final int anImageSize) {
    	if (innerRadius2 == 0) {
    		innerRadius2 = getInnerRadius(anImageSize) * getInnerRadius(anImageSize);
    	}
		return innerRadius2;
	}
    
    protected double getOutterRadius(final int anImageSize) {
    	if (outterRadius == 0) {
    		outterRadius = (anImageSize / 2) / NOISE_ZOOM;
    	}
		return outterRadius;
	}
    
    protected double getOutterRadius2(final int anImageSize) {
    	if (outterRadius2 == 0) {
    		outterRadius2 = getOutterRadius(anImageSize) * getOutterRadius(anImageSize);
    	}
		return outterRadius2;
	}
    
    protected double getOutterRadius4(final int anImageSize) {
    	if (outterRadius4 == 0) {
    		outterRadius4 = getOutterRadius2(anImageSize) * getOutterRadius2(anImageSize);
    	}
		return outterRadius4;
	}
    
    protected double getOutterRadius6(final int anImageSize) {
    	if (outterRadius6 == 0) {
    		outterRadius6 = getOutterRadius4(anImageSize) * getOutterRadius2(anImageSize);
    	}
		return outterRadius6;
	}

	/** Returns the particle's color, taken from its material's ambient color or from the point system. */
	private Color3f getParticleColor(final Particle aParticle) {
    	
    	// One Color3f is reused and returned on every call, so a caller that keeps the value must
    	// copy it before the next call.
    	if (particleColor == null) {
    		particleColor = new Color3f();
    	}
    	
    	// Reset to black so that a particle with no material, or in a system of another type,
    	// paints black rather than the previous particle's color.
    	particleColor.set(0, 0, 0);
    	
    	ParticleEmitter pe = aParticle.getEmitter();
    	IParticleSystem ps = pe.getParticleSystem();
    	
    	if (ps instanceof J3DParticleSystem) {
    		J3DParticleSystem j3d = (J3DParticleSystem) ps;
    		Node node = j3d.getNode(aParticle);
    		if (node instanceof Shape3D) {
    			Shape3D shape = (Shape3D) node;
    			Appearance appearance = shape.getAppearance();
    			
    			if (appearance != null) {
    				Material material = appearance.getMaterial();
    				if (material != null) {
    					// The ambient color, not the diffuse one, is taken as the particle's
    					// color.
    					material.getAmbientColor(particleColor);
    				}
    			}    			
    		} else if (node instanceof Primitive) {
    			Primitive primitive = (Primitive) node;
    			Appearance appearance = primitive.getAppearance();
    			
    			if (appearance != null) {
    				Material material = appearance.getMaterial();
    				if (material != null) {
    					material.getAmbientColor(particleColor);
    				}
    			}
    		}
    	} else if (ps instanceof ParticleSystem) {
    		ParticleSystem points = (ParticleSystem) ps;
    		float[] color = points.getParticleColor(aParticle);
    		// Only the first three entries of the point color array are read.
    		particleColor.set(color[0], color[1], color[2]);
    	}
    	
    	return particleColor;
    }
    
    /** Enables read access to the particle's appearance and material so its color can be sampled. */
    public void initializeParticle(final Particle aParticle) {
    	ParticleEmitter pe = aParticle.getEmitter();
    	IParticleSystem ps = pe.getParticleSystem();
    	
    	if (ps instanceof J3DParticleSystem) {
    		J3DParticleSystem j3d = (J3DParticleSystem) ps;
    		Node node = j3d.getNode(aParticle);
    		if (node instanceof Shape3D) {
    			Shape3D shape = (Shape3D) node;
    			// Only read bits are set, because the color is sampled and never changed. An
    			// appearance or material that is missing at this point gets no bits, and none is
    			// created.
    			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    			Appearance appearance = shape.getAppearance();
    			
    			if (appearance != null) {
    				appearance.setCapability(Appearance.ALLOW_MATERIAL_READ);
    				
    				Material material = appearance.getMaterial();
    				if (material != null) {
    					material.setCapability(Material.ALLOW_COMPONENT_READ);
    				}
    			}
    			
    		} else if (node instanceof Primitive) {
    			Primitive primitive = (Primitive) node;
    			
    			// For a Primitive, every child shape receives the same bits.
    			int number = primitive.numChildren();
    			for (int i = 0; i < number; i++) {
    				Shape3D shape = primitive.getShape(i);
        			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        			
        			Appearance appearance = shape.getAppearance();
        			
        			if (appearance != null) {
        				appearance.setCapability(Appearance.ALLOW_MATERIAL_READ);
        				
        				Material material = appearance.getMaterial();
        				if (material != null) {
        					material.setCapability(Material.ALLOW_COMPONENT_READ);
        				}
        			}
    			}
    		}
    	}
	}
    
    /** Tints the brush image with the particle color and draws it into the rectangle. */
    public void paint(final BufferedImage bi, final Rectangle anImageRectangle,
    	final int x, final int y, final Particle aParticle, final ITexturedCollisionObject aTexturedCollisionObject) {
        Graphics graphics = bi.getGraphics();
        BufferedImage brush = getImage();
        
        Color3f color = getParticleColor(aParticle);
        
        // Color components from 0 to 1 map to 0 to 255 by truncation, so 0.5 gives 127.
        int r = (int) (255 * color.x);
        int g = (int) (255 * color.y);
        int b = (int) (255 * color.z);
        
        for (int column = 0; column < getWidth(); column++) {
            for (int row = 0; row < getHeight(); row++) {
                int argb = brush.getRGB(column, row);
                // Keeps the mask's alpha byte and swaps in the tint. The cached image itself is
                // modified, so each paint recolours it for the current particle.
                int alpha = argb & 0xFF000000;
                brush.setRGB(column, row, alpha + (r << 16) 
                	+ (g << 8) + b);
            }
        }
        
        // Draws the brush over its whole rectangle, centred on x and y; the image's bounds cut
        // what lies past the edge.
        graphics.drawImage(brush, 
            x - getWidth() / 2, 
            y - getHeight() / 2,
            getWidth(), 
            getHeight(), 
            null);
        
        // Releases the Graphics obtained from the target image.
        graphics.dispose();
    }
    
    public void setOpacityWeight(final float anOpacityWeight) {
    	opacityWeight = anOpacityWeight; 
    }
    
    public float getOpacityWeight() {
    	return opacityWeight;
    }
    
}
