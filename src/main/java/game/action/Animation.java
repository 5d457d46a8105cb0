/*
 * Advances through an animation's frames by elapsed wall-clock time and draws the current one.
 * play moves at most one frame per call, once the current frame's delay in milliseconds has
 * passed, so it must be called every tick.
 */
package game.action;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    protected Frame[] frames;
    public int frameIndex;
    public boolean playing = false;
    int repeatCount = 0;
    long startTime;

    protected final synchronized void play(int repeats) {
        // While playing, the repeats argument is ignored; it is read only when a stopped animation
        // starts.
        if (playing) {
            // animation in progress
            if ((System.currentTimeMillis() - startTime) >= (frames[frameIndex].delay)) {
                startTime = System.currentTimeMillis();
                // Passing the last frame ends one repeat. At zero the index steps back to the last
                // frame and play stops, so repeats 1 over three frames shows 0, 1, 2 and holds 2.
                // A count of -1 moves away from zero and keeps looping.
                if (frameIndex++ >= frames.length - 1) {
                    repeatCount--;
                    if (repeatCount == 0) {
                        frameIndex--;
                        playing = false;
                        return;
                    }
                    frameIndex = 0;
                }
            }
        } else {
            if (repeats != 0) {
                repeatCount = repeats;
                playing = true;
                frameIndex = 0;
                startTime = System.currentTimeMillis();
            }
        }
    }

    protected final void draw(Graphics g, int x, int y) {
        frames[frameIndex].draw(g, x, y);
    }

    protected final boolean isFinished() {
        if (!playing) {
            return true;
        } else {
            return false;
        }
    }

    public final long getNextFrameBounds() {
        int nextFrameIndex = ((frameIndex + 1) > (frames.length - 1)) ? 0 : frameIndex + 1;
        return frames[nextFrameIndex].bounds;
    }
}
