/*
 * Entry point: it sets up networking and the look and feel, creates the loader window and starts
 * loading. It also has a helper that centres a frame on the first screen.
 */
package com.soldenor.loader;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LoaderDesktop {

    public static void main(String[] args) {
        try {
            // Set before any network access so sockets prefer IPv4. If setting the look and feel
            // fails, the error is ignored and the default stays.
            System.setProperty("java.net.preferIPv4Stack", "true");
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        ComponentLoader loader = new ComponentLoader(new JFrame(LoaderConfig.WINDOW_TITLE));
        // initFrame finishes on the event thread before start, so the loading thread finds its
        // helper and progress bar in place.
        SwingUtilities.invokeLater(() -> {
            loader.initFrame();
            loader.start();
        });
    }

    /**
     * Sets position of JFrame
     *
     * @param window JFrame
     */
    public static void setWindowPosition(JFrame window) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] allDevices = env.getScreenDevices();
        int offX = allDevices[0].getDefaultConfiguration().getBounds().x;
        int offY = allDevices[0].getDefaultConfiguration().getBounds().y;
        int screenX = allDevices[0].getDefaultConfiguration().getBounds().width;
        int screenY = allDevices[0].getDefaultConfiguration().getBounds().height;
        // Centres within the first screen's bounds: a 1920 by 1080 screen at the origin and a 781
        // by 542 window give position 569, 269.
        int finalPositionX = ((screenX - window.getWidth()) / 2) + offX;
        int finalPositionY = ((screenY - window.getHeight()) / 2) + offY;
        window.setLocation(finalPositionX, finalPositionY);
    }
}
