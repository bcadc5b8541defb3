/*
 * Runs the loader window. The frame first gets a progress bar. Then, on this thread, run loads the
 * window icons, starts background cache hashing, fetches client parameters, checks for a loader
 * update unless offline, and has ClientInitialize fetch and create the client panel. That panel
 * must contain exactly one Applet, which gets a stub over the shared parameter map; the panel then
 * replaces the progress bar and the applet is initialised. initFrame must run before start,
 * because run uses the ClientInitialize it creates. Any failure ends run after an error dialog
 * built by popup.
 */
package com.soldenor.loader;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentListener;
import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ComponentLoader extends Thread {

    /**
     * Size of the progress bar, and the minimum content area the window keeps.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(765, 503);
    private static final String[] ICON_NAMES = {"default", "32", "16"};
    private static final Color DEFAULT_COLOR = Color.BLACK;

    /**
     * main JFrame
     */
    private final JFrame desktopComponent;
    /**
     * progress bar
     */
    private ComponentProgressBar progressBar = new ComponentProgressBar(this, DEFAULT_COLOR);

    private ClientInitialize appletManager;

    /**
     * Initialize
     * @param frame main JFrame
     */
    public ComponentLoader(JFrame frame) {

        // The frame is already shown at construction, before initFrame adds any content.
        this.desktopComponent = frame;
        this.desktopComponent.setVisible(true);
        this.desktopComponent.setFocusable(true);
    }

    public void initFrame() {
        desktopComponent.setResizable(true);
        desktopComponent.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        progressBar.setPreferredSize(DEFAULT_SIZE);
        progressBar.setSize(DEFAULT_SIZE);
        progressBar.setBackground(DEFAULT_COLOR);

        desktopComponent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The progress bar goes in at index 0. run later removes it by reference, not by position.
        desktopComponent.getContentPane().add(progressBar, 0);
        desktopComponent.getContentPane().setBackground(DEFAULT_COLOR);
        desktopComponent.setBackground(DEFAULT_COLOR);
        appletManager = new ClientInitialize(progressBar);

        desktopComponent.pack();

        // Deferred so the frame insets come from the packed, displayed window. With insets of 8,
        // 8, 31 and 8, the minimum size becomes 781 by 542, which keeps the 765 by 503 content
        // fully visible.
        SwingUtilities.invokeLater(() -> {
            Insets insets = desktopComponent.getInsets();
            desktopComponent.setMinimumSize(new Dimension(DEFAULT_SIZE.width + insets.left + insets.right, DEFAULT_SIZE.height + insets.top + insets.bottom));
            LoaderDesktop.setWindowPosition(desktopComponent);
        });
    }

    @Override
    public void run() {
        System.out.println("Client version: " + LoaderConfig.LOADER_VERSION);
        progressBar.draw("Reading resources.", 50);
        Map<String, Image> images = new HashMap<>();

        if (desktopComponent != null) {
            for (String name : ICON_NAMES) {
                // Icons are read from images/<name>.png relative to this class, and the 32 entry
                // also becomes the dialog icon.
                images.put(name, Toolkit.getDefaultToolkit().createImage(this.getClass().getResource("images/" + name + ".png")));
            }
            desktopComponent.setIconImages(new ArrayList<>(images.values()));
        }

        Icon clientIcon = new ImageIcon(images.get("32"));
        progressBar.draw("Reading resources..", 100);
        File cacheDir = LoaderConfig.storeDir();

        // A concurrent map, because the hashing thread started just below writes fh entries and
        // fh-state into it while this thread fills it and reads it.
        Map<String, String> appletParameters = new ConcurrentHashMap<>();

        FileHasher hash = new FileHasher(appletParameters, cacheDir);
        hash.computeIfConfigured();

        Map<String, String> loadedParams = new ClientParameters(progressBar).load();

        if (loadedParams.isEmpty()) {
            noWebsiteAccess(clientIcon, null);
            return;
        }

        appletParameters.putAll(loadedParams);

        if (!appletParameters.containsKey("offline")) {
            LoaderUpdater updater = new LoaderUpdater(progressBar);
            // Stored as text, so version 1.11 is stored as "1.11".
            appletParameters.put("current_version", Double.toString(LoaderConfig.LOADER_VERSION));
            if (desktopComponent != null) {
                try {
                    updater.checkLoaderVersion(desktopComponent, LoaderConfig.LOADER_VERSION, appletParameters.get("loader_version"), appletParameters.get("update_loader"), clientIcon);
                } catch (SocketTimeoutException ex) {
                    Logger.getLogger(ComponentLoader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        ComponentStub stub = new ComponentStub(appletParameters);

        List<String> exceptions = new ArrayList<>();

        if (!appletManager.init(hash, cacheDir, appletParameters, exceptions)) {
            String err;
            // init sets oldversionnotfound only when no jar could be resolved, and that case gets
            // the connectivity dialog instead of the error text.
            if ((err = appletParameters.get("oldversionnotfound")) != null) {
                noWebsiteAccess(clientIcon, err);
                return;
            }
            // Every other false return from init records at least one stack trace first, so the
            // last entry exists and is the most recent failure.
            String ex = exceptions.get(exceptions.size() - 1);
            JOptionPane.showMessageDialog(desktopComponent, popup(ex + "\n\nPlease take screen shot or copy this message, then create ticket with this error included", ex, "Copy error"), "Error - Unable load client", JOptionPane.ERROR_MESSAGE, clientIcon);
            return;
        }

        progressBar.draw("Initializing client...", 100);
        JPanel panel = appletManager.getInstanceAs();

        // The client panel's own component listeners are attached to the frame, so they receive
        // the frame's resize, move, show and hide events.
        for (ComponentListener listener : panel.getComponentListeners()) {
            desktopComponent.addComponentListener(listener);
        }

        Component[] components = panel.getComponents();
        if (components.length != 1 || !(components[0] instanceof Applet)) {
            JOptionPane.showMessageDialog(desktopComponent, popup("Incorrect panel; " + components.length + " Applet: " + (components.length > 0 && components[0] instanceof Applet)), "Error - Incorrect client", JOptionPane.ERROR_MESSAGE, clientIcon);
            return;
        }

        Applet applet = (Applet) components[0];
        // The stub gives the applet its parameters before init is called below.
        applet.setStub(stub);

        // The progress bar is swapped for the client panel, and revalidate and repaint make the
        // change show without waiting for a resize.
        desktopComponent.getContentPane().remove(progressBar);
        desktopComponent.getContentPane().add(panel);
        desktopComponent.getContentPane().revalidate();
        desktopComponent.getContentPane().repaint();

        applet.init();
        finish();
    }

    private Object popup(String message) {
        return popup(message, null, null);
    }

    /**
     * Builds the dialog body: the message plus a button that copies the support link. A copy
     * button for toClipboardContent is added only when both that text and its caption are given.
     */
    private Object popup(String message, String toClipboardContent, String toClipboardButtonText) {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        // CRLF and LFCR are matched before a lone CR or LF, so a Windows line break becomes one
        // <br> rather than two. The html wrapper lets the JLabel show several lines.
        JLabel messageComponent = new JLabel("<html>" + message.replaceAll("(\r\n|\n\r|\r|\n)", "<br>") + "</html>");
        mainPanel.add(messageComponent, BorderLayout.CENTER);

        JPanel panelButtons = new JPanel();

        if (toClipboardContent != null && toClipboardButtonText != null) {
            JButton button = new JButton(toClipboardButtonText);
            panelButtons.add(button);
            button.addActionListener(e -> setClipboard(toClipboardContent));
        }

        JButton supportLink = new JButton("Copy support ticket link");
        panelButtons.add(supportLink);
        supportLink.addActionListener(e -> setClipboard(LoaderConfig.SUPPORT_URL));

        mainPanel.add(panelButtons, BorderLayout.SOUTH);
        return mainPanel;
    }

    /**
     * Replaces the system clipboard with plain text, and no ownership listener is passed.
     */
    public void setClipboard(String content) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(new StringSelection(content), null);
    }

    /**
     * Drops the references to the init helper and the progress bar once the client panel has
     * replaced them.
     */
    private void finish() {
        appletManager = null;
        progressBar = null;
    }

    /**
     * Shown when the parameters were empty or no cached jar exists. Its copy button puts the
     * parameters debug link on the clipboard.
     */
    private void noWebsiteAccess(Icon clientIcon, String desc) {
        JOptionPane.showMessageDialog(desktopComponent, popup("Couldn't access website to get the client parameters.\n\nPlease check your internet connection, turn off your proxy or validate that you can access the internet.\n\nTip: You can quickly debug by visiting the client parameters page by copying the link.\nEnter the link on your browser, if it works try restarting your client.\n\nIf none of these work please contact us through the support ticket system, you can get there by copying the link below.", LoaderConfig.PARAMETERS_DEBUG, "Copy client parameter link"), "Error - Unable connect website!", JOptionPane.ERROR_MESSAGE, clientIcon);
    }
}
