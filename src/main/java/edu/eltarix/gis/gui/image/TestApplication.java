/*
 * Launches the tiled image viewer by building it and calling createUI.
 */
package edu.eltarix.gis.gui.image;

public class TestApplication {
    public static void main(String[] args) {
        TiledImageViewer viewer = new TiledImageViewer();
        viewer.createUI();
    }
}
