/*
 * Runs point and rock particle systems against Bounce, Kill, BounceShape and KillShape influences
 * and checks what their collision listeners receive. fallOnto and throwRocks each build an
 * emitter, add Gravity (for rocks only if given) and then the influence, register heard as the
 * listener, attach the system to a LiveScene and step it in fixed frames. heard appends a Hit
 * snapshot to hits for each callback, while the census counts emissions and deaths, keeps the
 * living particles, and tracks the lowest height any particle has as it is about to update. Each
 * test instance owns its manager, census and hits, so a test needing a second, independent run
 * creates another CollisionInfluencesTest and reads that instance's fields.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;
import com.ellevo.noise.Mountain;
import com.ellevo.noise.SmoothSurface;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Gravity drives point particles onto a ground box, a SmoothSurface and a Mountain; Bounce sends
 * them back up, Kill removes them, and a brush paints where they hit.
 */
public class CollisionInfluencesTest {

	/**
	 * What listeners are told of a collision, with the particle's velocity just after it.
	 */
	static class Hit {
		Point3d location;
		Vector3f normal;
		Vector3f velocity;
		/**
		 * The particle's world y when the listener ran; the shape tests compare this with the box
		 * top rather than location.
		 */
		float height;
	}

	/**
	 * A fresh manager per instance, passed to every system and to every nextFrame call.
	 */
	private final ParticleSystemManager manager = ParticleSystemManager.newInstance();
	private final PointPropertiesCensus census = new PointPropertiesCensus();
	private final List<Hit> hits = new ArrayList<Hit>();
	private PointParticleSystem system;

	static class PointPropertiesCensus extends PointParticleSystemTest.Census {
		/**
		 * Starts at Float.MAX_VALUE so the first particle seen sets it.
		 */
		float lowest = Float.MAX_VALUE;

		/**
		 * Called before each particle's update, so lowest sees the positions left by the previous
		 * frame's influences.
		 */
		public void aboutToUpdate(Particle aParticle, float aDeltaTime) {
			super.aboutToUpdate(aParticle, aDeltaTime);
			lowest = Math.min(lowest, aParticle.getWorldPosition()[1]);
		}
	}

	/**
	 * A point system at the origin that throws particles up, under gravity and the influence.
	 */
	private void fallOnto(PointCollisionInfluence anInfluence, javax.media.j3d.Node aGround, float aSeconds) {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0.5f, 3f), 20f, 20f);
		emitter.addMonitor(census);
		system = new PointParticleSystem(emitter, new Color4f(1, 1, 1, 1), new Color4f(), manager);
		system.addInfluence(new Gravity());
		system.addInfluence(anInfluence);
		// The listener is registered on this influence only, so hits grows only from its
		// collisions.
		anInfluence.addCollisionListener(this::heard);
		// Without a ground node only the system goes into the scene; with one, the placed ground
		// node is attached beside it.
		if (aGround != null) {
			LiveScene.attach(system, aGround);
		} else {
			LiveScene.attach(system);
		}
		// Float steps of 0.02 accumulate rounding, so the frame count is about aSeconds / 0.02 and
		// may be one more.
		for (float t = 0; t < aSeconds; t += 0.02f) {
			system.nextFrame(0.02f, manager);
		}
	}

	private void heard(Particle aParticle, Point3d aLocation, Vector3f aNormal) {
		Hit hit = new Hit();
		// Copies are stored, so a Hit does not share the location and normal objects passed to the
		// listener; null stays null.
		hit.location = aLocation == null ? null : new Point3d(aLocation);
		hit.normal = aNormal == null ? null : new Vector3f(aNormal);
		hit.velocity = new Vector3f(aParticle.getWorldVelocity());
		hit.height = aParticle.getWorldPosition()[1];
		hits.add(hit);
	}

	/**
	 * Rocks thrown up at the origin at the speed, under the influences, for the time in frames of
	 * the given length.
	 */
	private void throwRocks(float aSpeed, float aSeconds, float aFrame, ShapeCollisionInfluence anInfluence, Gravity... aGravity) {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(0f, aSpeed, 0f), 20f, 20f);
		emitter.addMonitor(census);
		J3DParticleSystem rocks = new J3DParticleSystem(emitter, new RockFactory(0.1f, 0f), manager);
		// Gravity is optional; when none is given, only the shape influence acts on the rocks.
		for (Gravity gravity : aGravity) {
			rocks.addInfluence(gravity);
		}
		rocks.addInfluence(anInfluence);
		anInfluence.addCollisionListener(this::heard);
		LiveScene.attach(rocks);
		for (float t = 0; t < aSeconds; t += aFrame) {
			rocks.nextFrame(aFrame, manager);
		}
	}

	@Test
	public void bounceOffAGroundBoxTellsListenersOfTheTopAndUp() {
		fallOnto(new Bounce(new BoundingBox(new Point3d(-50, -60, -50), new Point3d(50, -2, 50))), null, 3);
		assertFalse(hits.isEmpty());
		for (Hit hit : hits) {
			assertEquals(-2, hit.location.y, 1e-6);
			assertEquals(new Vector3f(0, 1, 0), hit.normal);
			assertTrue("bounced up", hit.velocity.y > 0);
		}
		// The 0.3 margin lets a particle sit slightly under the top within a single frame.
		assertTrue("nobody sinks through the top: " + census.lowest, census.lowest > -2.3f);
		// Bounce kills nothing, so there must be no deaths.
		assertEquals(0, census.died);
	}

	@Test
	public void killRemovesParticlesThatReachTheGroundBoxAndTellsWhere() {
		fallOnto(new Kill(new BoundingBox(new Point3d(-50, -60, -50), new Point3d(50, -2, 50))), null, 3);
		assertTrue(census.died > 10);
		// Each death comes with exactly one listener call, so deaths and hits match.
		assertEquals(census.died, hits.size());
		assertTrue(census.lowest > -2.3f);
		for (Particle particle : census.living) {
			assertTrue(particle.getWorldPosition()[1] > -2);
		}
		// A second instance runs KillShape on rocks with its own census and hits; its hits are
		// merged into this list so one loop checks that both influences report the box top and an
		// up normal.
		CollisionInfluencesTest shapes = new CollisionInfluencesTest();
		shapes.throwRocks(3f, 3, 0.02f, new KillShape(new BoundingBox(new Point3d(-50, -60, -50), new Point3d(50, -2, 50))), new Gravity());
		assertTrue(shapes.census.died > 10);
		hits.addAll(shapes.hits);
		for (Hit hit : hits) {
			assertEquals(-2, hit.location.y, 1e-6);
			assertEquals(new Vector3f(0, 1, 0), hit.normal);
		}
	}

	@Test
	public void bounceShapeLeavesAnAirborneRockToItsOwnStep() {
		// With no gravity and the box top at -20, below the rocks' upward path, nothing hits: 5
		// units per second for at most 1 s puts the highest rock near 4.9.
		throwRocks(5f, 1, 0.02f, new BounceShape(new BoundingBox(new Point3d(-50, -60, -50), new Point3d(50, -20, 50))));
		double highest = census.living.stream().mapToDouble(p -> p.getWorldPosition()[1]).max().getAsDouble();
		assertEquals("at 5 units a second for a second at most", 4.9, highest, 0.15);

		// in frames of 0.05 s the bisection takes several steps, back and forth
		CollisionInfluencesTest falling = new CollisionInfluencesTest();
		falling.throwRocks(3f, 3, 0.05f, new BounceShape(new BoundingBox(new Point3d(-50, -60, -50), new Point3d(50, -2, 50))), new Gravity());
		assertFalse(falling.hits.isEmpty());
		for (Hit hit : falling.hits) {
			// A rock of radius 0.1 resting on the top at -2 has its centre at -1.9, so a centre
			// above -1.95 shows it was not left embedded in the box.
			assertTrue("a rock 0.1 in radius is backed out of the top at -2: " + hit.height, hit.height > -1.95f);
		}
	}

	@Test
	public void bounceOffASmoothSurfaceFollowsItsHeightAndNormal() {
		SmoothSurface surface = new SmoothSurface(100, 50);
		fallOnto(new Bounce(surface), LiveScene.placed(surface, -50, -10, 50), 3);
		assertFalse(hits.isEmpty());
		for (Hit hit : hits) {
			// Each hit must lie at the surface's own height for that point and carry its collision
			// normal at unit length; after the bounce the velocity must point away from the
			// surface, a positive dot product with the normal.
			assertEquals(surface.getHeight(hit.location), hit.location.y, 1e-4);
			Vector3f normal = new Vector3f();
			surface.getCollisionNormal(hit.location, normal);
			assertTrue(normal.epsilonEquals(hit.normal, 1e-5f));
			assertEquals(1, hit.normal.length(), 1e-5);
			assertTrue(hit.velocity.dot(hit.normal) > 0);
		}
		for (Particle particle : census.living) {
			// Living particles may dip at most 0.1 below the surface height under them.
			assertTrue(particle.getWorldPosition()[1] > surface.getHeight(particle.getWorldPositionPoint3d()) - 0.1);
		}
	}

	@Test
	public void bounceAndKillOnAMountainPaintItsEffectsTextureWhereParticlesHit() {
		Mountain mountain = new Mountain(1000, 20);
		// The brush paints into the mountain's special-effects texture wherever Bounce reports a
		// hit.
		Bounce bounce = new Bounce(mountain, new ScorchBrush(16, 1f, 0f, 0f));
		fallOnto(bounce, LiveScene.placed(mountain, -500, -110, 500), 3);
		assertFalse(hits.isEmpty());
		BufferedImage effects = ((ImageComponent2D)mountain.getSpecialEffectsTexture().getImage(0)).getImage();
		Point3i texel = new Point3i();
		// The first hit's world location is mapped to a texel, and the 16 by 16 window around it
		// is counted.
		mountain.convertWorldToTexture(hits.get(0).location, texel);
		int painted = 0;
		for (int x = texel.x - 8; x < texel.x + 8; x++) {
			for (int y = texel.y - 8; y < texel.y + 8; y++) {
				// getRGB returns ARGB, so >>> 24 leaves the alpha; any nonzero alpha counts as
				// painted.
				if ((effects.getRGB(x, y) >>> 24) > 0) {
					painted++;
				}
			}
		}
		assertTrue("scorched where it hit: " + painted, painted > 10);
		// Texel (5, 5), at a corner of the texture, must stay fully transparent.
		assertEquals("nothing painted far away", 0, effects.getRGB(5, 5) >>> 24);
		assertEquals(mountain.getHeight(hits.get(0).location), hits.get(0).location.y, 1e-4);
	}

	@Test
	public void killOnAMountainRemovesParticlesAndPaints() {
		Mountain mountain = new Mountain(1000, 20);
		fallOnto(new Kill(mountain, new ScorchBrush(16, 0f, 0f, 1f)), LiveScene.placed(mountain, -500, -110, 500), 5);
		assertTrue(census.died > 10);
		BufferedImage effects = ((ImageComponent2D)mountain.getSpecialEffectsTexture().getImage(0)).getImage();
		int painted = 0;
		// The whole texture is scanned, because killed particles may land anywhere on the
		// mountain.
		for (int x = 0; x < effects.getWidth(); x++) {
			for (int y = 0; y < effects.getHeight(); y++) {
				if ((effects.getRGB(x, y) >>> 24) > 0) {
					painted++;
				}
			}
		}
		assertTrue(painted > 10);
	}

	@Test
	public void marksOverTheTexturesEdgeAreCutNotSqueezed() {
		Mountain mountain = new Mountain(1000, 20);
		// The 0.1 s run only supplies a living particle for the brush calls below, which call the
		// brushes directly.
		fallOnto(new Kill(mountain, new ScorchBrush(16, 0f, 0f, 1f)), LiveScene.placed(mountain, -500, -110, 500), 0.1f);
		BufferedImage effects = ((ImageComponent2D)mountain.getSpecialEffectsTexture().getImage(0)).getImage();
		Brush[] brushes = { new ScorchBrush(24, 1f, 0f, 0f), new SplatBrush(24) };
		for (int i = 0; i < brushes.length; i++) {
			// world x -500 is the texture's column 0
			Point3d edge = new Point3d(-500, 0, -300 * i);
			brushes[i].paint(mountain, census.living.iterator().next(), edge);
			Point3i texel = new Point3i();
			mountain.convertWorldToTexture(edge, texel);
			assertEquals(0, texel.x);
			// Alpha above 15 at column 0 in the mark's row shows the mark's centre was drawn on
			// the edge, with the part beyond it dropped.
			assertTrue("the mark's middle lies on the edge", (effects.getRGB(0, texel.y) >>> 24) > 15);
		}
		// a splat's noise is one smooth slice, not static from pixel to pixel
		BufferedImage splat = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
		// Paints a 24-pixel splat centred at (12, 12) straight into a fresh ARGB image, with no
		// texture component.
		new SplatBrush(24).paint(splat, null, 12, 12, census.living.iterator().next(), mountain);
		int roughness = 0;
		for (int x = 1; x < 23; x++) {
			for (int y = 0; y < 24; y++) {
				// Sums the absolute second difference of alpha along each row, a[x+1] - 2a[x] +
				// a[x-1], for x from 1 to 22; smooth gradients keep every term small.
				roughness += Math.abs((splat.getRGB(x + 1, y) >>> 24) - 2 * (splat.getRGB(x, y) >>> 24) + (splat.getRGB(x - 1, y) >>> 24));
			}
		}
		assertTrue("smooth: " + roughness, roughness < 1000);
	}
}
