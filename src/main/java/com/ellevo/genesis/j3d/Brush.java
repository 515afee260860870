/*
 * Paints brush marks into the special effects texture of a textured collision object. The public
 * paint call stores its particle and object, converts the world location to texture coordinates,
 * and clips a brush rectangle centred there to the texture image. It then asks the image to update
 * that region with this brush as updater. The image calls back updateData, which hands the image
 * and the stored state to the subclass's abstract paint.
 */
package com.ellevo.genesis.j3d;

import com.ellevo.genesis.common.IBrush;
import com.ellevo.genesis.common.Particle;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.ImageComponent2D.Updater;
import javax.media.j3d.Texture2D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

/**
 * <p>An abstract brush object for <code>ITexturedCollisionObject</code>.<br><br>
 * 
 * The brush paints into the special effects texture of a textured collision 
 * object.<br><br>
 * 
 * This class cannot be instantiated.  Instead implementations of this 
 * class must implement all abstract methods and subclass this brush.<br><br> 
 * 
 *          
 */

public abstract class Brush implements IBrush, Updater
{
    /**
     * These fields are created lazily and overwritten on every paint, so no objects are allocated
     * per stroke.
     */
    private Rectangle brushRectangle;
    private Point3i drawLocation;
    private int height;
    private Rectangle imageRectangle;
    private Rectangle paintableRectangle;
    private Particle particle;
    private ITexturedCollisionObject texturedCollisionObject;
    private int width;
    
    // can't instantiate without preferred dimensions
    private Brush()
    {
        // no operation
    }

    public Brush(int aWidth, int aHeight)
    {
        setWidth(aWidth);
        setHeight(aHeight);
    }
    
    
    
    private Rectangle getBrushRectangle()
    {
        if (brushRectangle == null)
        {
            brushRectangle = new Rectangle();
        }
        
        // Centres the brush on the draw location using integer halves: width 10 and height 6 at
        // (3, 2) give a rectangle at (-2, -1) of size 10 by 6.
        brushRectangle.x = getDrawLocation().x - getWidth()/2;
        brushRectangle.y = getDrawLocation().y - getHeight()/2;

        brushRectangle.width = getWidth();
        brushRectangle.height = getHeight();
        
        return brushRectangle;
    }
    
    private Point3i getDrawLocation()
    {
        if (drawLocation == null)
        {
            drawLocation = new Point3i();
        }
        return drawLocation;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    private Rectangle getImageRectangle()
    {
        if (imageRectangle == null)
        {
            imageRectangle = new Rectangle();
        }
        return imageRectangle;
    }
    
    public int getWidth()
    {
        return width;
    }
    
    public abstract void paint(BufferedImage anImage, Rectangle aRectangle, int aColumn, int aRow, Particle aParticle, ITexturedCollisionObject aTexturedCollisionObject);
    
    public void paint(ITexturedCollisionObject aTexturedCollisionObject, Particle aParticle, Point3d aWorldLocation)
    {
        particle = aParticle;
        texturedCollisionObject = aTexturedCollisionObject;
        
        // Writes the texture coordinates into the reused draw location; only its x and y are used
        // afterwards.
        aTexturedCollisionObject.convertWorldToTexture(aWorldLocation, getDrawLocation());

        Texture2D texture = aTexturedCollisionObject.getSpecialEffectsTexture();
        ImageComponent2D image = (ImageComponent2D) texture.getImage(0);
        
        Rectangle r = getImageRectangle();
        r.width = image.getWidth();
        r.height = image.getHeight();
        
        // The image rectangle keeps its origin at (0, 0), so this clips the brush to the image:
        // the example above becomes (0, 0) with size 8 by 5.
        paintableRectangle = r.intersection(getBrushRectangle());
        
        // A brush lying wholly off the image gives an empty intersection and no update.
        if (!paintableRectangle.isEmpty())
        {
            image.updateData(this, paintableRectangle.x, paintableRectangle.y, paintableRectangle.width, paintableRectangle.height);            
        }        
    }

    public void initializeParticle(Particle aParticle)
    {
        // no operation by default unless implemented in concrete method
    }
    
    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }
    
    /**
     * Ignores its region arguments and paints with the stored clip rectangle, which is the same
     * region that paint passed to updateData.
     */
    public void updateData(ImageComponent2D image, int x, int y, int width, int height)
    {
        BufferedImage bi = image.getImage();
        int column = getDrawLocation().x;
        int row = getDrawLocation().y;

        paint(bi, paintableRectangle, column, row, particle, texturedCollisionObject);        
    }
}
