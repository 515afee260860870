/*
 * Tests influences that change shape colour, emissive colour, point colour and transparency with
 * particle age. One test reads a live scene's pixels; the others make systems live with
 * LiveScene.attach and step nextFrame by hand, comparing appearance values with formulas of
 * getLifeSpanPercentage. JUnit creates a new test instance per test, so each test has its own
 * manager.
 */
package com.ellevo.genesis.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.common.Particle;
import com.ellevo.genesis.common.ParticleAgeAlpha;
import com.ellevo.genesis.common.ParticleEmitter;
import com.ellevo.genesis.common.PointGenerationShape;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;

import org.junit.Test;

/**
 * Fades and colour changes over the particles' life.
 */
public class ShapeInfluencesTest {

	private final ParticleSystemManager manager = ParticleSystemManager.newInstance();

	private J3DParticleSystem blueBalls(float aLife) {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(1f, 1f), 20f, 0f, aLife, 0f);
		return new J3DParticleSystem(emitter, new FuzzBallFactory(0.3f, 0f, new Color3f(0, 0, 1), new Color3f()), manager);
	}

	@Test
	public void fadeAndColourChangesShowInALiveScene() throws Exception {
		manager.setSchedulingBounds(LiveScene.BOUNDS);
		J3DParticleSystem system = blueBalls(3);
		system.addInfluence(new ChangeShapeColor(new Color3f(1, 0, 0), new ParticleAgeAlpha(0f, 0.1f, 0.9f, 0f)));
		system.addInfluence(new FadeShape(new ParticleAgeAlpha(0f, 0f, 0.3f, 0.7f)));
		LiveScene scene = new LiveScene(5, system, manager);
		try {
			// After 2.5 s particles are well into their life, so colour changes have shown.
			Thread.sleep(2500);
			BufferedImage image = scene.capture();
			int red = 0, blue = 0;
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					int rgb = image.getRGB(x, y);
					int r = (rgb >> 16) & 255, b = rgb & 255;
					// A pixel counts only when one channel leads by more than 40, so grey and
					// black count as neither.
					if (r > b + 40) {
						red++;
					} else if (b > r + 40) {
						blue++;
					}
				}
			}
			// More than 200 red pixels and over three times as many red as blue.
			assertTrue("the balls turned red: " + red + " red, " + blue + " blue", red > 200 && red > 3 * blue);
		} finally {
			scene.close();
		}
	}

	@Test
	public void eachLifeFadesAndChangesColourFromTheParticlesOwnStart() {
		J3DParticleSystem system = blueBalls(1);
		system.addInfluence(new FadeShape());
		ChangeShapeColor color = new ChangeShapeColor(new Color3f(1, 0, 0));
		color.addTargetColor(new Color3f(1, 1, 0));
		system.addInfluence(color);
		system.addInfluence(new ChangeShapeEmissiveColor(new Color3f(0, 1, 0), new ParticleAgeAlpha(0f, 0.5f, 0f, 0.5f)));
		Map<Particle, Integer> lives = new HashMap<Particle, Integer>();
		system.getEmitter().addMonitor(new PointParticleSystemTest.Census() {
			public void aboutToEmit(Particle aParticle, float dt) {
				// Overriding aboutToEmit drops the base counting; the map records how often each
				// particle object has been emitted.
				lives.merge(aParticle, 1, Integer::sum);
			}
		});
		// Makes the system live without a view so frames can be stepped by hand.
		LiveScene.attach(system);
		int checked = 0;
		for (int frame = 0; frame < 150; frame++) {
			// 150 steps of 0.02 s run 3 s of simulated time, several lives of one second.
			system.nextFrame(0.02f, manager);
			for (Particle particle : lives.keySet()) {
				float age = particle.getLifeSpanPercentage();
				// Only living particles in a second or later life with age within 1 are checked,
				// proving influences restart from each life's own start.
				if (particle.isDead() || lives.get(particle) < 2 || age > 1) {
					continue;
				}
				Appearance appearance = ((Shape3D)system.getNode(particle)).getAppearance();
				// Transparency tracks age: at age 0.4 it is about 0.4.
				assertEquals("fades out", age, appearance.getTransparencyAttributes().getTransparency(), 0.03);
				Color3f ambient = new Color3f(), emissive = new Color3f();
				appearance.getMaterial().getAmbientColor(ambient);
				appearance.getMaterial().getEmissiveColor(emissive);
				// blue to red over the first half of life, then red to yellow
				Color3f expected = age < 0.5f ? new Color3f(2 * age, 0, 1 - 2 * age) : new Color3f(1, 2 * age - 1, 0);
				// At age 0.25 the expected ambient is (0.5, 0, 0.5); at 0.75 it is (1, 0.5, 0).
				assertTrue(ambient + " at " + age, ambient.epsilonEquals(expected, 0.06f));
				// black to green and back
				assertEquals(1 - Math.abs(1 - 2 * age), emissive.y, 0.06);
				checked++;
			}
		}
		// More than 100 checks show many reused particles were seen.
		assertTrue("particles were seen in later lives: " + checked, checked > 100);
	}

	@Test
	public void pointColourMovesFromTheEmittedColourToTheTarget() {
		ParticleEmitter emitter = new ParticleEmitter(new PointGenerationShape(1f, 1f), 20f, 0f, 1f, 0f);
		PointParticleSystem system = new PointParticleSystem(emitter, new Color4f(0, 0, 1, 0.5f), new Color4f(), manager);
		system.addInfluence(new ChangePointColor(new Color4f(1, 1, 1, 1), new ParticleAgeAlpha(0f, 1f, 0f, 0f)));
		PointParticleSystemTest.Census census = new PointParticleSystemTest.Census();
		emitter.addMonitor(census);
		LiveScene.attach(system);
		// 75 steps of 0.02 s run 1.5 s, past one life, so some particles die and are emitted
		// again.
		for (int frame = 0; frame < 75; frame++) {
			system.nextFrame(0.02f, manager);
		}
		assertTrue(census.died > 0);
		for (Particle particle : census.living) {
			float age = particle.getLifeSpanPercentage();
			float[] color = system.getParticleColor(particle);
			// Red rises with age while blue stays 1 and alpha climbs from 0.5 to 1: at age 0.5,
			// red about 0.5 and alpha about 0.75.
			assertEquals(age, color[0], 0.03);
			assertEquals(1, color[2], 1e-6);
			assertEquals(0.5f + 0.5f * age, color[3], 0.03);
		}
	}
}
