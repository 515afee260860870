/*
 * Prepares the Java 3D shapes that particles render with, so that their appearance, material,
 * texture transform and transparency can be read and changed later. Each allowChange method comes
 * in three overloads. The Particle one looks up the particle's node and forwards only when that
 * node is a Primitive or a Shape3D. The Primitive one walks each child shape, and the Shape3D one
 * sets the capability bits. The protected getters return a shape's node components and create and
 * attach an empty Appearance, Material or TextureAttributes when none is set, so the capability
 * calls never receive null. Java 3D expects capability bits to be set before a node goes live or
 * is compiled, so subclasses call these while initializing a particle.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.Particle;
import com.sun.j3d.utils.geometry.Primitive;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;

/**
 * An influence acting on particles whose node is a Shape3D or a Primitive. Provides helpers
 * that enable the capability bits needed to change appearance, material, texture attributes
 * and transparency, creating the missing node components on demand.
 */
public abstract class ShapeInfluence extends NodeInfluence {
	
	public ShapeInfluence() {
		// do nothing
	}

	/**
	 * A node that is neither a Primitive nor a Shape3D is left untouched, and the same dispatch is
	 * used by each Particle overload below.
	 */
	public void allowChangeAppearance(final Particle aParticle) {
		Node node = getNode(aParticle);
		if (node instanceof Primitive) {
			allowChangeAppearance((Primitive) node);
		} else if (node instanceof Shape3D) {
			allowChangeAppearance((Shape3D) node);
		}
	}
	
	/**
	 * A Primitive is a group of Shape3D parts, and each part carries its own capability bits, so
	 * all numChildren parts are visited; a Primitive with no children does nothing.
	 */
	public void allowChangeAppearance(final Primitive aPrimitive) {
		int number = aPrimitive.numChildren();
		for (int i = 0; i < number; i++) {
			Shape3D aShape = aPrimitive.getShape(i);
			allowChangeAppearance(aShape);
		}
	}
	
	public void allowChangeAppearance(final Shape3D aShape) {
		aShape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		aShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	}

	public void allowChangeMaterial(final Particle aParticle) {
		Node node = getNode(aParticle);
		if (node instanceof Primitive) {
			allowChangeMaterial((Primitive) node);
		} else if (node instanceof Shape3D) {
			allowChangeMaterial((Shape3D) node);
		}
	}
	
	public void allowChangeMaterial(final Primitive aPrimitive) {
	    allowChangeAppearance(aPrimitive);
	    
		int number = aPrimitive.numChildren();
		for (int i = 0; i < number; i++) {
			Shape3D aShape = aPrimitive.getShape(i);
			allowChangeMaterial(aShape);
		}
	}	
	
	/**
	 * Only the appearance read bit is set on the shape itself. getAppearance and getMaterial may
	 * attach a new Appearance or Material when none exists, and the two component bits let the
	 * material's colors be read and written.
	 */
	public void allowChangeMaterial(final Shape3D aShape) {
	    aShape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
	    
	    Appearance ap = getAppearance(aShape);
	    ap.setCapability(Appearance.ALLOW_MATERIAL_READ);
	    ap.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
	    
	    Material material = getMaterial(aShape);
	    material.setCapability(Material.ALLOW_COMPONENT_READ);
	    material.setCapability(Material.ALLOW_COMPONENT_WRITE);
	}

	public void allowChangeTextureAttributes(final Particle aParticle) {
		Node node = getNode(aParticle);
		if (node instanceof Primitive) {
			allowChangeTextureAttributes((Primitive) node);
		} else if (node instanceof Shape3D) {
			allowChangeTextureAttributes((Shape3D) node);
		}
	}

	public void allowChangeTextureAttributes(final Primitive aPeakPrimitive) {
		allowChangeAppearance(aPeakPrimitive);
	    
		int number = aPeakPrimitive.numChildren();
		for (int i = 0; i < number; i++) {
			Shape3D aShape = aPeakPrimitive.getShape(i);
			allowChangeTextureAttributes(aShape);
		}
	}
	
	public void allowChangeTextureAttributes(final Shape3D aShape) {
	    // Unlike the material path, this grants both appearance read and write on the shape before
	    // it touches the texture attributes.
	    allowChangeAppearance(aShape);
	    
	    Appearance anAppearance = getAppearance(aShape);
	    anAppearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
	    anAppearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
	    
	    // Only the texture transform bits are enabled, which is what TranslateShapeTexture reads
	    // and writes on each update.
	    TextureAttributes ta = getTextureAttributes(aShape);
	    ta.setCapability(TextureAttributes.ALLOW_TRANSFORM_READ);
	    ta.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);
	}
	
	public void allowChangeTransparency(final Particle aParticle) {
		Node node = getNode(aParticle);
		if (node instanceof Primitive) {
			allowChangeTransparency((Primitive) node);
		} else if (node instanceof Shape3D) {
			allowChangeTransparency((Shape3D) node);
		}
	}

	public void allowChangeTransparency(final Primitive aPrimitive) {
		allowChangeAppearance(aPrimitive);
	    
		int number = aPrimitive.numChildren();
		for (int i = 0; i < number; i++) {
			Shape3D aShape = aPrimitive.getShape(i);
			allowChangeTransparency(aShape);
		}
	}
	
	public void allowChangeTransparency(final Shape3D aShape) {
		allowChangeAppearance(aShape);
	    
		Appearance anAppearance = getAppearance(aShape);
	    anAppearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
	    anAppearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
	    
	    // Transparency attributes are created inline rather than through a getter. The mode is set
	    // to NICEST on every call, replacing any mode the appearance already had.
	    TransparencyAttributes ta = anAppearance.getTransparencyAttributes();
	    if(ta == null) {
	    	ta = new TransparencyAttributes();
	    	anAppearance.setTransparencyAttributes(ta);
	    }
	    
	    ta.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
	    ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
	    
	    ta.setTransparencyMode(TransparencyAttributes.NICEST);
	}

	/**
	 * Returns null when the particle's node is neither a Primitive nor a Shape3D. Otherwise the
	 * result is never null, because the overloads below create an Appearance on demand.
	 */
	protected Appearance getAppearance(final Particle aParticle) {
		Node node = getNode(aParticle);
		Appearance appearance = null;
		
		if (node instanceof Primitive) {
			appearance = getAppearance((Primitive) node);
		} else if (node instanceof Shape3D) {
			appearance = getAppearance((Shape3D) node);
		}
		
		return appearance;		
	}
    
    /**
     * Lazily attaches a fresh Appearance when the primitive has none, so callers always receive an
     * object they can set capabilities on.
     */
    protected Appearance getAppearance(final Primitive aPrimitive) {
    	Appearance anAppearance = aPrimitive.getAppearance();
    	
    	if (anAppearance == null) {
    		anAppearance = new Appearance();
    		aPrimitive.setAppearance(anAppearance);
    	}
    	
    	return anAppearance;
    }
    
    protected Appearance getAppearance(final Shape3D aShape) {
    	Appearance anAppearance = aShape.getAppearance();
        if (anAppearance == null) {
            anAppearance = new Appearance();
            aShape.setAppearance(anAppearance);
        }
    	return anAppearance;
    }
    
    /**
     * Goes through getAppearance, so a missing Appearance is created first and a missing Material
     * is then created and attached to it.
     */
    protected Material getMaterial(final Primitive aPrimitive) {
        Appearance ap = getAppearance(aPrimitive);
        Material material = ap.getMaterial();
        if (material == null) {
        	material = new Material();
        	ap.setMaterial(material);
        }
        return material;
    }
    
    protected Material getMaterial(final Shape3D aShape) {
        Appearance ap = getAppearance(aShape);
        Material material = ap.getMaterial();
        if (material == null) {
        	material = new Material();
        	ap.setMaterial(material);
        }
        return material;
    }
    
    /**
     * This method and getShape3D cast without checking, so each throws ClassCastException when the
     * node is of another type; callers must already know which kind of node the particle uses.
     */
    public Primitive getPrimitive(final Particle aParticle) {
        return (Primitive) super.getNode(aParticle);
    }
    
    public Shape3D getShape3D(final Particle aParticle) {
    	return (Shape3D) super.getNode(aParticle);
    }
    
    /**
     * Creates and attaches default TextureAttributes when they are absent; the Primitive and
     * Shape3D versions differ only in which getAppearance overload they call.
     */
    protected TextureAttributes getTextureAttributes(final Primitive aPrimitive) {
        Appearance ap = getAppearance(aPrimitive);
        TextureAttributes ta = ap.getTextureAttributes();
        if (ta == null) {
        	ta = new TextureAttributes();
        	ap.setTextureAttributes(ta);
        }
        return ta;
    }
    
    protected TextureAttributes getTextureAttributes(final Shape3D aShape) {
        Appearance ap = getAppearance(aShape);
        TextureAttributes ta = ap.getTextureAttributes();
        if (ta == null) {
        	ta = new TextureAttributes();
        	ap.setTextureAttributes(ta);
        }
        return ta;
    }
}
