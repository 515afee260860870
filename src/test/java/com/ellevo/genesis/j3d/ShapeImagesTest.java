/*
 * Checks the generated images and geometry behind particle shapes without any scene: the density
 * falloff texture, CloudPuff's blend of density and noise with its tint, ImplicitSurface's rebuilt
 * quad grid and Rock's vertex distances.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * The images and geometry behind the particle shapes.
 */
public class ShapeImagesTest {

	private static int alpha(BufferedImage anImage, int x, int y) {
		// The unsigned shift leaves the alpha byte of an ARGB pixel, 0 to 255.
		return anImage.getRGB(x, y) >>> 24;
	}

	@Test
	public void densityAlphaFallsFromTheCentreToNothingAtTheRim() {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		CubicDensityTextureFactory.getCurrent().generateImage(image);
		assertTrue(alpha(image, 32, 32) > 250);
		// The corner lies outside the inscribed disc, so its density is 0.
		assertEquals(0, alpha(image, 0, 0));
		assertEquals(0, alpha(image, 63, 32));
		// (1 - d²)³ with d = (48.5 - 32) / 32: 255 * 0.396
		assertEquals(100, alpha(image, 48, 32));
		// Moving right from the centre along row 32, alpha never rises.
		for (int x = 33; x < 63; x++) {
			assertTrue(alpha(image, x, 32) <= alpha(image, x - 1, 32));
		}
		// The colour channels stay white; the falloff lives in alpha alone.
		assertEquals(0xFFFFFF, image.getRGB(40, 40) & 0xFFFFFF);

		BufferedImage ball = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		new ImplicitSurface(1, new Color3f(), 64, 1).generateImage(ball);
		// A fuzz surface's own image matches the density texture at the same pixel, so both use
		// one falloff.
		assertEquals(alpha(image, 48, 32), alpha(ball, 48, 32));
	}

	@Test
	public void cloudPuffBlendsDensityWithNoiseAndTintsThinPartsWithTheBlendColour() {
		CloudPuff pure = new CloudPuff(1, new Color3f(), new Color3f(0.5f, 0, 0), new Color4f(1, 0, 0, 1), 1, 4, 1);
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		pure.generateImage(image);
		// blend 1 is density alone, weighted by density again
		double density = ImplicitSurface.density(48, 32, 64);
		// With density about 0.396 at (48, 32), density squared times 255 is near 40.
		assertEquals((int)(255 * density * density), alpha(image, 48, 32));
		assertEquals(0, alpha(image, 0, 0));
		// thin parts turn to the red blend colour, dense ones stay white
		assertEquals(0xFF0000, image.getRGB(62, 32) & 0xFFFFFF);
		// The centre's blue channel stays above 240, so dense parts are not tinted.
		assertTrue((image.getRGB(32, 32) & 0xFF) > 240);
		assertEquals(new Color3f(0.5f, 0, 0), emissive(pure));

		CloudPuff noisy = new CloudPuff(1, new Color3f(), new Color3f(), new Color4f(0, 0, 0, 0), 0, 4, 2);
		noisy.generateImage(image);
		int differing = 0;
		for (int x = 20; x < 44; x++) {
			// Counts pixels of row 32 between x 20 and 43 whose alpha strays more than 5 from the
			// density-only value.
			if (Math.abs(alpha(image, x, 32) - (int)(255 * ImplicitSurface.density(x, 32, 64) * ImplicitSurface.density(x, 32, 64))) > 5) {
				differing++;
			}
		}
		// More than 10 of those 24 pixels must differ.
		assertTrue("noise shapes a blend of 0", differing > 10);
	}

	private static Color3f emissive(CloudPuff aPuff) {
		Color3f color = new Color3f();
		aPuff.getAppearance().getMaterial().getEmissiveColor(color);
		return color;
	}

	@Test
	public void geometrySizeTakesEffectOnABuiltSurfaceAndSpansTheRadius() {
		ImplicitSurface surface = new ImplicitSurface(2, new Color3f(), 16, 1);
		surface.postConstructionInitialization();
		// After initialization and before resizing, the surface is a single quad of 4 vertices.
		assertEquals(4, ((QuadArray)surface.getGeometry()).getVertexCount());
		surface.setPreferredGeometrySize(3);
		// setPreferredGeometrySize rebuilds the geometry of a built surface, so it is fetched
		// again.
		QuadArray quads = (QuadArray)surface.getGeometry();
		assertEquals(36, quads.getVertexCount());
		Point3f corner = new Point3f();
		// min tracks x and max tracks y; both start at 0, inside the expected range.
		float min = 0, max = 0;
		for (int i = 0; i < 36; i++) {
			quads.getCoordinate(i, corner);
			min = Math.min(min, corner.x);
			max = Math.max(max, corner.y);
		}
		assertEquals(-2, min, 1e-6);
		assertEquals(2, max, 1e-6);
	}

	@Test
	public void rockLiesWithinItsRadiusAndIsLit() {
		Rock rock = new Rock(1.5f);
		GeometryArray geometry = (GeometryArray)rock.getGeometry();
		// The NORMALS bit in the vertex format lets the rock's material be lit.
		assertTrue((geometry.getVertexFormat() & GeometryArray.NORMALS) != 0);
		Point3f vertex = new Point3f();
		float nearest = Float.MAX_VALUE;
		for (int i = 0; i < geometry.getVertexCount(); i++) {
			geometry.getCoordinate(i, vertex);
			float distance = vertex.distance(new Point3f());
			assertTrue(distance <= 1.5f + 1e-5);
			nearest = Math.min(nearest, distance);
		}
		// No vertex lies nearer the centre than 0.6 × 1.5 = 0.9.
		assertTrue(nearest >= 0.6f * 1.5f - 1e-5);
		assertTrue(rock.getAppearance().getMaterial() != null);
	}
}
