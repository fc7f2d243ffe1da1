import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shown while switchScreen(11) builds the game. Each step() fills one more of the ten steps of
 * the loading bar.
 */
public final class SplashCanvas extends Canvas {
    public Timer                 timer;
    private int                  progress;

    public final void step() {
        ++progress;
        repaint();
    }

    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffff00);
        g.drawRect(14, 100, 100, 6);
        g.fillRect(14, 100, progress * 10, 6);
    }
}
