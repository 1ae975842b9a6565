/*
 * Draws a navigation overview: a black panel with a blue grid of maxTileIndexX by maxTileIndexY
 * cells inside a 10 pixel margin, and a red rectangle marking the viewport. Pressing inside the
 * rectangle and dragging moves it. setPan fires a "viewportPosition" property change and converts
 * the pan from grid pixels to image pixels. paintComponent sets width and height, which setPan and
 * getViewportDimension use, so these are zero until the first paint, and setPan divides by them.
 */
package edu.eltarix.gis.gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

public class RenderGrid extends JPanel {
    /**
     * Tile counts across and down, and the size of one tile in image pixels. Together they give
     * the image size, such as 4 tiles by 256 = 1024.
     */
    protected int maxTileIndexX, maxTileIndexY, tileWidth, tileHeight;
    /**
     * Viewport position in image pixels, used to place the rectangle when no drag is running.
     */
    protected Point vpPos = new Point(0, 0);
    /**
     * Rectangle from the last paint; mouse presses are tested against it.
     */
    protected Rectangle currentShape;
    /**
     * Pan offset of the rectangle in grid pixels, measured from the margin.
     */
    protected int panX = 0;
    protected int panY = 0;
    /**
     * Drawable grid size: the panel size minus the two 10 pixel margins, set on each paint.
     */
    protected int width;
    protected int height;
    protected boolean dragOn = false;
    /**
     * Pointer position minus pan at press time, so dragging keeps the grab point under the
     * pointer.
     */
    private Point scrollAnchor = new Point(0, 0);
    protected AffineTransform atx = new AffineTransform();
    /**
     * Rectangle size in grid pixels; when null the rectangle is one cell.
     */
    protected Dimension vpSize;

    public RenderGrid () {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK |
        		AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
    
    public Dimension getViewportDimension() {
    	return new Dimension (width, height);
    }

    public void setTileIndices(int maxXIndex, int maxYIndex) {
        maxTileIndexX = maxXIndex;
        maxTileIndexY = maxYIndex;
        repaint();
    }

    public void setTileDimension (int width, int height) {
        tileWidth = width;
        tileHeight = height;
        repaint();
    }

    public void setTileWidth (int tw) {
        tileWidth = tw;
        repaint();
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public void setTileHeight (int th) {
        tileHeight = th;
        repaint();
    }

    public int getTileHeight () {
        return tileHeight;
    }

    public void setMaxTileIndexX (int tix) {
        maxTileIndexX = tix;
        repaint();
    }

    public int getMaxTileIndexX () {
        return maxTileIndexX;
    }

    public void setMaxTileIndexY (int tiy) {
        maxTileIndexY = tiy;
        repaint();
    }

    public int getMaxTileIndexY () {
        return maxTileIndexY;
    }

    public void setTransform(AffineTransform at) {
        atx = at;
    }

    public void setViewportSize(Dimension size) {
        vpSize = size;
    }
    
    /**
     * Every press sets the move cursor, even outside the rectangle. A release restores the default
     * cursor and ends dragging.
     */
    public void processMouseEvent(MouseEvent e) { 
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            setCursor(new Cursor(Cursor.MOVE_CURSOR));
            int x = e.getX();
            int y = e.getY();
            // Dragging starts only when the press lands inside the last drawn rectangle. The pan
            // starts from that rectangle's place in the grid, and the anchor keeps the pointer's
            // offset to it.
            if (currentShape != null && currentShape.contains(x, y)) {
                panX = currentShape.x - 10;
                panY = currentShape.y - 10;
                // startScroll runs before dragOn is set, because it returns early while dragging
                // and would otherwise skip setting the anchor. Example: a rectangle at x 60 gives
                // panX 50; a press at 70 makes the anchor 20, and dragging to 100 gives panX 80.
                startScroll(x, y);
                dragOn = true;
            }
            break;
        case MouseEvent.MOUSE_RELEASED:
            setCursor(Cursor.getDefaultCursor());
            dragOn = false;
            break;
        }
    }
    
    public void processMouseMotionEvent(MouseEvent e) { 
        switch (e.getID()) {
        case MouseEvent.MOUSE_DRAGGED:
            if (dragOn == true) {
             scroll(e.getX(), e.getY());
            }
            break;
        }
    }
    
    public void stopScroll () {
        setCursor(Cursor.getDefaultCursor());
    }

    public void startScroll(int x, int y) {
        if (dragOn)
            return;
        scrollAnchor.x = x - panX;
        scrollAnchor.y = y - panY;
        repaint();
    }

    /**
     * Keeps the grab offset fixed: the pan is the pointer minus the anchor, and setPan publishes
     * it.
     */
    public void scroll(int x, int y) {
        panX = x - scrollAnchor.x;
        panY = y - scrollAnchor.y;
        setPan(new Point(panX, panY));
        repaint();
    }

    public void setPan(Point pos) {
        // The new value is the pan in grid pixels, which the viewer's listener scales to the
        // image, while vpPos holds image pixels.
        firePropertyChange("viewportPosition", vpPos, pos);
        // Scales grid pixels to image pixels; width and height already leave out the margin.
        // E.g. 4 tiles of 256 with width 512 give 100*1024/512 = 200. Integer math, multiplied
        // before dividing.
        int x = pos.x * (maxTileIndexX * tileWidth) / width;
        int y = pos.y * (maxTileIndexY * tileHeight) / height;
        vpPos = new Point(x, y);
        repaint();
    }
    
    public void setViewportPosition(Point vpPos) {
        this.vpPos = vpPos;
        repaint();
    }


    public void paintComponent (Graphics gc) {
        Graphics2D g = (Graphics2D) gc;
        Rectangle bounds = getBounds();
        g.setColor(Color.black);

        width = bounds.width - 20;
        height = bounds.height - 20;
        // Example: a 532 pixel wide panel with 4 tiles gives width 512 and cells 128 wide. With
        // zero tiles this divides to infinity, but drawing is skipped below.
        double gridWidth = (double) width / maxTileIndexX;
        double gridHeight = (double) height / maxTileIndexY;
        g.fillRect (0, 0, bounds.width, bounds.height);

        
        if (maxTileIndexX != 0 && maxTileIndexY != 0) {
            g.setColor(Color.blue);
            double vertStartX = 10;
            double vertStartY = 10;
            double vertEndX = 10;
            double vertEndY = maxTileIndexY * gridHeight + vertStartY;
            // The loop draws maxTileIndexX lines and the closing right edge is drawn after it, so
            // n cells have n + 1 lines.
            for (int i = 0; i < maxTileIndexX; i++) {
                g.drawLine((int) vertStartX, (int) vertStartY, 
                           (int) vertEndX, (int) vertEndY);
                vertStartX += gridWidth;
                vertEndX += gridWidth;
            }
            g.drawLine((int) vertStartX, (int) vertStartY,
                    (int) vertEndX, (int) vertEndY);
            double horizStartX = 10;
            double horizStartY = 10;
            double horizEndX = maxTileIndexX * gridWidth + horizStartX;
            double horizEndY = 10;
            

            for (int i = 0; i < maxTileIndexY; i++) {
                g.drawLine((int) horizStartX, (int) horizStartY, 
                           (int) horizEndX, (int) horizEndY);
                horizEndY += gridHeight;
                horizStartY += gridHeight;
            }
            g.drawLine((int) horizStartX, (int) horizStartY, 
                    (int) horizEndX, (int) horizEndY);
            g.setColor(Color.red);
            
            vertStartX = 10;
            vertStartY = 10;
            int vpWid, vpHt;
            
            // Without a set size the rectangle is one grid cell, truncated to whole pixels.
            if (vpSize == null) {
                vpWid = (int) gridWidth;
                vpHt = (int) gridHeight;
            } else {
                vpWid = vpSize.width;
                vpHt = vpSize.height;
            }

            if (dragOn) {
                // While dragging, the rectangle follows the pan, placed past the margin.
                currentShape = new Rectangle((int) vertStartX + panX, (int) vertStartY + panY,
                        vpWid,
                        vpHt);
            } else {
                // Inverse of setPan: image pixels are scaled to grid pixels and the margin is
                // added. Example: vpPos.x 200 with width 512 and a 1024 pixel image gives 10 + 100
                // = 110.
                int x = (int) (vertStartX + vpPos.x * ((double) width /
                               (maxTileIndexX * tileWidth)));
                int y = (int) (vertStartY + vpPos.y * ((double) height /
                               (maxTileIndexY * tileHeight)));
                currentShape = new Rectangle(x, y,
                                             vpWid,
                                             vpHt);
          
            }
            g.draw(currentShape);
           
        } 
    }
}
