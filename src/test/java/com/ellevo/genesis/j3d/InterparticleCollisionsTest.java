/*
 * Tests collisions between particles: KillCollidingShapes in a running system, the
 * BoundingVolumeHierarchy's add, update, remove and query paths, BVHNode pooling and bounds, debug
 * boxes in a rendered scene, and OrientedBoundingBox's swept intersection test. balls builds a
 * manually emitting system of fuzz balls, and emit fires one ball and finds it by world position.
 * printedBy captures standard output so the hierarchy calls can be checked to print nothing. The
 * box tests place unit boxes with a Transform3D and move one of them along x.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.IExternalInfluence;
import com.ellevo.genesis.common.ManualGenerationShape;
import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Collisions between particles: the bounding volume hierarchy, its nodes, and the box test.
 */
public class InterparticleCollisionsTest {

	private final ParticleSystemManager manager = ParticleSystemManager.newInstance();
	private final PointParticleSystemTest.Census census = new PointParticleSystemTest.Census();
	private J3DParticleSystem system;

	/**
	 * A live system of balls of radius 0.3, emitted by hand.
	 */
	private J3DParticleSystem balls(int aCount, IExternalInfluence... anInfluences) {
		ParticleEmitter emitter = new ParticleEmitter(new ManualGenerationShape(), aCount, 100f, 0f);
		emitter.addMonitor(census);
		system = new J3DParticleSystem(emitter, new FuzzBallFactory(0.3f, 0f, new Color3f(1, 1, 1), new Color3f()), manager);
		system.setEmissionModeManual();
		for (IExternalInfluence influence : anInfluences) {
			system.addInfluence(influence);
		}
		LiveScene.attach(system);
		return system;
	}

	private Particle emit(double x, double y, double z, float aSpeedX) {
		system.emit(new Point3d(x, y, z), new Vector3f(aSpeedX, 0, 0));
		// The lookup matches world position within 1e-4, so each ball must be emitted at its own
		// point.
		return census.living.stream().filter(p -> p.getWorldPositionPoint3d().epsilonEquals(new Point3d(x, y, z), 1e-4))
				.findFirst().get();
	}

	/**
	 * Runs the work with System.out captured, and answers what it printed.
	 */
	private static String printedBy(Runnable aWork) {
		// The previous stream is restored in finally, so a failing work does not leave output
		// captured for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			aWork.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void killCollidingShapesRemovesParticlesThatMeetAndLeavesOthers() {
		balls(64, new KillCollidingShapes());
		List<Particle> apart = new ArrayList<Particle>();
		for (int i = 0; i < 50; i++) {
			// A ten by five grid at spacing 2; balls of radius 0.3 leave gaps of 1.4, so none of
			// these meet.
			apart.add(emit((i % 10) * 2, (i / 10) * 2, 0, 0));
		}
		// The pair start 2 apart and close at 4 per second; their 1.4 gap closes in 0.35 s, within
		// the 0.8 s of frames.
		Particle left = emit(30, 0, 0, 2), right = emit(32, 0, 0, -2);
		for (int frame = 0; frame < 40; frame++) {
			system.nextFrame(0.02f, manager);
		}
		assertTrue(left.isDead());
		assertTrue(right.isDead());
		// Exactly two deaths, because only the moving pair meets.
		assertEquals(2, census.died);
		for (Particle particle : apart) {
			assertTrue(particle.isAlive());
		}
	}

	@Test
	public void hierarchyFindsCollisionsAtDepthThroughAddUpdateAndRemove() {
		balls(64);
		BoundingVolumeHierarchy bvh = new BoundingVolumeHierarchy();
		List<Particle> row = new ArrayList<Particle>();
		for (int i = 0; i < 40; i++) {
			// Forty balls 1 apart along x; the 0.6 diameter leaves gaps of 0.4.
			row.add(emit(i, 0, 0, 0));
		}
		// found keeps growing across calls and is emptied only by removeFirst, so each size counts
		// every result since the last removal.
		LinkedList found = new LinkedList();
		String printed = printedBy(() -> {
			for (Particle particle : row) {
				bvh.add(particle);
			}
			bvh.getCollisions(row.get(17), found);
		});
		assertEquals("", printed);
		assertTrue("apart balls do not collide", found.isEmpty());

		// At (17.4, 0.2) the extra ball's centre is about 0.45 from ball 17, less than the 0.6
		// diameter.
		Particle extra = emit(17.4, 0.2, 0, 0);
		printed = printedBy(() -> {
			bvh.add(extra);
			bvh.getCollisions(row.get(17), found);
		});
		assertEquals("", printed);
		assertEquals(1, found.size());
		assertSame(extra, found.removeFirst());

		// moved beside ball 30, the extra ball is found there after an update
		extra.setWorldPosition(30.5f, 0, 0);
		// After the update only ball 30's query may find it, so found gets exactly one entry.
		printed = printedBy(() -> {
			bvh.update(extra);
			bvh.getCollisions(row.get(17), found);
			bvh.getCollisions(row.get(30), found);
		});
		assertEquals("", printed);
		assertEquals(1, found.size());
		assertSame(extra, found.removeFirst());

		printed = printedBy(() -> {
			// The even indices include 30, leaving 31 without a neighbour until the extra ball
			// returns at 30.5, 0.5 from it.
			for (int i = 0; i < 40; i += 2) {
				bvh.remove(row.get(i));
			}
			bvh.remove(extra);
			bvh.getCollisions(row.get(31), found);
			bvh.add(extra);
			bvh.getCollisions(row.get(31), found);
		});
		assertEquals("", printed);
		assertEquals("ball 30 is gone, the extra one touches 31 again", 1, found.size());
	}

	@Test
	public void nodesArePooledAndTheirBoundsOverlapWhenTouchingAndFollowTheChildren() {
		balls(4);
		Particle a = emit(0, 0, 0, 0), b = emit(0.6, 0, 0, 0), c = emit(5, 0, 0, 0);
		// Each leaf wraps one particle in a box 0.6 on a side, volume 0.216; a and b at 0 and 0.6
		// meet face to face at x 0.3.
		BVHNode leafA = BVHNode.checkOut(a), leafB = BVHNode.checkOut(b), leafC = BVHNode.checkOut(c);
		assertTrue(leafA.overlaps(leafA));
		assertTrue("touching boxes overlap", leafA.overlaps(leafB));
		assertFalse(leafA.overlaps(leafC));
		assertEquals(0.6 * 0.6 * 0.6, leafA.getVolume(), 1e-6);

		BVHNode parent = BVHNode.checkOut();
		parent.setLeft(leafA);
		// replaceChild with null fills the empty right slot and must set leafC's parent; leafA's
		// parent is set by hand next.
		parent.replaceChild(null, leafC);
		assertSame(parent, leafC.getParent());
		leafA.setParent(parent);
		parent.recalculateBounds();
		// The parent box spans x from -0.3 to 5.3, so 5.6 by 0.6 by 0.6.
		assertEquals(5.6 * 0.6 * 0.6, parent.getVolume(), 1e-6);
		assertEquals(2, parent.getNumberOfLeaves());

		// Checking in must detach the node from its parent and clear its particle.
		BVHNode.checkIn(leafC);
		assertSame(leafA, parent.getLeft());
		assertEquals(null, parent.getRight());
		assertEquals(null, leafC.getParticle());
		BVHNode reused = null;
		// Checks out up to 100000 nodes until leafC comes back from the pool.
		for (int i = 0; i < 100000 && reused != leafC; i++) {
			reused = BVHNode.checkOut();
		}
		assertSame("checked-in nodes are reused", leafC, reused);
	}

	@Test
	public void debugBoxesShowInALiveScene() throws Exception {
		manager.setSchedulingBounds(LiveScene.BOUNDS);
		ParticleEmitter emitter = new ParticleEmitter(new com.ellevo.genesis.common.PointGenerationShape(60f, 1f), 20f, 2f);
		J3DParticleSystem shown = new J3DParticleSystem(emitter, new RockFactory(0.1f, 0f), manager);
		KillCollidingShapes kill = new KillCollidingShapes();
		BranchGroup boxes = new BranchGroup();
		kill.setDebugging(true, boxes);
		shown.addInfluence(kill);
		// LiveScene renders the system together with the debug box group; the poll below captures
		// frames, and the scene is closed in finally.
		LiveScene scene = new LiveScene(6, shown, manager, boxes);
		try {
			// rocks that meet die, so the boxes come and go from frame to frame
			assertTrue("cyan boxes drawn", LiveScene.waitFor(6, () -> {
				java.awt.image.BufferedImage image = scene.capture();
				int cyan = 0;
				for (int y = 0; y < image.getHeight(); y++) {
					for (int x = 0; x < image.getWidth(); x++) {
						// Alpha is masked off and only pure cyan pixels are counted.
						if ((image.getRGB(x, y) & 0xFFFFFF) == 0x00FFFF) {
							cyan++;
						}
					}
				}
				return cyan > 20;
			}));
		} finally {
			scene.close();
		}
	}

	/**
	 * A unit box of half-width 1, turned about z, then scaled, then moved to x.
	 */
	private static OrientedBoundingBox box(double x, double aScale, double aTurn) {
		Transform3D t3d = new Transform3D();
		t3d.rotZ(aTurn);
		t3d.setScale(aScale);
		t3d.setTranslation(new Vector3d(x, 0, 0));
		OrientedBoundingBox obb = new OrientedBoundingBox();
		obb.set(null, new BoundingBox(new Point3d(-1, -1, -1), new Point3d(1, 1, 1)), t3d);
		return obb;
	}

	/**
	 * a stands still while b moves along x at aSpeed for dt.
	 */
	private static boolean meet(OrientedBoundingBox a, OrientedBoundingBox b, double aSpeed, float dt) {
		return a.intersect(a, new Vector3d(), b, new Vector3d(aSpeed, 0, 0), dt);
	}

	@Test
	public void boxesMeetWhenTouchingRotatedScaledOrOnlyDuringTheStep() {
		OrientedBoundingBox a = box(0, 1, 0);
		// At 2.1, b's half-width of 1 spans 1.1 to 3.1, clear of a's edge at 1; at 2 the faces
		// touch.
		assertFalse("apart", meet(a, box(2.1, 1, 0), 0, 0.1f));
		assertTrue("touching", meet(a, box(2, 1, 0), 0, 0.1f));
		// Turned 45 degrees, b reaches √2 ≈ 1.414 along x, so from 2.3 its corner is at 0.886,
		// inside a.
		assertTrue("a corner turned 45 degrees reaches in", meet(a, box(2.3, 1, Math.PI / 4), 0, 0.1f));
		assertFalse(meet(a, box(2.3, 1, 0), 0, 0.1f));
		// Scale 2 doubles the half-width: at 2.9 b's near edge is 0.9, at 3.1 it is 1.1.
		assertTrue("scale widens the box", meet(a, box(2.9, 2, 0), 0, 0.1f));
		assertFalse(meet(a, box(3.1, 2, 0), 0, 0.1f));
		// At -10 for 0.5 s b travels 5 to x 0 and overlaps; for 0.1 s it stops at 4 with its edge
		// at 3; at -100 for 0.1 s it ends at -5, having passed through a.
		assertTrue("meets during the step", meet(a, box(5, 1, 0), -10, 0.5f));
		assertFalse("not yet at the end of a short step", meet(a, box(5, 1, 0), -10, 0.1f));
		assertTrue("passes right through", meet(a, box(5, 1, 0), -100, 0.1f));
		// Starting at 2.5 and moving away, b's near edge begins at 1.5 and only moves farther off.
		assertFalse("moving away", meet(a, box(2.5, 1, 0), 10, 0.5f));

		// both boxes set from one reused transform keep their own places
		Transform3D shared = new Transform3D();
		OrientedBoundingBox first = new OrientedBoundingBox(), second = new OrientedBoundingBox();
		BoundingBox unit = new BoundingBox(new Point3d(-1, -1, -1), new Point3d(1, 1, 1));
		// first is set with the identity, then the same Transform3D moves to x 10 for second; 10
		// apart, they must not meet, so first must not follow the transform's later change.
		first.set(null, unit, shared);
		shared.setTranslation(new Vector3d(10, 0, 0));
		second.set(null, unit, shared);
		assertFalse(meet(first, second, 0, 0.1f));
	}
}
