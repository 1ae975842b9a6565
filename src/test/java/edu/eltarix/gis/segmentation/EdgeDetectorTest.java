package edu.eltarix.gis.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.eltarix.gis.gui.segmentation.events.EdgeEvent;
import edu.eltarix.gis.gui.segmentation.events.EdgeListener;
import edu.eltarix.gis.images.ImageProcessingTest;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;

import javax.media.jai.PlanarImage;

import org.junit.Test;

public class EdgeDetectorTest {

	/** A bright 20 x 20 square at (20, 10) on a dark 60 x 40 ground, three bands. */
	private static final PlanarImage SQUARE = ImageProcessingTest.image(DataBuffer.TYPE_BYTE, 60, 40, 3,
			(x, y) -> x >= 20 && x < 40 && y >= 10 && y < 30 ? 200 : 40);

	private static Raster edges(EdgeDetector detector) {
		final PlanarImage[] result = new PlanarImage[1];
		detector.addEdgeListener(new EdgeListener() {
			public void edgeReady(EdgeEvent evt) {
				result[0] = evt.getEdgeImage();
			}
		});
		detector.run();
		assertEquals(1, result[0].getNumBands());
		return result[0].getData();
	}

	/**
	 * Edges lie on the square's outline (within two pixels), and there are some on each side away
	 * from the corners.
	 */
	private static void assertOutline(Raster edges) {
		int[] sides = new int[4];
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 60; x++) {
				if (edges.getSample(x, y, 0) == 0) continue;
				boolean nearX = Math.min(Math.abs(x - 19.5), Math.abs(x - 39.5)) <= 2 && y >= 8 && y <= 31;
				boolean nearY = Math.min(Math.abs(y - 9.5), Math.abs(y - 29.5)) <= 2 && x >= 18 && x <= 41;
				assertTrue("edge off the outline at " + x + "," + y, nearX || nearY);
				if (nearX && y > 13 && y < 26) sides[x < 30 ? 0 : 1]++;
				if (nearY && x > 23 && x < 36) sides[y < 20 ? 2 : 3]++;
			}
		for (int side : sides) assertTrue(side > 5);
	}

	@Test
	public void cannyOutlinesTheSquare() {
		assertOutline(edges(new EdgeDetector(SQUARE, new double[] {0.05, 0.1})));
	}

	@Test
	public void gradientDetectorOutlinesTheSquare() {
		assertOutline(edges(new EdgeDetector(SQUARE, 3)));
	}

	/**
	 * A bright roof over a rough ground, mirrored about column 30: the Canny edges are mirrored
	 * too, so the falling side of the roof is found like the rising one and gaps are filled on
	 * either side of a strong pixel.
	 */
	@Test
	public void cannyMirrorsAMirroredScene() {
		Raster edges = edges(new EdgeDetector(ImageProcessingTest.image(DataBuffer.TYPE_BYTE, 61, 40, 3, (x, y) -> {
			int d = Math.abs(x - 30);
			return y > 5 + 1.5 * d ? 200 : 40 + (d * 31 + y * 17) % 80;
		}), new double[] {0.05, 0.1}));
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 30; x++)
				assertEquals(x + "," + y, edges.getSample(60 - x, y, 0), edges.getSample(x, y, 0));
	}
}
