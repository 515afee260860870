/*
 * Tests three kinds of particle system in live scenes driven by the shared manager: shapes from an
 * OBJ model loaded by a LoaderObjectFactory, motion-blurred lines, and particles that each carry a
 * whole system. show appends the shared manager to the scene's nodes and waits two seconds; most
 * assertions on emitted nodes and arrays run after the scene has closed.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.loaders.objectfile.ObjectFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Behavior;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * Particle systems of loaded models, of motion-blurred lines, and of nested systems.
 */
public class SystemsTest {

	/**
	 * Keeps the nodes that particles are emitted with.
	 */
	static class Emitted implements IShapeParticleLifeCycleListener {
		/**
		 * Nodes in emission order; the tests read the first one or two.
		 */
		final List<Node> nodes = new ArrayList<Node>();

		public void aboutToDie(Node aVisualNode, Particle aParticle, float dt) {
		}

		public void aboutToEmit(Node aVisualNode, Particle aParticle, float dt) {
			nodes.add(aVisualNode);
		}

		public void aboutToUpdate(Node aVisualNode, Particle aParticle, float dt) {
		}
	}

	private static ParticleEmitter emitterOf(Node aSystem) {
		// Carried systems come from either of two classes, each with its own getEmitter.
		return aSystem instanceof ParticleSystem ? ((ParticleSystem) aSystem).getEmitter() : ((J3DParticleSystem) aSystem).getEmitter();
	}

	private static LiveScene show(Node... aNodes) throws Exception {
		ParticleSystemManager shared = ParticleSystemManager.getCurrent();
		shared.setSchedulingBounds(LiveScene.BOUNDS);
		Node[] nodes = new Node[aNodes.length + 1];
		System.arraycopy(aNodes, 0, nodes, 0, aNodes.length);
		// The shared manager is added last so it goes live in the same scene as the systems it
		// drives.
		nodes[aNodes.length] = shared;
		LiveScene scene = new LiveScene(6, nodes);
		// A fixed two-second wait so frames run before pixels are counted.
		Thread.sleep(2000);
		return scene;
	}

	@Test
	public void loaderObjectFactoryEmitsTheLoadedModelScaled() throws Exception {
		File model = File.createTempFile("pyramid", ".obj");
		model.deleteOnExit();
		// A square-based pyramid: four base corners, an apex 1.5 up, four triangular sides and one
		// quad base.
		Files.write(model.toPath(), ("v -1 0 -1\nv 1 0 -1\nv 1 0 1\nv -1 0 1\nv 0 1.5 0\n"
				+ "f 1 2 5\nf 2 3 5\nf 3 4 5\nf 4 1 5\nf 1 4 3 2\n").getBytes());
		// the loaded scene brings a behavior along
		ObjectFile loader = new ObjectFile() {
			public Scene load(String aFileName) throws FileNotFoundException {
				SceneBase scene = (SceneBase) super.load(aFileName);
				// A Billboard behavior is added to each loaded scene so the test can check the
				// factory schedules it.
				scene.addBehaviorNode(new Billboard());
				return scene;
			}
		};
		LoaderObjectFactory factory = new LoaderObjectFactory(model.getPath(), loader, 0.5f, 0.3f);
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(60f, 1f), 10f, 2f);
		J3DParticleSystem system = new J3DParticleSystem(emitter, factory, ParticleSystemManager.getCurrent());
		Emitted emitted = new Emitted();
		system.addMonitor(emitted);
		LiveScene scene = show(system);
		try {
			assertTrue(scene.countDrawnPixels() > 100);
		} finally {
			scene.close();
		}
		// Expected structure: the emitted group holds a scaling TransformGroup over the loaded
		// BranchGroup, and the behavior as its second child.
		Group group = (Group) emitted.nodes.get(0);
		Point3d upper = new Point3d();
		((BoundingBox) group.getCollisionBounds()).getUpper(upper);
		// The upper corner of the collision box is (0.5, 0.5, 0.5), from the factory's 0.5
		// argument.
		assertEquals(new Point3d(0.5, 0.5, 0.5), upper);
		TransformGroup scaled = (TransformGroup) group.getChild(0);
		Transform3D t3d = new Transform3D();
		scaled.getTransform(t3d);
		// The scale equals the factory's 0.3 argument.
		assertEquals(0.3, t3d.getScale(), 1e-6);
		BranchGroup loaded = (BranchGroup) scaled.getChild(0);
		assertTrue(loaded.getChild(0) instanceof Shape3D);
		// The behavior must get scheduling bounds, or it would never run.
		assertTrue("the behavior is scheduled", ((Behavior) group.getChild(1)).getSchedulingBounds() != null);
	}

	@Test
	public void motionBlurredParticlesTrailTheirLastPositions() throws Exception {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(60f, 3f), 20f, 0f, 2f, 0f, Float.POSITIVE_INFINITY, 3);
		MotionBlurredParticleSystem system = new MotionBlurredParticleSystem(emitter, new Color3f(1, 1, 0), new Color3f(1, 0, 0), new Color3f(), 2);
		PointParticleSystemTest.Census census = new PointParticleSystemTest.Census();
		emitter.addMonitor(census);
		LiveScene scene = show(system);
		try {
			assertTrue(scene.countDrawnPixels() > 30);
		} finally {
			scene.close();
		}
		float[] positions = emitter.getPositions();
		float[] colors = system.getColors();
		for (Particle particle : census.living) {
			// Each particle holds three xyz points, 9 floats: head at offset 0, tail at offset 6.
			int i = 9 * particle.getIndice();
			double head = Math.sqrt(positions[i] * positions[i] + positions[i + 1] * positions[i + 1] + positions[i + 2] * positions[i + 2]);
			double tail = Math.sqrt(positions[i + 6] * positions[i + 6] + positions[i + 7] * positions[i + 7] + positions[i + 8] * positions[i + 8]);
			// The tail lies nearer the origin than the head.
			assertTrue("the tail lags behind the head", tail < head);
			// Each particle holds three RGBA colours, 12 floats; offsets 9 and 11 are the tail's
			// green and alpha.
			int c = 12 * particle.getIndice();
			// The head keeps the first colour's green of 1 and full alpha; the tail goes to the
			// red, transparent end.
			assertEquals("head colour", 1, colors[c + 1], 0.05);
			assertEquals("opaque head", 1, colors[c + 3], 1e-6);
			assertEquals("fading to the tail colour", 0, colors[c + 9], 0.05);
			assertEquals(0, colors[c + 11], 0.05);
		}
	}

	@Test
	public void particlesCanCarryWholeParticleSystems() throws Exception {
		ParticleEmitter inner = new ParticleEmitter(new PointGenerationShape(60f, 1f), 10f, 1f);
		// inner is the template emitter for the carried shape systems; each carried system must
		// get its own.
		J3DParticleSystemFactory shapeSystems = new J3DParticleSystemFactory(inner, new FuzzBallFactory(0.1f, 0f, new Color3f(0, 1, 0), new Color3f()));
		MotionBlurredParticleSystemFactory lineSystems = new MotionBlurredParticleSystemFactory(
				new ParticleEmitter(new PointGenerationShape(60f, 1f), 10f, 0f, 1f, 0f, Float.POSITIVE_INFINITY, 2),
				new Color4f(1, 1, 1, 1), new Color4f(0, 0, 1, 0), 2);
		List<Node> carriers = new ArrayList<Node>();
		List<Emitted> emitted = new ArrayList<Emitted>();
		for (IFactory factory : new IFactory[] { shapeSystems, lineSystems }) {
			// The outer emitter hands out a node built by the factory for each particle.
			J3DParticleSystem outer = new J3DParticleSystem(new ParticleEmitter(new PointGenerationShape(1f, 0.5f), 2f, 0f, 10f, 0f),
					factory, ParticleSystemManager.getCurrent());
			Emitted nodes = new Emitted();
			outer.addMonitor(nodes);
			emitted.add(nodes);
			carriers.add(outer);
		}
		LiveScene scene = show(carriers.toArray(new Node[0]));
		try {
			// Waits for at least two carried systems from each outer system; the sizes are not
			// asserted here.
			LiveScene.waitFor(5, () -> emitted.get(0).nodes.size() > 1 && emitted.get(1).nodes.size() > 1);
			assertTrue(scene.countDrawnPixels() > 30);
		} finally {
			scene.close();
		}
		assertTrue(emitted.get(0).nodes.get(0) instanceof J3DParticleSystem);
		assertTrue(emitted.get(1).nodes.get(0) instanceof MotionBlurredParticleSystem);
		for (Emitted nodes : emitted) {
			ParticleEmitter first = emitterOf(nodes.nodes.get(0)), second = emitterOf(nodes.nodes.get(1));
			assertTrue("carried systems play", first.isAlive() && first.isPlaying());
			// Distinct emitters in the first two carried systems, none of them the template, show
			// the factory builds a new emitter each time.
			assertTrue("each with an emitter of its own", first != second && first != inner);
		}
	}
}
