/*
 * Holds static helpers used by the game: greedy line wrapping, image loading, drawing a
 * transformed region of a sheet inside a temporary clip, reading length-prefixed strings and a box
 * overlap test. Part.draw sends every part through drawRotatedRegion.
 */
package game.util;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    static int[] sin = {0, 265, 511, 724, 886, 989, 1024, 989, 886, 724, 511, 265, 0, -265, -512, -724, -886, -989, -1024, -989, -886, -724, -512, -265};
    static int[] cos = {1024, 989, 886, 724, 512, 265, 0, -265, -511, -724, -886, -989, -1024, -989, -886, -724, -512, -265, 0, 265, 512, 724, 886, 989};
    static Random r = new Random();

    /**
     * Breaks by character, not by word: a character that would push the line past max_width starts
     * the next line, and a | forces a break and is dropped. If "abc" fits but "abcd" does not,
     * "abcd|e" gives "abc", "d", "e"; empty text gives one empty line.
     */
    public static String[] wrapText(Font font, String text, int max_width) {
        Vector vector = new Vector();
        StringBuffer temp = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            if (font.stringWidth(temp.toString() + text.charAt(i)) <= max_width && text.charAt(i) != '|')
                temp.append(text.charAt(i));
            else {
                vector.addElement(temp.toString());
                temp.delete(0, temp.toString().length());
                if (text.charAt(i) != '|')
                    temp.append(text.charAt(i));
            }
        }

        vector.addElement(temp.toString());

        String output[] = new String[vector.size()];
        vector.copyInto(output);
        return output;
    }

    public static Image loadPng(String path) {
        try {
            // The method returns null on any failure instead of throwing, and adds .png only if it
            // appears nowhere in the path.
            if (path.indexOf(".png") == -1) path += ".png";
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawRotatedRegion(Graphics g, Image image, int x, int y, int fx, int fy, int fw, int fh, int type) {
        // type is a MIDP Sprite transform, and values above 7 fall back to 0, no transform.
        if (type > 7) type = 0;
        int oCX = g.getClipX();
        int oCY = g.getClipY();
        int oCW = g.getClipWidth();
        int oCH = g.getClipHeight();

        // Transforms 4 to 7 turn the region a quarter turn, so the clip swaps width and height.
        // This clip replaces the caller's clip, which is restored after the draw.
        if (type < 4)
            g.setClip(x, y, fw, fh);
        else
            g.setClip(x, y, fh, fw);

        g.drawRegion(image, fx, fy, fw, fh, type, x, y, 0);

        g.setClip(oCX, oCY, oCW, oCH);
    }

    public static String readString(DataInputStream dis) throws Exception {
        // Reads an unsigned 16-bit length and then that many two-byte chars, not modified UTF-8.
        int l = dis.readUnsignedShort();
        StringBuffer sb = new StringBuffer(l);
        for (int i = 0; i < l; i++) {
            sb.append(dis.readChar());
        }
        return sb.toString();
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Compares the distance between centres with half the summed sizes, so touching edges
        // count. For example, x1 0, w1 10 and x2 10, w2 10 give centres 5 and 15, and vx 10 <= 10
        // is an overlap.
        int vx = Math.abs((x1 + (w1 >> 1)) - (x2 + (w2 >> 1)));
        int vy = Math.abs((y1 + (h1 >> 1)) - (y2 + (h2 >> 1)));
        if ((vx <= ((w1 + w2) >> 1)) && (vy <= ((h1 + h2) >> 1)))
            return true;
        else
            return false;
    }
}
