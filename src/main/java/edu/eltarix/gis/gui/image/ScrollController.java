package edu.eltarix.gis.gui.image;

import java.awt.Point;

/**
 * This class is responsible for controlling viewer scrolling.
 */
public interface ScrollController
{
    /**
     * Sets visible region region. Used to scroll viewer to a certain
     * point.
     */
    public void setPanOffset(Point offset);

    /**
     * Gets current visible region offset.
     */
    public Point getPanOffSet();

    /**
     * Starts scrolling of the viewer.
     */
    public void startScroll(int mx, int my);

    /**
     * Invoked when the mouse is dragged over the viewer.
     */
    public void scroll(int mx, int my);

    /**
     * Stops scrolling of the viewer.
     */
    public void stopScroll();
}
