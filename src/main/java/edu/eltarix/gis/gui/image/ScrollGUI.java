/*
 * Turns Swing mouse events into calls on a ScrollController: a left-button press starts a scroll
 * at the cursor, left-button drags continue it, and any release stops it. The scrollOn flag gates
 * press and drag handling, while mousePressed makes repeated presses ignored until a release
 * clears it.
 */
package edu.eltarix.gis.gui.image;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

public class ScrollGUI implements MouseListener, MouseMotionListener {

    protected ScrollController scrollControler;

    protected boolean scrollOn = true;
    protected boolean mousePressed = false;

    public ScrollGUI(ScrollController scrollController) {
        scrollControler = scrollController;
    }

    public void setScrollOn(boolean onOff) {
        scrollOn = onOff;
    }

    public void init(){
        setScrollOn(true);
    }

    public boolean isScrollOn() {
        return scrollOn;
    }

    public void startScroll() {
        scrollOn = true;
    }

    /**
     * Stops any scroll in progress and disables scrolling until init or startScroll turns it back
     * on.
     */
    public void reset() {
        if (scrollControler != null)
            scrollControler.stopScroll();
        setScrollOn(false);
    }


    //DragMouseListner
    //----------------
    public void mouseDragged(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && scrollOn) {
            scrollControler.scroll(e.getX(), e.getY());
        }
    }

    public void mouseMoved(MouseEvent e) {
        //do nothing
    }

    //MouseListner
    //-------------
    public void mouseClicked(MouseEvent e) {
        //do nothing
    }

    public void mousePressed(MouseEvent e) {
        if (!scrollOn) {
            return;
        }

        if(mousePressed){
            return;
        }

        // Set before the button check, so a non-left press also blocks later presses until
        // release.
        mousePressed = true;
        if (SwingUtilities.isLeftMouseButton(e)) {
            scrollControler.startScroll(e.getX(), e.getY());
        }
    }

    /**
     * Runs whatever button is released and whether or not scrolling is on.
     */
    public void mouseReleased(MouseEvent e) {
        scrollControler.stopScroll();
        mousePressed = false;

    }

    public void mouseEntered(MouseEvent e) {
        //do nothing
    }

    public void mouseExited(MouseEvent e) {
        //do nothing
    }
}
