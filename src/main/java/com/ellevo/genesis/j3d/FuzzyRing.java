/*
 * Draws a white square texture whose alpha forms a soft ring, then lights it with a material
 * tinted by the ring's color. The shorter constructors fill in defaults and chain to the full one.
 * That constructor stores the inner radius ratio before calling postConstructionInitialization, so
 * anything that call triggers sees the ratio.
 */
package com.ellevo.genesis.j3d;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;

public class FuzzyRing extends ImplicitSurface {

	  static public boolean shareGeometry = true;

	  private static final int IMAGE_SIZE = 256;
	  private static final float RADIUS_RATIO = 0.6f;

	  private float innerRadiusRatio = 0;

	  public FuzzyRing() {
	    this(1.0f, new Color3f(1, 1, 1));
	  }

	  public FuzzyRing(float aRadius, Color3f aColor) {
	    this(aRadius, RADIUS_RATIO, aColor);
	  }

	  public FuzzyRing(float aRadius, float aRadiusRatio, Color3f aColor) {
	    this(aRadius, aRadiusRatio, aColor, IMAGE_SIZE, 1);
	  }

	  public FuzzyRing(float aRadius, float aRadiusRatio, Color3f aColor,
	      int anImageSize, int aGeometrySize) {
	    super(aRadius, aColor, anImageSize, aGeometrySize);
	    innerRadiusRatio = aRadiusRatio;

	    /** 
	     * Needs to be called at the end of every implicit surface constructor.
	     */
	    postConstructionInitialization();
	  }

	  /** @todo translate, rotate, scale the image within the square.
	   * Allows for multi-hole effects.
	   */
	  public void generateImage(BufferedImage bi) {
	    int anImageSize = bi.getHeight();

	    int red = 255;
	    int green = 255;
	    int blue = 255;

	    // Integer division happens before the float conversion, so a 256-pixel image gives 257 / 2
	    // = 128.
	    float center = (anImageSize + 1) / 2;
	    float inner = center * innerRadiusRatio;

	    float inner2 = inner * inner;
	    float center2 = center * center;
	    // The squared ring width, used to normalise distances measured outward from the inner
	    // edge.
	    float center2d = (center - inner) * (center - inner);
	    float center4d = center2d * center2d;
	    float center6d = center4d * center2d;

	    float columnDistance2;
	    float rowDistance2;
	    float distance;
	    float distance2d;
	    float distance4d;
	    float distance6d;
	    float distance2;

	    int alpha;
	    double opacity;

	    for (int column = 0; column < anImageSize; ++column) {
	      columnDistance2 = (column - center) * (column - center);
	      for (int row = 0; row < anImageSize; ++row) {
	        rowDistance2 = (row - center) * (row - center);
	        distance2 = rowDistance2 + columnDistance2;
	        // Pixels beyond the outer radius or inside the hole are fully transparent.
	        if ((distance2 > center2) || (distance2 < inner2)) {
	          opacity = 0;
	        }
	          else {
	          distance = (float) Math.sqrt(distance2) - inner;
	          distance2d = distance * distance;
	          distance4d = distance2d * distance2d;
	          distance6d = distance4d * distance2d;
	          // The sixth-power term is multiplied by zero, so with t = distance / width this
	          // reduces to 255 * (2t² - t⁴). That is 0 at the inner edge and 255 at the outer
	          // edge; t = 0.5 gives about 111.
	          opacity = 255 - 255 * (1 - 0 * (distance6d / center6d) + 1 *
	            (distance4d / center4d) - 2 * (distance2d / center2d));
	        }
	        alpha = (int) opacity;
	        // Packs the pixel as ARGB, with the alpha in the top byte.
	        bi.setRGB(column, row, (alpha << 24) + (red << 16) + (green << 8) + blue);
	      }
	    }
	  }

	  public void customizeAppearance(Appearance anAppearance) {
	    Material material = new Material();
	    material.setAmbientColor(getColor());
	    material.setDiffuseColor(0.4f, 0.4f, 0.4f);
	    material.setSpecularColor(0.1f, 0.1f, 0.1f);
	    anAppearance.setMaterial(material);

	    TextureAttributes textureAttributes = new TextureAttributes();
	    // MODULATE multiplies the white texture by the lit material color, so the ring takes the
	    // ambient color while its alpha comes from the image.
	    textureAttributes.setTextureMode(TextureAttributes.MODULATE);
	    anAppearance.setTextureAttributes(textureAttributes);

	    anAppearance.setTexture(getTexture());
	  }
}
