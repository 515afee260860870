/*
 * Renders a burst particle effect as an implicit surface whose appearance combines a material,
 * including an emissive colour, with a texture built from the burst.jpg resource. The texture is
 * loaded, converted and created on the first getTexture call and then shared by every burst
 * through a static field. customizeAppearance attaches it in modulate mode, so the texture's alpha
 * shapes the lit material. All public constructors funnel into the private one, which stores the
 * emissive colour before postConstructionInitialization runs.
 */
package com.ellevo.genesis.j3d;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;

/**
 * A ParticleEffect in the shape of a burst.<br><br>
 * 
 * This class creates its own shared texture from the image resource 
 * burst.jpg.<br><br>
 * 
 */ 

public class Burst extends ImplicitSurface
{

    /**
     * Static, so one texture object serves all bursts; once created it is never rebuilt.
     */
    private static Texture2D texture;
    private Color3f emissiveColor;
    
    public Burst()
    {
        this(1.0f);
    }

    public Burst(float aRadius)
    {
        this(aRadius, new Color3f(1.0f, 0.0f, 1.0f));
    }

    public Burst(float aRadius, Color3f aColor)
    {
        // Without an explicit emissive colour the burst gets new Color3f(), which is black with
        // all components zero.
        this(aRadius, aColor, new Color3f(), 128, 1);
    }
    
    public Burst(float aRadius, Color3f aColor, Color3f anEmissiveColor)
    {
        this(aRadius, aColor, anEmissiveColor, 128, 1);
    }
    
    private Burst(float aRadius, Color3f aColor, Color3f anEmissiveColor, int anImageSize, int aGeometrySize)
    {        
        super(aRadius, aColor, anImageSize, aGeometrySize);
        setEmissiveColor(anEmissiveColor);
        postConstructionInitialization();        
    }    
    
    private BufferedImage loadImage()
    {
        URL url = getClass().getResource("burst.jpg");
        if (url == null)
        {
            System.out.println("Critical Error: Unable to find resource: burst.jpg");
            // A missing or unreadable image ends the whole process with status -1 instead of
            // returning null.
            System.exit(-1);
        }
        
        BufferedImage bi = null;
        try
        {
            bi = ImageIO.read(url);
        } 
        catch (IOException e)
        {
            System.out.println("Critical Error: Unable to read image: burst.jpg");
            e.printStackTrace();
            System.exit(-1);
        }
        
        return bi;
        
    }

    private BufferedImage convertImage(BufferedImage input)
    {
        int column, row;
        int color;
        int alpha, red, green, blue;
        
        // Sizes the output from the input height alone, so the image is expected to be square.
        int anImageSize = input.getHeight();
        BufferedImage bi = new BufferedImage(anImageSize, anImageSize, BufferedImage.TYPE_INT_ARGB);
        
        for(column = 0; column < anImageSize; column++)
        {
            for(row = 0; row < anImageSize; row++)
            {
                // Takes the lowest byte of each pixel, the blue channel, as alpha and forces the
                // colour to white. For a greyscale image this byte equals the brightness, so a
                // grey value of 128 becomes 0x80FFFFFF.
                color = input.getRGB(column, row);
                
                // grab the alpha
                alpha = color & 255; 
                red = 255;
                green = 255;
                blue = 255;
                
                bi.setRGB(column, row, (alpha << 24) + (red << 16) + (green << 8) + blue);                
            }            
        }        
        
        return bi;
    }
    
    public Texture2D getTexture()
    {
        
        // The image is converted before the texture is sized, and both texture dimensions come
        // from the converted image's height.
        if (texture == null)
        {
            // Retrieve a greyscale image containing the alpha
            BufferedImage bi = loadImage();
            bi = convertImage(bi);
            
            texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, 
                    bi.getHeight(), bi.getHeight());
            ImageComponent2D image = 
                new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bi, true, false);
            texture.setImage(0, image);
            texture.setEnable(true);
            texture.setMagFilter(Texture2D.NICEST);
            texture.setMinFilter(Texture2D.NICEST);
        }
        
        return texture;
    }

    public void customizeAppearance(Appearance anAppearance)
    {
        Material material = new Material();
        material.setAmbientColor(getColor());
        
        // low shininess
        material.setDiffuseColor(0.4f, 0.4f, 0.4f);
        material.setSpecularColor(0.1f, 0.1f, 0.1f);
        
        material.setEmissiveColor(getEmissiveColor());
        
        anAppearance.setMaterial(material);

        TextureAttributes textureAttributes = new TextureAttributes();
        // Modulate multiplies the white texels by the lit material colour, so the texture
        // contributes only its alpha outline.
        textureAttributes.setTextureMode(TextureAttributes.MODULATE);
        anAppearance.setTextureAttributes(textureAttributes);
        
        anAppearance.setTexture(getTexture());
        
    }
    
    private void setEmissiveColor(Color3f aColor)
    {
        emissiveColor = aColor;
    }
    
    private Color3f getEmissiveColor()
    {
        if (emissiveColor == null)
        {
            emissiveColor = new Color3f();
        }
        return emissiveColor;
    }
}
