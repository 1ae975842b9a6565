/*
 * Loads four band TIFFs of one scene into an OpticalImage and shows a colour composite of it in a
 * window.
 */
package edu.eltarix.gis.test;

import edu.eltarix.gis.gui.DisplayFrame;
import edu.eltarix.gis.images.OpticalImage;

public class ImageImportTest {

	public static void main(String[] args) {

		// These paths are relative, so the program must run from the directory that contains data.
		String redImagePath = "./data/HJ1A-CCD1-448-76-20100502-L20000299522-1_clipped.TIF";
		 String greenImagePath =
		 "./data/HJ1A-CCD1-448-76-20100502-L20000299522-2_clipped.TIF";
		 String blueImagePath =
		 "./data/HJ1A-CCD1-448-76-20100502-L20000299522-3_clipped.TIF";
		 String infraImagePath =
		 "./data/HJ1A-CCD1-448-76-20100502-L20000299522-4_clipped.TIF";

		 // The array order sets the order in which OpticalImage receives the bands.
		 String[] pathArray = { redImagePath, greenImagePath, blueImagePath,
		 infraImagePath };
		
		 OpticalImage testImage = new OpticalImage(pathArray);

		 new DisplayFrame("Shanghai Test",
		 testImage.getColorComposite(3, 3, 3));

	}
}
