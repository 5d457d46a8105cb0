/*
 * Draws one placed cell of a sprite sheet, offset from the frame anchor, and passes its flip on as
 * the region transform.
 */
package game.action;

import javax.microedition.lcdui.Graphics;

public final class Part {
    Sprite sprite;
    int frameIndex;
    int x;
    int y;
    int flip;

    protected final void draw(Graphics g, int x, int y) {
        // Each frameData entry packs x, y, width and height as signed 16-bit fields, from the top
        // bits down.
        short fx = (short) ((sprite.frameData[frameIndex] & ~0xFFFFFFFFFFFFL) >> 48);
        short fy = (short) ((sprite.frameData[frameIndex] & (0xFFFF * 0x100000000L)) >> 32);
        short fw = (short) ((sprite.frameData[frameIndex] & (0xFFFF * 0x10000L)) >> 16);
        short fh = (short) ((sprite.frameData[frameIndex] & (0xFFFF * 1L)) >> 0);

        game.util.GameUtil.drawRotatedRegion(g, sprite.image, x + this.x, y + this.y, fx, fy, fw, fh, flip);
    }
}
