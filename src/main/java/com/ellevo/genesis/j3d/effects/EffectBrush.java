package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.j3d.Brush;
import com.ellevo.genesis.j3d.ITexturedCollisionObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A brush for particles from effects.
 *
 */
class EffectBrush extends Brush {
	/**
	 * The default brush is 8 by 8 pixels, opaque white.
	 */
	private static final int DEFAULT_WIDTH	= 8;
	private static final int DEFAULT_HEIGHT	= 8;
	private Color			color;

	/**
	 * Create a new brush with default width and height settings.
	 */
	public EffectBrush() {
		this( DEFAULT_WIDTH, DEFAULT_HEIGHT );
	}

	/**
	 * Create a new Brush with the specified height and width and white color.
	 * 
	 * @param aWidth
	 *            The width of the brush in pixels.
	 * @param aHeight
	 *            The height of the brush in pixels.
	 */
	public EffectBrush( final int aWidth, final int aHeight ) {
		this( aWidth, aHeight, 1, 1, 1, 1 );
	}

	/**
	 * Create a new brush with the specified height, width and color. The alpha
	 * value defaults to opaque.
	 * 
	 * @param aWidth
	 *            The width of the brush in pixels.
	 * @param aHeight
	 *            The height of the brush in pixels.
	 * @param red
	 *            The red color component.
	 * @param green
	 *            The green color component.
	 * @param blue
	 *            The blue color component.
	 */
	public EffectBrush( final int aWidth, final int aHeight, final float red, final float green, final float blue ) {
		this( aWidth, aHeight, red, green, blue, 1 );
	}

	/**
	 * Create a new brush with the specified height, width and color. Includes
	 * the alpha value.
	 * 
	 * @param aWidth
	 *            The width of the brush in pixels.
	 * @param aHeight
	 *            The height of the brush in pixels.
	 * @param red
	 *            The red color component.
	 * @param green
	 *            The green color component.
	 * @param blue
	 *            The blue color component.
	 * @param alpha
	 *            The alpha component.
	 */
	public EffectBrush( final int aWidth, final int aHeight, final float red, final float green, final float blue, final float alpha ) {
		super( aWidth, aHeight );
		// java.awt.Color throws IllegalArgumentException when any component lies outside 0 to 1.
		this.color = new Color( red, green, blue, alpha );
	}

	public void paint( BufferedImage bi, Rectangle anImageRectangle, int x, int y, Particle aParticle, ITexturedCollisionObject aTexturedCollisionObject ) {
		// The coordinates and particle are not used. The whole target rectangle is filled with one
		// colour, and an alpha below 1 blends over the existing pixels.
		Graphics g = bi.getGraphics();
		g.setColor( getColor() );
		g.fillRect( anImageRectangle.x, anImageRectangle.y, anImageRectangle.width, anImageRectangle.height );
		// Releases the Graphics that getGraphics() creates on every call.
		g.dispose();
	}

	/**
	 * @return The color of the brush
	 */
	private Color getColor() {
		if( this.color == null ) this.color = new Color( 1, 1, 1 );
		return color;
	}
}
