/*
 * Paints a 300 pixel progress bar with a centred white message. Callers paint it at once through
 * draw, and paint and update draw it again from the last message and percentage. Direct drawing
 * uses the component's own Graphics, fetched on every call, so it waits until the panel has one.
 */
package com.soldenor.loader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class ComponentProgressBar extends JPanel {

    private static final int X_OFFSET = 3;
    private static final int Y_OFFSET = 11;
    private static final Color RED_COLOR = new Color(140, 17, 17);

    private final Color defaultColor;

    private Graphics2D lastGraphics = null;
    private String progressBarMessage = null;
    private int progressBarPercentage = 0;

    public ComponentProgressBar(ComponentLoader loader, Color defaultColor) {
        this.defaultColor = defaultColor;
    }

    private void redraw(Graphics2D graphics) {
        draw(graphics, progressBarMessage, progressBarPercentage, true);
    }

    public void draw(String message, int percentage) {
        draw(null, message, percentage, false);
    }

    /**
     * Returns before changing state or pixels when message is null, which is the case for a paint
     * that happens before the first draw call.
     */
    private void draw(Graphics2D graphics, String message, int percentage, boolean repaint) {
        checkGraphics();
        if (graphics == null) {
            graphics = lastGraphics;
        }
        if (message == null) {
            return;
        }
        this.progressBarMessage = message;
        this.progressBarPercentage = percentage;

        int myHeight = getHeight();
        int myWidth = getWidth();

        // Only paint and update clear the background. Direct draws rely on the bar fills to erase
        // the old text, which works as long as the text stays within the 300 pixel bar.
        if (repaint) {
            graphics.setColor(defaultColor);
            graphics.fillRect(0, 0, myWidth, myHeight);
        }

        Font font = new Font("Arial", Font.BOLD, 12);
        FontMetrics metrics = graphics.getFontMetrics(font);
        // At 765 by 503 the frame starts at x 382-151-3 = 228 and top is 251-11-7 = 233. At 50
        // percent the red fill is 151 px wide from x 229, and black covers the remaining 150 px
        // from x 379. Keeping percentage between 0 and 100 keeps both fills inside the frame.
        int top = ((myHeight / 2) - Y_OFFSET) - 7;
        graphics.setColor(RED_COLOR);
        graphics.drawRect(((myWidth / 2) - 151) - X_OFFSET, top + 1, 301, 36);
        graphics.fillRect((((myWidth / 2) - 150) - X_OFFSET), top + 2, (percentage * 3) + 1, 34);
        graphics.setColor(Color.BLACK);
        graphics.fillRect((((myWidth / 2) - 150) - X_OFFSET) + (percentage * 3), top + 2, 300 - (percentage * 3), 35);
        graphics.setFont(font);
        graphics.setColor(Color.WHITE);
        graphics.drawString(message, ((myWidth - metrics.stringWidth(message)) / 2) - X_OFFSET, (top + 23));
    }

    /**
     * Sleeps in 2 ms steps until getGraphics returns non-null, which happens once the panel is
     * displayable. A call made before then blocks the caller.
     */
    private void checkGraphics() {
        do {
            lastGraphics = (Graphics2D) getGraphics();
            if (lastGraphics == null) {
                sleepFor(2);
            }
        } while (lastGraphics == null);
    }

    public void sleepFor(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both repaint routes redraw the stored state and clear the background first.
     */
    @Override
    public void paint(Graphics g) {
        redraw((Graphics2D) g);
    }

    @Override
    public void update(Graphics g) {
        redraw((Graphics2D) g);
    }
}
