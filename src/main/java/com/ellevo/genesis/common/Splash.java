package com.ellevo.genesis.common;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Window;
import java.awt.Frame;

import javax.swing.Timer;

/**
 * A plain notice window shown for the personal edition, closed after a few seconds.
 */
public class Splash extends Window
{
    private static final int DISPLAY_MILLISECONDS = 3000;

    public Splash()
    {
        super(new Frame());
        add(new Label("Genesis FX (TM) Particle System - for personal use only", Label.CENTER), BorderLayout.CENTER);
        setSize(400, 80);
        setLocationRelativeTo(null);
        setVisible(true);
        Timer timer = new Timer(DISPLAY_MILLISECONDS, anEvent -> dispose());
        timer.setRepeats(false);
        timer.start();
    }
}
