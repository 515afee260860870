/*
 * Hands each shape factory to runInLiveScene, which drives a J3DParticleSystem on a manager of its
 * own in a LiveScene, gathers the nodes given to aboutToEmit and requires drawn pixels. Each test
 * then checks the class and geometry of those nodes; some also build a shape directly to check its
 * normals, transparency or texture without a scene.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.Node;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Each shape factory feeds a J3DParticleSystem whose shapes show in a live scene.
 */
public class ShapeFactoriesTest {

	/**
	 * Runs a system from the factory in a live scene for a while; answers the shapes emitted.
	 */
	private Set<Node> runInLiveScene(IFactory aFactory) throws Exception {
		ParticleSystemManager manager = ParticleSystemManager.newInstance();
		// Without bounds covering the viewer the manager would not run and nothing would be
		// emitted.
		manager.setSchedulingBounds(LiveScene.BOUNDS);
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(60f, 1f), 20f, 2f);
		J3DParticleSystem system = new J3DParticleSystem(emitter, aFactory, manager);
		// A set, so a node handed out again counts once toward the more-than-5 check.
		Set<Node> emitted = new HashSet<Node>();
		system.addMonitor(new IShapeParticleLifeCycleListener() {
			public void aboutToDie(Node aVisualNode, Particle aParticle, float dt) {
			}

			public void aboutToEmit(Node aVisualNode, Particle aParticle, float dt) {
				emitted.add(aVisualNode);
			}

			public void aboutToUpdate(Node aVisualNode, Particle aParticle, float dt) {
			}
		});
		LiveScene scene = new LiveScene(6, system, manager);
		try {
			// Not asserted here; the size is checked at 413 after the scene is closed.
			LiveScene.waitFor(8, () -> emitted.size() > 5);
			// More than 200 non-black pixels, a larger threshold than the point-system tests use.
			assertTrue("the shapes are drawn", LiveScene.waitFor(4, () -> scene.countDrawnPixels() > 200));
		} finally {
			scene.close();
		}
		assertTrue("particles were emitted: " + emitted.size(), emitted.size() > 5);
		return emitted;
	}

	@Test
	public void burstFactoryFeedsAParticleSystem() throws Exception {
		for (Node node : runInLiveScene(new BurstFactory(0.3f, 0f, new Color3f(1, 0.5f, 0), new Color3f(), 3))) {
			assertTrue(node instanceof Burst);
			// With a geometry size of 3 the quad array holds 3 × 3 quads of 4 vertices, 36.
			assertEquals("the factory's geometry size took effect", 4 * 9, ((QuadArray)((Shape3D)node).getGeometry()).getVertexCount());
		}
	}

	@Test
	public void fuzzyRingFactoryFeedsAParticleSystem() throws Exception {
		for (Node node : runInLiveScene(new FuzzyRingFactory(0.4f, 0f, new Color3f(0, 1, 0), new Color3f(), 2))) {
			assertTrue(node instanceof FuzzyRing);
			// Size 2 gives 2 × 2 quads of 4 vertices, 16.
			assertEquals(4 * 4, ((QuadArray)((Shape3D)node).getGeometry()).getVertexCount());
		}
	}

	@Test
	public void ringFactoryFeedsAParticleSystem() throws Exception {
		for (Node node : runInLiveScene(new RingFactory(0.4f, 0f, new Color3f(0, 0, 1), new Color3f()))) {
			assertTrue(node instanceof Ring);
		}
		// normals rise from the ring's plane as from a sphere of its radius
		QuadArray quads = (QuadArray) new Ring(1f, 0.6f, new Color3f(1, 1, 1), 16, 2).getGeometry();
		Point3f vertex = new Point3f();
		Vector3f normal = new Vector3f();
		for (int i = 0; i < quads.getVertexCount(); i++) {
			quads.getCoordinate(i, vertex);
			quads.getNormal(i, normal);
			// The expected normal points from the origin to the unit sphere above (x, z): a vertex
			// at (0.6, 0, 0) expects (0.6, 0.8, 0); outside the unit circle Math.max clamps the
			// height to 0, leaving a flat radial normal.
			Vector3f dome = new Vector3f(vertex.x, (float) Math.sqrt(Math.max(0, 1 - vertex.x * vertex.x - vertex.z * vertex.z)), vertex.z);
			dome.normalize();
			assertTrue(normal + " at " + vertex, normal.epsilonEquals(dome, 1e-5f));
		}
	}

	@Test
	public void cloudPuffFactoryFeedsAParticleSystem() throws Exception {
		for (Node node : runInLiveScene(new CloudPuffFactory(0.5f, new Color3f(0.8f, 0.8f, 0.8f)))) {
			assertTrue(node instanceof CloudPuff);
		}
	}

	@Test
	public void rockFactoryFeedsAParticleSystem() throws Exception {
		for (Node node : runInLiveScene(new RockFactory(0.3f, 0.1f))) {
			assertTrue(node instanceof Rock);
		}
		RockFactory seeThrough = new RockFactory(0.3f, 0f);
		seeThrough.setInitialTransparency(0.5f);
		// create() builds one shape directly, without a system or scene.
		TransparencyAttributes ta = ((Shape3D)seeThrough.create()).getAppearance().getTransparencyAttributes();
		// A non-zero initial transparency must switch the mode to BLENDED, not only set the value.
		assertEquals("blended", TransparencyAttributes.BLENDED, ta.getTransparencyMode());
		assertEquals(0.5f, ta.getTransparency(), 1e-6);
	}

	@Test
	public void fuzzBallFactoryFeedsAParticleSystem() throws Exception {
		Set<Node> balls = runInLiveScene(new FuzzBallFactory(0.3f, 0.1f, new Color3f(1, 1, 0), new Color3f(), 0.2f, 0.1f));
		for (Node node : balls) {
			// Compares by identity, so it passes only if every ball holds the very Texture object
			// that createTexture answers.
			assertTrue("the texture is the shared one",
					((Shape3D)node).getAppearance().getTexture() == CubicDensityTextureFactory.getCurrent().createTexture());
		}
	}
}
