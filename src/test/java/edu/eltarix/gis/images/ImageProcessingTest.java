/*
 * Exercises ImageProcessing, TiffUtil and OpticalImage on small synthetic images built pixel by
 * pixel by the public image helper, so every expected sample can be worked out by hand. The
 * enhancement tests share assertStretchedInOrder, which checks row 0 of a result for byte type,
 * non-decreasing order, a full 0 to 255 span and a middle pixel near 128. Other tests check that
 * filters keep the size and copy the border, that TIFF files round-trip with sixteen-bit samples
 * cut to their high byte, and that OpticalImage rejects files it cannot stack.
 */
package edu.eltarix.gis.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.util.function.IntBinaryOperator;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import org.junit.Test;

public class ImageProcessingTest {

	/** An image built the way EdgeDetector builds its results; band b holds value(x, y) + b. */
	public static PlanarImage image(int type, int width, int height, int bands, IntBinaryOperator value) {
		SampleModel model = RasterFactory.createBandedSampleModel(type, width, height, bands);
		WritableRaster raster = RasterFactory.createWritableRaster(model, model.createDataBuffer(), new Point(0, 0));
		// Fills every sample; where value gives 60, three bands hold 60, 61 and 62, so bands can
		// be told apart.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				for (int b = 0; b < bands; b++)
					raster.setSample(x, y, b, value.applyAsInt(x, y) + b);
		return new ImageProcessing().createRenderedOpFromWritableRaster(raster, model, PlanarImage.createColorModel(model));
	}

	/**
	 * Along row 0 the enhanced samples must not fall, they must span 0 to 255, and the pixel of
	 * middle rank (column 50 of 100) must come out near the middle, whatever the input's spread.
	 */
	private static void assertStretchedInOrder(PlanarImage enhanced) {
		assertEquals(DataBuffer.TYPE_BYTE, enhanced.getSampleModel().getDataType());
		Raster data = enhanced.getData();
		for (int b = 0; b < enhanced.getNumBands(); b++) {
			int min = 255, max = 0;
			for (int x = 0; x < enhanced.getWidth(); x++) {
				int v = data.getSample(x, 0, b);
				min = Math.min(min, v);
				max = Math.max(max, v);
				// The inputs rise with x, so an order-keeping stretch never gives a smaller value
				// further right.
				if (x > 0) assertTrue("band " + b + " at " + x, v >= data.getSample(x - 1, 0, b));
			}
			assertEquals(0, min);
			assertEquals(255, max);
			// Passes only for 89 to 167.
			assertTrue("middle rank gives " + data.getSample(50, 0, b), Math.abs(data.getSample(50, 0, b) - 128) < 40);
		}
	}

	@Test
	public void enhancementStretchesAByteImageInOrder() {
		// most values crowd at the dark end
		PlanarImage ramp = image(DataBuffer.TYPE_BYTE, 100, 4, 3, (x, y) -> 60 + x * x / 60);
		// Row 0 runs 60 + x * x / 60 with integer division: 60 at column 0, 101 at column 50, 223
		// at column 99; a plain min-max stretch would put the middle near (101 - 60) * 255 / 163,
		// about 64, and fail. Both settings of the last flag must pass.
		assertStretchedInOrder(new ImageProcessing().getEnhancedImage(ramp, 256, 0.95, true));
		assertStretchedInOrder(new ImageProcessing().getEnhancedImage(ramp, 256, 0.95, false));
		// four bands, as in the sample scene
		PlanarImage fourBands = image(DataBuffer.TYPE_BYTE, 100, 4, 4, (x, y) -> 60 + x * x / 60);
		assertStretchedInOrder(new ImageProcessing().getEnhancedImage(fourBands, 256, 0.95, false));
	}

	@Test
	public void enhancementBringsASixteenBitImageToBytes() {
		// a 16 bit ramp with a few dark and bright outliers at its ends
		PlanarImage ramp = image(DataBuffer.TYPE_USHORT, 100, 4, 3,
				(x, y) -> x < 2 ? 10 * x : x > 97 ? 60000 + x : 20000 + 80 * x);
		// The outliers reach 0 and 60099 while the body runs 20160 to 27760, with 24000 at column
		// 50.
		assertStretchedInOrder(new ImageProcessing().getEnhancedImage(ramp, 256, 0.95, true));
	}

	@Test
	public void enhancementTakesAFloatImageWhosePeakIsInTheLastBin() {
		// a dark ramp, then most pixels just below the brightest one
		PlanarImage bright = image(DataBuffer.TYPE_FLOAT, 100, 4, 1, (x, y) -> x < 40 ? 10 * x : x < 99 ? 998 : 1000);
		// Columns 0 to 39 ramp 0 to 390, columns 40 to 98 sit at 998, and only column 99 reaches
		// 1000.
		Raster data = new ImageProcessing().getEnhancedImage(bright, 256, 0.95, true).getData();
		for (int x = 1; x < 100; x++) assertTrue("at " + x, data.getSample(x, 0, 0) >= data.getSample(x - 1, 0, 0));
		assertEquals(0, data.getSample(0, 0, 0));
		assertTrue(data.getSample(39, 0, 0) < 128);
		// Column 50 is on the plateau, which must saturate at 255 although it is below the
		// brightest value.
		assertEquals(255, data.getSample(50, 0, 0));
	}

	@Test
	public void filtersExtendTheBorderByCopyAndKeepTheSize() {
		ImageProcessing processing = new ImageProcessing();
		PlanarImage flat = image(DataBuffer.TYPE_BYTE, 8, 6, 1, (x, y) -> 10);
		// with copied borders a corner sees the same neighbourhood as the middle
		Raster box = processing.convolutionFilter(flat).getData();
		assertEquals(8, box.getWidth());
		// A flat 10 becomes 90 in the middle; the corner matches it only because the pixels
		// outside are copies of the edge.
		assertEquals(90, box.getSample(0, 0, 0));
		assertEquals(90, box.getSample(4, 3, 0));
		Raster gauss = processing.getGaussian(flat, 3, 1.0).getData();
		assertEquals(gauss.getSample(4, 3, 0), gauss.getSample(7, 5, 0));

		PlanarImage spike = image(DataBuffer.TYPE_BYTE, 8, 6, 1, (x, y) -> x == 3 && y == 2 ? 100 : 10);
		// The single 100 at (3, 2) is outvoted by its neighbours of 10.
		assertEquals(10, processing.medianFilter(spike).getData().getSample(3, 2, 0));

		// a 4 x 4 block of ones erodes to its inner 2 x 2
		Raster eroded = processing.erodeImage(image(DataBuffer.TYPE_BYTE, 8, 6, 1,
				(x, y) -> x >= 2 && x <= 5 && y >= 1 && y <= 4 ? 1 : 0)).getData();
		int sum = 0;
		for (int v : eroded.getSamples(0, 0, 8, 6, 0, (int[]) null)) sum += v;
		// The block covers columns 2 to 5 and rows 1 to 4; erosion leaves columns 3 to 4 and rows
		// 2 to 3, so four ones, one of them at (3, 2).
		assertEquals(4, sum);
		assertEquals(1, eroded.getSample(3, 2, 0));

		// the border added to existing hints, as EdgeDetector adds it to its double layout
		ParameterBlock params = new ParameterBlock();
		params.addSource(flat);
		params.add(processing.get3x3SobelHorizontal());
		PlanarImage edges = processing.getMyJAI().createNS("convolve", params,
				processing.addKernelExtension(processing.addDataTypeDoubleRendererFromOp(flat)));
		assertEquals(DataBuffer.TYPE_DOUBLE, edges.getSampleModel().getDataType());
		assertEquals(0, edges.getData().getSampleDouble(0, 0, 0), 0);
	}

	@Test
	public void tiffIsWrittenAndReadBackAndSixteenBitsKeepTheirHighByte() throws Exception {
		TiffUtil util = new TiffUtil();
		File file = File.createTempFile("tiffutil", ".tif");
		file.deleteOnExit();
		PlanarImage bytes = image(DataBuffer.TYPE_BYTE, 30, 20, 3, (x, y) -> 7 * x + y);
		util.writeToFile(bytes, file.getPath());
		PlanarImage read = util.getImageFromTiff(file.getPath());
		assertEquals(3, read.getNumBands());
		assertEquals(DataBuffer.TYPE_BYTE, read.getSampleModel().getDataType());
		// 7 * 29 + 19 + 2 is 224, which fits a byte unchanged.
		assertEquals(7 * 29 + 19 + 2, read.getData().getSample(29, 19, 2));

		PlanarImage shorts = image(DataBuffer.TYPE_USHORT, 30, 20, 1, (x, y) -> 0x9234 + 256 * x);
		util.writeToFile(shorts, file.getPath());
		read = util.getImageFromTiff(file.getPath());
		assertEquals(DataBuffer.TYPE_BYTE, read.getSampleModel().getDataType());
		// Column 29 holds 0x9234 + 29 * 256 = 0xAF34; only its high byte 0xAF, that is 0x92 + 29,
		// survives.
		assertEquals(0x92 + 29, read.getData().getSample(29, 5, 0));
	}

	@Test
	public void opticalImageKeepsBandOneOfEachFileAndRefusesFilesItCannotStack() throws Exception {
		TiffUtil util = new TiffUtil();
		File four = File.createTempFile("optical", ".tif"), narrow = File.createTempFile("optical", ".tif");
		four.deleteOnExit();
		narrow.deleteOnExit();
		// four bands, as with an alpha channel
		util.writeToFile(image(DataBuffer.TYPE_BYTE, 30, 20, 4, (x, y) -> 5 * x + y), four.getPath());
		util.writeToFile(image(DataBuffer.TYPE_BYTE, 20, 20, 1, (x, y) -> x), narrow.getPath());
		BufferedImage composite = new OpticalImage(new String[] { four.getPath() }).getColorComposite(0, 0, 0);
		// 164 is the file's band 0 value, not band 1's 165, so the stored band is the file's
		// first.
		assertEquals(5 * 29 + 19, composite.getRaster().getSample(29, 19, 1));

		String missing = new File(four.getParentFile(), "missing-" + four.getName()).getPath();
		// Both a width mismatch and a missing file must make the constructor throw.
		for (String second : new String[] { narrow.getPath(), missing }) {
			try {
				new OpticalImage(new String[] { four.getPath(), second });
				fail("loaded " + second);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
