package com.ellevo.genesis.j3d.effects;

import com.ellevo.genesis.j3d.ParticleSystemManager;
import com.ellevo.noise.Mountain;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Shows one effect over a Mountain terrain, which Rain, Snow and Debris collide with and paint.
 * Usage: ShowEffect EFFECT [MODE] [flakes], for example "Smoke CHIMNEY", "Debris ROCKS" or
 * "Snow FLURRIES flakes"; the mode is one of the effect's constants.
 */
public class ShowEffect {
	/**
	 * The terrain is 1000 units wide and 100 high, scaled to 40 by 4 below the effect.
	 */
	private static final double TERRAIN_SCALE = 0.04;

	public static void main(String[] args) throws Exception {
		Effect effect = createEffect(args);
		BoundingSphere bounds = new BoundingSphere(new Point3d(), 1000);
		BranchGroup scene = new BranchGroup();
		AmbientLight ambient = new AmbientLight(new Color3f(0.8f, 0.8f, 0.8f));
		ambient.setInfluencingBounds(bounds);
		scene.addChild(ambient);
		DirectionalLight sun = new DirectionalLight(new Color3f(1, 1, 1), new Vector3f(0.4f, -1, -0.6f));
		sun.setInfluencingBounds(bounds);
		scene.addChild(sun);

		scene.addChild(createGround(effect, new Mountain(1000, 100)));
		// built before it goes live, while capabilities can still be set
		effect.build();
		scene.addChild(effect);
		// systems made by the effect factories run on the shared manager
		ParticleSystemManager shared = ParticleSystemManager.getCurrent();
		shared.setSchedulingBounds(bounds);
		scene.addChild(shared);

		Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		SimpleUniverse universe = new SimpleUniverse(canvas);
		Transform3D view = new Transform3D();
		view.lookAt(new Point3d(0, 8, 35), new Point3d(0, 0, 0), new Vector3d(0, 1, 0));
		view.invert();
		universe.getViewingPlatform().getViewPlatformTransform().setTransform(view);
		universe.getViewer().getView().setBackClipDistance(500);
		universe.addBranchGraph(scene);
		Frame frame = new Frame(String.join(" ", args));
		frame.add(canvas);
		frame.setSize(800, 600);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent anEvent) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
		effect.play();
	}

	/**
	 * Places the terrain below the effect; Rain, Snow and Debris collide with it and paint it.
	 */
	static TransformGroup createGround(Effect anEffect, Mountain aMountain) {
		Transform3D place = new Transform3D();
		place.setScale(TERRAIN_SCALE);
		place.setTranslation(new Vector3d(-500 * TERRAIN_SCALE, -10, 500 * TERRAIN_SCALE));
		TransformGroup ground = new TransformGroup(place);
		ground.addChild(aMountain);
		if (anEffect instanceof Rain) {
			((Rain) anEffect).setTexturedCollisionObject(aMountain);
		} else if (anEffect instanceof Snow) {
			((Snow) anEffect).setTexturedCollisionObject(aMountain);
		} else if (anEffect instanceof Debris) {
			((Debris) anEffect).setTexturedCollisionObject(aMountain);
		}
		return ground;
	}

	/**
	 * The effect of the given class name in this package, made with the named mode constant when
	 * one is given; "flakes" draws Snow as shapes instead of pixels.
	 */
	static Effect createEffect(String[] args) throws Exception {
		Class type = Class.forName(ShowEffect.class.getPackage().getName() + "." + (args.length > 0 ? args[0] : "Smoke"));
		if (args.length < 2) {
			return (Effect) type.getConstructor().newInstance();
		}
		int mode = type.getField(args[1]).getInt(null);
		if (args.length > 2 && type == Snow.class) {
			return new Snow(mode, !"flakes".equals(args[2]));
		}
		return (Effect) type.getConstructor(int.class).newInstance(mode);
	}
}
