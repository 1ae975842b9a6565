package edu.eltarix.gis.gui.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display (xvfb-run in CI): JAIImageViewer is a JFrame. */
public class JAIImageViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BufferedImage source;
	private JAIImageViewer frame;
	private RenderedImageCanvas canvas;

	/** Loads a 50 x 40 RGB TIFF through the Load tab into a canvas of 16 x 16 tiles. */
	@Before
	public void load() throws Exception {
		source = new BufferedImage(50, 40, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 50; x++)
				source.setRGB(x, y, (x * 5) << 16 | (y * 6) << 8 | 77);
		File tif = tmp.newFile("in.tif");
		ImageIO.write(source, "tiff", tif);

		frame = new JAIImageViewer();
		frame.createImageLoaderAndSaver();
		canvas = new RenderedImageCanvas();
		canvas.setTileWidth(16);
		canvas.setTileHeight(16);
		frame.loader.addPlanarImageLoadedListener(e -> canvas.setImage(e.getImage()));
		frame.flBrowser.setSelectedFile(tif);
		frame.flBrowser.approveSelection();
	}

	private static void assertSamePixels(BufferedImage expected, int dx, int dy, BufferedImage actual) {
		for (int y = 0; y < actual.getHeight(); y++)
			for (int x = 0; x < actual.getWidth(); x++)
				assertEquals("pixel " + x + "," + y, expected.getRGB(x + dx, y + dy) & 0xffffff,
						actual.getRGB(x, y) & 0xffffff);
	}

	@Test
	public void loadedImageIsDrawnPannedTileByTile() {
		assertEquals(4, canvas.getMaxTileIndexX());
		assertEquals(3, canvas.getMaxTileIndexY());
		canvas.setSize(30, 30);
		canvas.pan(-20, -5);
		assertFalse(canvas.isImageDrawn());

		BufferedImage screen = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
		Graphics g = screen.getGraphics();
		canvas.paint(g);
		g.dispose();
		assertTrue(canvas.isImageDrawn());
		assertSamePixels(source, 20, 5, screen);
	}

	@Test
	public void saverWritesTheDisplayImage() throws Exception {
		File out = new File(tmp.getRoot(), "out.tif");
		frame.saver.setDisplayImage(canvas.getDisplayImage());
		frame.saver.setSelectedFile(out);
		frame.saver.approveSelection();
		assertSamePixels(source, 0, 0, ImageIO.read(out));
	}
}
