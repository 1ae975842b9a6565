/*
 * Runs CannyTesting.main on a written TIFF square and checks that each named step file lands in
 * the output folder and that the final edge image marks the square's left outline but not its
 * centre or the background.
 */
package edu.eltarix.gis.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.eltarix.gis.images.ImageProcessingTest;
import edu.eltarix.gis.images.TiffUtil;

public class CannyTestingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each step lands in the output folder; the last one outlines the bright square and no more. */
	@Test
	public void writesTheEightStepsOfTheCannyPipeline() {
		File in = new File(folder.getRoot(), "square.tif");
		new TiffUtil().writeToFile(ImageProcessingTest.image(DataBuffer.TYPE_BYTE, 40, 30, 3,
				(x, y) -> x >= 10 && x < 30 && y >= 5 && y < 25 ? 200 : 40), in.getPath());

		// Step files are expected directly in the folder, which is passed with its trailing
		// separator.
		CannyTesting.main(new String[] { in.getPath(), folder.getRoot().getPath() + File.separator });

		for (String step : new String[] { "filtered_gaussian_3_3", "gradient_direction", "gradient_magnitude",
				"gradient_maximum_magnitude", "lower_threshold_image", "upper_threshold_image", "gap_filled_image",
				"merged_edge_image" }) {
			// File.length gives 0 for a missing file, so this also checks each file exists.
			assertTrue(step, new File(folder.getRoot(), step + ".tiff").length() > 0);
		}
		Raster edges = new TiffUtil().getImageFromTiff(new File(folder.getRoot(), "merged_edge_image.tiff").getPath())
				.getData();
		assertEquals(0, edges.getSample(20, 15, 0));
		assertEquals(0, edges.getSample(2, 2, 0));
		int onOutline = 0;
		for (int y = 10; y < 20; y++) {
			// The left edge lies between dark column 9 and bright column 10; signum counts a row
			// once whichever is marked, so over 5 of rows 10 to 19 must hit.
			onOutline += Math.signum(edges.getSample(9, y, 0) + edges.getSample(10, y, 0));
		}
		assertTrue("edge pixels on the left side: " + onOutline, onOutline > 5);
	}
}
