import javax.microedition.lcdui.Graphics;

/**
 * Black blinds over the screen. A transition with a target screen closes them over duration
 * ticks; the reveal, started with target 0, opens them again. The timer task asks status() once
 * a tick, which advances the transition.
 */
public final class ScreenTransition {
    public int                   target;
    public int                   duration;
    private int                  x, y, width, height, blinds, speed, tick;
    private boolean              running;

    public final void start(int x, int y, int width, int height, int blinds, int target,
                            int duration, int speed) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.blinds = blinds;
        this.target = target;
        this.duration = duration;
        this.speed = speed;
        tick = 0;
        running = true;
    }

    /** 1 on the tick that ends a running transition, 0 on every other tick. */
    public final int status() {
        if (!running) {
            return 0;
        }
        tick += speed;
        if (tick < duration) {
            return 0;
        }
        running = false;
        return 1;
    }

    public final void draw(Graphics g) {
        if (running) {
            // Each blind covers its share of the height in proportion to the ticks run; the
            // reveal uncovers in the same way.
            int covered = target != 0 ? tick : duration - tick;
            int blindHeight = height / blinds;
            g.setColor(0, 0, 0);
            for (int i = 0; i < blinds; ++i) {
                g.fillRect(x, y + i * blindHeight, width, blindHeight * covered / duration);
            }
        }
    }
}
