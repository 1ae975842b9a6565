/*
 * Opens the segmentation main window at 1000 by 800 pixels.
 */
package edu.eltarix.gis.test;

import edu.eltarix.gis.gui.MainFrame;

public class GUITest {

	public static void main(String[] args) {
		MainFrame gui = new MainFrame("Segementation GUI");
		gui.setSize(1000, 800);
		gui.setVisible(true);
	}

}
