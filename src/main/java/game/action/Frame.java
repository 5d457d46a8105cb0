/*
 * Holds one animation frame, with its delay, collision bounds and parts; the parts are drawn in
 * array order at one shared anchor.
 */
package game.action;

import javax.microedition.lcdui.Graphics;

public final class Frame {
    Part[] parts;
    long bounds;
    int delay;

    protected final void draw(Graphics g, int x, int y) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].draw(g, x, y);
        }
    }
}
