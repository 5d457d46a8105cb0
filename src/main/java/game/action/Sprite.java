/*
 * Loads an animated sprite from a binary resource and holds its sheet image, the packed cell
 * rectangles and the animations that the other methods drive by index. The constructor builds the
 * Animation, Frame and Part tree from the stream and points each Part back to this sprite for its
 * image and cells. Decoded images are kept in a static table keyed by path, so sprites from one
 * path share one Image.
 */
package game.action;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Nothing here removes entries, so each decoded image stays for the life of the class.
     */
    public static Hashtable cache = new Hashtable();
    Image image;
    long[] frameData;
    Animation[] animations;
    public String path;

    public Sprite(String path) {
        DataInputStream dis = null;
        this.path = path;
        // The suffix is added only when .bin appears nowhere in the path; the result is both the
        // resource name and the cache key.
        if (this.path.indexOf(".bin") == -1)
            this.path += ".bin";

        try {
            // Layout: an int byte count and the image bytes; a byte count of long cells; a byte
            // count of animations; per animation a byte frame count; per frame a short delay, a
            // long bounds and a byte part count; per part a byte cell index, short x, short y and
            // byte flip.
            dis = new DataInputStream(getClass().getResourceAsStream(this.path));
            byte[] imageData = new byte[dis.readInt()];
            dis.readFully(imageData);

            // The image bytes are read even on a cache hit, because the fields after them can only
            // be reached once those bytes are consumed.
            if (cache.containsKey(this.path))
                image = (Image) cache.get(this.path);
            else {
                image = Image.createImage(imageData, 0, imageData.length);
                cache.put(this.path, image);
            }

            int frameDataSize;
            // Counts come from readByte, which is signed, so each list holds at most 127 entries.
            frameData = new long[frameDataSize = dis.readByte()];
            for (int i = 0; i < frameDataSize; i++)
                frameData[i] = dis.readLong();

            int animationCount;
            animations = new Animation[animationCount = dis.readByte()];
            for (int a = 0; a < animationCount; a++) {
                animations[a] = new Animation();

                int frameCount;
                animations[a].frames = new Frame[frameCount = dis.readByte()];
                for (int f = 0; f < frameCount; f++) {
                    animations[a].frames[f] = new Frame();
                    animations[a].frames[f].delay = dis.readShort();
                    animations[a].frames[f].bounds = dis.readLong();

                    int partCount;
                    animations[a].frames[f].parts = new Part[partCount = dis.readByte()];
                    for (int p = 0; p < partCount; p++) {
                        animations[a].frames[f].parts[p] = new Part();
                        animations[a].frames[f].parts[p].frameIndex = dis.readByte();
                        animations[a].frames[f].parts[p].x = dis.readShort();
                        animations[a].frames[f].parts[p].y = dis.readShort();
                        animations[a].frames[f].parts[p].flip = dis.readByte();
                        animations[a].frames[f].parts[p].sprite = this;
                    }
                }
            }
        } catch (IOException ioe) {
            // On a read error the sprite keeps what was built so far, and arrays not yet reached
            // stay null.
            ioe.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (Exception e) {
            }
        }
    }

    public final void playAnimation(int animationIndex, int repeats) {
        // An index outside the animations array does nothing here; getAnimation returns null and
        // isAnimationFinished returns true for it.
        if (animationIndex >= 0 && animationIndex <= animations.length - 1)
            animations[animationIndex].play(repeats);
    }

    public final void drawAnimation(int animationIndex, Graphics g, int x, int y) {
        if (animationIndex >= 0 && animationIndex <= animations.length - 1)
            animations[animationIndex].draw(g, x, y);
    }

    public final Animation getAnimation(int animationIndex) {
        if (animationIndex >= 0 && animationIndex <= animations.length - 1)
            return animations[animationIndex];
        return null;
    }

    public final boolean isAnimationFinished(int animationIndex) {
        if (animationIndex >= 0 && animationIndex <= animations.length - 1)
            return animations[animationIndex].isFinished();
        else
            return true;
    }

    public final void setFrameIndex(int animationIndex, int frameIndex) {
        if (animationIndex >= 0 && animationIndex <= animations.length - 1)
            animations[animationIndex].frameIndex = frameIndex;
    }
}
