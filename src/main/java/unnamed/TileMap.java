/*
 * Loads a tile map resource, adds its entities to the canvas lists, and renders the map through an
 * off-screen buffer that acts as a wrapping ring of 16-pixel tiles. loadMap reads the file and
 * then calls initMap, which places the hero, sets the view from the hero's position and calls
 * updateView to fill the buffer for the visible tile range. Each paint compares the current view
 * with the range cached in the c_ fields, draws only newly exposed columns and rows, and copies
 * the buffer to the screen in up to four pieces where the view wraps past the buffer edges.
 * getLayerValue reads the same cell data for per-pixel map queries.
 */
package unnamed;

import game.util.GameUtil;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    private GameCanvas    canvas;
    private Image         tileImage;
    /**
     * Pixel coordinates of the view's top-left corner on the map; paint reads whatever values
     * callers leave here.
     */
    public int            viewX;
    public int            viewY;
    /**
     * Map size in pixels, set to cols*16 and rows*16 in initMap; the shifts by 4 throughout assume
     * 16-pixel tiles.
     */
    public int            pixelWidth;
    public int            pixelHeight;
    private int           rows;
    private int           cols;
    private int           tileSize;
    private int           viewH;
    /**
     * Indexed [row][col]; each int packs a base tile in bits 0-7, a second layer in bits 8-15, a
     * third layer in bits 16-23 and base-layer flip bits in 24-27.
     */
    public int[][]         cellRefs;
    private Image         buffer;
    private Graphics      bufferGr;
    /**
     * Tile range last drawn into the buffer; paint diffs the new view range against these to find
     * strips to redraw.
     */
    private int           c_firstCol;
    private int           c_firstRow;
    private int           c_lastCol;
    private int           c_lastRow;
    
    public TileMap(GameCanvas canvas)
    {
        this.canvas = canvas;
        
        // Field initializers run before the constructor body, so this replaces the 64 and initMap
        // places the hero canvas.w/2 pixels right of and below the view corner, before clamping.
        cameraOffset = canvas.w / 2;
    }
    
    
    protected final void loadMap(int mapId)
    {
        // Any exception is printed and swallowed, and initMap still runs with whatever was read
        // before the failure.
        try 
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/map/" + mapId + ".map"));
            // get tileset
            int version = dis.readShort();
            // The tileset image is only replaced when the version is negative; otherwise tileImage
            // keeps its previous value.
            if (version < 0)
            {
            	// This string is read only to advance the stream to the file name.
            	GameUtil.readString(dis);
            	String fileName = GameUtil.readString(dis); 
            	tileImage = GameUtil.loadPng("/map/" + fileName);
            }
            // get data
            cols = dis.readShort();
            rows = dis.readShort();
            tileSize = dis.readByte();
            tileSize = dis.readByte();
            cellRefs = new int[rows][cols];
            for (int y = 0; y < rows; y++)
            {
                for (int x = 0; x < cols; x++)
                {
                    cellRefs[y][x] = dis.readInt();
                }
            }

            // get entities
            int entityCount = dis.readShort();
            for (int i = 0; i < entityCount; i++)
            {
                int entityId = dis.readByte();
                int param = dis.readByte();
                int x = dis.readShort();
                int y = dis.readShort();
                
                // Positions beyond the map's pixel extent are skipped; the test is strictly
                // greater, so with 20 columns x = 320 is kept and x = 321 is dropped.
                if (x > cols << 4 || y > rows << 4) continue;
                // The id chooses the canvas list; ids not listed are read and then ignored.
                switch (entityId)
                {
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0A:
                case 0x0C:
                    canvas.items.addElement(new Sprite(canvas, entityId, x, y));
                	break;
                case 0x01:
                case 0x0B:
                    canvas.portals.addElement(new Sprite(canvas, entityId, x, y));
                	break;
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                	canvas.monsters.addElement(new Monster(canvas, entityId, x, y));
                	break;
                case 0x0D:
                case 0x0E:
                case 0x0F:
                case 0x16:
                case 0x17:
                	canvas.effects.addElement(new Sprite(canvas, entityId, x, y));
                	break;
                case 0x3D:
                case 0x3E:
                case 0x3F:
                case 0x40:
                case 0x41:
                case 0x42:
                case 0x43:
                case 0x44:
                case 0x45:
                	canvas.effects.addElement(new Sprite(canvas, entityId, x, y));
                	break;
                }
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        initMap(mapId);
    }
    

    private final void initMap(int mapId)
    {
        pixelWidth = cols << 4;
        pixelHeight = rows << 4;
        // Start positions per map id; any other id leaves the hero where it was. For map 0 with 15
        // rows, posY = 240 - 32 = 208.
        switch (mapId)
        {
        case 0:
        	canvas.hero.posX = 24*2;
        	canvas.hero.posY = pixelHeight - 16*2;
        	break;
        case 1:
        	canvas.hero.posX = 24*2;
        	canvas.hero.posY = pixelHeight - 16*2;
        	break;
        case 2:
        	canvas.hero.posX = 24*2;
        	canvas.hero.posY = pixelHeight - 16*2;
        	break;
        case 3:
        	canvas.hero.posX = 24*2;
        	canvas.hero.posY = 29*16;
        	break;
        }
        
        viewX = canvas.hero.posX - cameraOffset;
        viewY = canvas.hero.posY - cameraOffset;
        
        // Screen height rounded up to whole tiles: h = 220 with 16-pixel tiles gives 13*16 + 16 =
        // 224, while h = 208 stays 208.
        viewH = (canvas.h % tileSize == 0) ? canvas.h : ((canvas.h / tileSize) * tileSize) + tileSize;
        
        // The buffer is allocated once and reused for later maps; release sets it to null so the
        // next initMap allocates a fresh one.
        if (buffer == null)
        {
            // One extra tile each way lets the ring hold a view that straddles tile edges: w = 176
            // gives width 192, 12 columns, and viewX = 8 spans columns 0 to 11.
            buffer = Image.createImage(canvas.w + tileSize, viewH + tileSize);
            bufferGr = buffer.getGraphics();
        }
        
        updateView();
    }
    
    
    /**
     * Drops the map's images and cells; loadMap must run again before paint or updateView.
     */
    public final void release()
    {
        tileImage = null;
        cellRefs = null;
        buffer = null;
        bufferGr = null;
    }

//  ------------------------------------------------------------------------------------------------

    public final void updateView()
    {
        // This clamps the view to the map. The clamp to zero runs last, so a map smaller than
        // the screen keeps its view at 0.
        if (viewX > pixelWidth - canvas.w) viewX = pixelWidth - canvas.w;
        // Uses viewH rather than canvas.h, so the map bottom lines up with the rounded-up view
        // height.
        if (viewY > pixelHeight - viewH) viewY = pixelHeight - viewH;
        if (viewX < 0) viewX = 0;
        if (viewY < 0) viewY = 0;
        
        c_firstCol = viewX >> 4;
        c_firstRow = viewY >> 4;
        c_lastCol = (viewX + canvas.w) >> 4;
        c_lastRow = (viewY + viewH) >> 4;
        
        // Redraws the whole visible range, unlike paint which draws only exposed strips.
        drawTileRange(c_firstCol, c_firstRow, c_lastCol, c_lastRow);
    }
    
    
    /**
     * Clips to the destination rectangle and offsets the image so buffer point (sx,sy) lands at
     * (dx,dy); the clip is reset to the full canvas afterwards.
     */
    private void drawBufferRegion(Graphics g, int sx, int sy, int dw, int dh, int dx, int dy)
    {
        g.setClip(dx, dy, dw, dh);
        g.drawImage(buffer, dx - sx, dy - sy, 0);
        g.setClip(0,0, canvas.w, canvas.h);
    }
    
   
   
    /**
     * Returns 99 outside the map. Layers 1 and 2 are masked in place, not shifted, so a
     * second-layer value of 3 comes back as 0x300; any other layerId returns the whole packed int.
     */
    public final int getLayerValue(int x, int y, int layerId)
    {
        if (x < 0 || x >= pixelWidth || y < 0 || y >= pixelHeight) return 99;
        int value = cellRefs[y >> 4][x >> 4];
        switch (layerId)
        {
        case 0:  value = value & 0xFF;       break;
        case 1:  value = value & 0xFF00;     break;
        case 2:  value = value & 0x00FF0000; break;
        }
        return value;
    }
    
    public int  cameraOffset = 64;
    
    /**
     * Each map tile goes to ring cell (col % bufCols, row % bufRows); with 12 buffer columns, map
     * column 13 lands at buffer x = 16.
     */
    private void drawTileRange(int c_firstCol, int c_firstRow, int c_lastCol, int c_lastRow)
    {
        int bufCols = buffer.getWidth() >> 4;
        int bufRows = buffer.getHeight() >> 4;
        
        // Loops also stop at the map edge, since the last indices can pass it near the right or
        // bottom.
        for (int row = c_firstRow; row <= c_lastRow && row < rows; row++)
        {
            for (int col = c_firstCol; col <= c_lastCol && col < cols; col++)
            {
                int buffX = (col % bufCols) << 4;
                int buffY = (row % bufRows) << 4;
                int tileRef = cellRefs[row][col];
                // A zero cell and a zero base byte both get tileset tile 23, so every cell in the
                // range has a base drawn before any overlay.
                if (tileRef != 0)
                {
                    // Flip bits apply only to the base tile; overlays are drawn unflipped.
                    int flipping = ((tileRef & 0xF000000) >> 24);
                    
                    int value = tileRef & 0xFF;
                    // The tileset is one strip: tile n sits at source x (n-1)*16. For 0x01000305
                    // the base is 5 (x = 64, flip 1) and the second layer is 3 (x = 32); the third
                    // byte is 0, so nothing more is drawn.
                    if (value - 1 > -1)
                    {
                        buffX = (col % bufCols) << 4;
                        buffY = (row % bufRows) << 4;
                        GameUtil.drawRotatedRegion(bufferGr, tileImage, buffX, buffY, (value - 1) << 4, 0, tileSize, tileSize, flipping);
                    }
                    else
                    {
                        // empty base layer is filled with the default tile
                        buffX = (col % bufCols) << 4;
                        buffY = (row % bufRows) << 4;
                        GameUtil.drawRotatedRegion(bufferGr, tileImage, buffX, buffY, 23 << 4, 0, tileSize, tileSize, 0);
                    }

                    // Overlays are drawn after the base so they land on top; a zero byte becomes
                    // -1 and is skipped.
                    value = ((tileRef & 0xFF00) >> 8) - 1;
                    if (value > -1)
                    {
                        buffX = (col % bufCols) << 4;
                        buffY = (row % bufRows) << 4;
                        GameUtil.drawRotatedRegion(bufferGr, tileImage, buffX, buffY, value << 4, 0, tileSize, tileSize, 0);
                    }

                    value = ((tileRef & 0xFF0000) >> 16) - 1;
                    if (value > -1)
                    {
                        buffX = (col % bufCols) << 4;
                        buffY = (row % bufRows) << 4;
                        GameUtil.drawRotatedRegion(bufferGr, tileImage, buffX, buffY, value << 4, 0, tileSize, tileSize, 0);
                    }
                }
                else
                {
                    buffX = (col % bufCols) << 4;
                    buffY = (row % bufRows) << 4;
                    GameUtil.drawRotatedRegion(bufferGr, tileImage, buffX, buffY, 23 << 4, 0, tileSize, tileSize, 0);
                }
            }
        }
    }
   
            
    public final void paint(Graphics g)
    {
        int newC_FirstCol = viewX >> 4;
        int newC_FirstRow = viewY >> 4;
        int newC_LastCol = (viewX + canvas.w) >> 4;
        int newC_LastRow = (viewY + viewH) >> 4;
        int changedCol = 0;
        int changedRow = 0;
        int changedPos = 0;
        
        // Moving right draws columns old last+1 to new last; moving left draws new first to old
        // first-1. With 12 buffer columns, going from 0-11 to 1-12 draws only column 12, into ring
        // column 0, which just scrolled out.
        if (newC_FirstCol != c_firstCol || newC_LastCol != c_lastCol)
        {
            if (newC_LastCol > c_lastCol)
            {
                changedCol = 1;
                changedPos = 1;
            }
            else if (newC_FirstCol < c_firstCol )
            {
                changedCol = 1;
                changedPos = 0;
            }
            // update tile
            if (changedCol != 0)
            {
                if (changedPos != 0) drawTileRange(c_lastCol + changedPos, newC_FirstRow, newC_LastCol, newC_LastRow);
                else drawTileRange(newC_FirstCol, newC_FirstRow, c_firstCol - 1, newC_LastRow);
            }
            // update
            c_firstCol = newC_FirstCol;
            // Columns are updated before the row pass, so exposed rows are drawn across the new
            // column range.
            c_lastCol = newC_LastCol;
        }
        
        // Same as for columns; changedPos is set again whenever a row strip is found.
        if (newC_FirstRow != c_firstRow || newC_LastRow != c_lastRow)
        {
            if (newC_LastRow > c_lastRow)
            {
                changedRow = 1;
                changedPos = 1;
            }
            else if (newC_FirstRow < c_firstRow)
            {
                changedRow = 1;
                changedPos = 0;
            }

            if (changedRow != 0)
            {
                if (changedPos != 0) drawTileRange(newC_FirstCol, c_lastRow + changedPos, newC_LastCol, newC_LastRow);
                else drawTileRange(newC_FirstCol, newC_FirstRow, newC_LastCol, c_firstRow - 1);
            }
            // update
            c_firstRow = newC_FirstRow;
            c_lastRow = newC_LastRow;
        }
        
        int bufW = buffer.getWidth();
        int bufH = buffer.getHeight();
        // Start and end of the view in buffer pixels; an end offset smaller than the start means
        // the view wraps past that buffer edge.
        int viewSx = viewX % bufW;
        int viewSy = viewY % bufH;
        int viewDx = (viewX + canvas.w) % bufW;
        int viewDy = (viewY + viewH) % bufH;
        boolean noWrapX = viewSx <= viewDx;
        boolean noWrapY = viewSy <= viewDy;
        
        if (noWrapX && noWrapY)
        {
            drawBufferRegion(g, viewSx, viewSy, canvas.w, viewH, 0, 0);
        }
        else if (noWrapY)
        {
            // left | right
            int side1 = bufW - viewSx;
            int side2 = viewDx;
            drawBufferRegion(g, viewSx, viewSy, side1, viewH, 0, 0);
            drawBufferRegion(g, 0, viewSy, side2, viewH, side1, 0);
        }
        else if (noWrapX)
        {
            // top / bottom
            int side1 = bufH - viewSy;
            int side2 = viewDy;
            drawBufferRegion(g, viewSx, viewSy, canvas.w, side1, 0, 0);
            drawBufferRegion(g, viewSx, 0, canvas.w, side2, 0, side1);
        }
        else
        {
            // top-left | top-right
            // bottom-left | bottom-right
            int side1 = bufW - viewSx;
            int side2 = bufH - viewSy;
            int side3 = viewDx;
            int side4 = viewDy;
            drawBufferRegion(g, viewSx, viewSy, side1, side2, 0, 0);
            drawBufferRegion(g, 0, viewSy, side3, side2, side1, 0);
            drawBufferRegion(g, viewSx, 0, side1, side4, 0, side2);
            drawBufferRegion(g, 0, 0, side3, side4, side1, side2);
        }
    }
}
