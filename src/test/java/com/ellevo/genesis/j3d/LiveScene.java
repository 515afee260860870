package com.ellevo.genesis.j3d;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A window with a live Java3D scene on a black background, looking at the origin from +z, with
 * a screen capture of what it draws. Test helper.
 */
public class LiveScene {
	public static final BoundingSphere BOUNDS = new BoundingSphere(new Point3d(), 10000);

	private final Frame frame = new Frame();
	private final Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
	private final SimpleUniverse universe = new SimpleUniverse(canvas);
	private final BranchGroup root = new BranchGroup();

	/**
	 * Shows the nodes, with ambient and directional light, seen from the given distance.
	 */
	public LiveScene(double aDistance, Node... aNodes) {
		AmbientLight ambient = new AmbientLight(new Color3f(1, 1, 1));
		ambient.setInfluencingBounds(BOUNDS);
		root.addChild(ambient);
		DirectionalLight directional = new DirectionalLight();
		directional.setInfluencingBounds(BOUNDS);
		root.addChild(directional);
		for (Node node : aNodes) {
			root.addChild(node);
		}
		moveViewTo(aDistance);
		universe.getViewer().getView().setBackClipDistance(1000);
		universe.addBranchGraph(root);
		frame.add(canvas);
		frame.setSize(400, 400);
		frame.setVisible(true);
	}

	/**
	 * Makes the nodes live in a universe with no view, so frames can be stepped by hand.
	 */
	public static void attach(Node... aNodes) {
		BranchGroup root = new BranchGroup();
		for (Node node : aNodes) {
			root.addChild(node);
		}
		new Locale(new VirtualUniverse()).addBranchGraph(root);
	}

	/**
	 * The node under a translation to the point.
	 */
	public static TransformGroup placed(Node aNode, double x, double y, double z) {
		Transform3D t3d = new Transform3D();
		t3d.setTranslation(new Vector3d(x, y, z));
		TransformGroup group = new TransformGroup(t3d);
		group.addChild(aNode);
		return group;
	}

	/**
	 * Moves the viewer along z, still looking towards -z.
	 */
	public void moveViewTo(double aDistance) {
		Transform3D view = new Transform3D();
		view.setTranslation(new Vector3d(0, 0, aDistance));
		universe.getViewingPlatform().getViewPlatformTransform().setTransform(view);
	}

	/**
	 * A state of a live scene that a test waits for.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Looks every quarter second, for up to the given seconds, whether the condition holds, and
	 * answers whether it did; a busy machine may take longer than any one pause to get there.
	 */
	public static boolean waitFor(double aSeconds, Condition aCondition) throws Exception {
		long end = System.currentTimeMillis() + (long) (aSeconds * 1000);
		while (!aCondition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(250);
		}
		return true;
	}

	public BufferedImage capture() throws Exception {
		Point origin = canvas.getLocationOnScreen();
		return new Robot().createScreenCapture(new Rectangle(origin.x, origin.y, canvas.getWidth(), canvas.getHeight()));
	}

	/**
	 * The pixels of the capture that are not background black.
	 */
	public int countDrawnPixels() throws Exception {
		BufferedImage image = capture();
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
					count++;
				}
			}
		}
		return count;
	}

	public void close() throws Exception {
		// a particle system adding nodes from a behavior during the cleanup would deadlock it, so
		// the managers stand still meanwhile
		ParticleSystemManager.setPlaying(false);
		Thread.sleep(300);
		universe.cleanup();
		// frees the nodes, the shared manager among them, for another scene
		root.removeAllChildren();
		frame.dispose();
		ParticleSystemManager.setPlaying(true);
	}
}
