/*
 * A Canvas3D that, after each frame's 3D rendering, draws the fixed text "Testing" near the
 * top-left corner through its 2D graphics overlay.
 */
package com.ellevo.genesis.j3d;

import java.awt.GraphicsConfiguration;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.J3DGraphics2D;

/* package access only */
class WatermarkCanvas extends Canvas3D
{
    public WatermarkCanvas(GraphicsConfiguration configuration)
    {
        super(configuration);
    }

    public WatermarkCanvas(GraphicsConfiguration configuration, boolean doubleBuffered)
    {
        super(configuration, doubleBuffered);
    }

    public void postRender()
    {
        super.postRender();
        J3DGraphics2D g = getGraphics2D();
        g.drawString("Testing", 10, 10);
        // Passing false flushes without waiting for the drawing to finish.
        g.flush(false);
    }
}
