/*
 * Opens FractalWorld4 in an 800×400 AWT frame after fixing the noise seed and captures its
 * Canvas3D from the screen with a Robot. It checks a sky pixel and a ground pixel, then holds the
 * left arrow and waits for the picture to change, so it needs a real display.
 */
package com.ellevo.noise;

import static org.junit.Assert.assertTrue;

import com.ellevo.genesis.j3d.LiveScene;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;

import org.junit.Test;

/**
 * The program's window: sky over coloured terrain, and the arrow keys move the view.
 */
public class FractalWorld4Test {

	@Test
	public void showsTerrainUnderSkyAndArrowKeysMoveTheView() throws Exception {
		// A fixed seed makes the terrain the same on each run.
		ImprovedNoise.reinitialize(1098059964617L);
		FractalWorld4 world = new FractalWorld4(false);
		Frame frame = new Frame();
		frame.add(world);
		frame.setSize(800, 400);
		frame.setVisible(true);
		try {
			Robot robot = new Robot();
			Canvas3D canvas = (Canvas3D)world.getComponent(0);
			Thread.sleep(4000);
			Point origin = canvas.getLocationOnScreen();
			Rectangle area = new Rectangle(origin.x, origin.y, canvas.getWidth(), canvas.getHeight());
			BufferedImage before = robot.createScreenCapture(area);
			// The pixel 5 below the top middle must be exactly this sky colour.
			assertTrue(new Color(before.getRGB(area.width / 2, 5)).equals(new Color(135, 207, 235)));
			Color ground = new Color(before.getRGB(area.width / 2, area.height - 5));
			assertTrue("terrain is coloured, not sky or black: " + ground,
					ground.getRGB() != before.getRGB(area.width / 2, 5) && ground.getRed() + ground.getGreen() > 60);

			canvas.requestFocus();
			// Key presses go to the focus owner, so the test waits for focus before pressing.
			LiveScene.waitFor(5, canvas::isFocusOwner);
			robot.keyPress(KeyEvent.VK_LEFT);
			Thread.sleep(1500);
			robot.keyRelease(KeyEvent.VK_LEFT);
			// a busy machine may draw the turned view late
			assertTrue("the view turned", LiveScene.waitFor(6, () -> {
				BufferedImage after = robot.createScreenCapture(area);
				int changed = 0;
				// Samples every eighth pixel each way; on a full 800×400 canvas that is 100 × 50 =
				// 5000 samples, so more than 500 means about a tenth of them changed.
				for (int y = 0; y < area.height; y += 8) {
					for (int x = 0; x < area.width; x += 8) {
						if (before.getRGB(x, y) != after.getRGB(x, y)) {
							changed++;
						}
					}
				}
				return changed > 500;
			}));
		} finally {
			frame.dispose();
		}
	}
}
