// Stand-in for the game client that the portal serves (main_class com.rw.client.EmbedPanel), which this machine lacks:
// not the game, only a panel holding one Applet whose init() shows in labels what it reads through the loader's stub.
package com.rw.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;

import javax.swing.JPanel;

public class EmbedPanel extends JPanel {

    public EmbedPanel() {
        super(new BorderLayout());
        setPreferredSize(new Dimension(765, 503));
        add(new ClientApplet());
    }

    static class ClientApplet extends Applet {

        @Override
        public void init() {
            setLayout(new GridLayout(0, 1));
            add(new Label("code base: " + getCodeBase()));
            for (String name : new String[] {"jar_savepath", "fh-mode", "fh-state"}) {
                add(new Label(name + ": " + getParameter(name)));
            }
            validate();
        }
    }
}
