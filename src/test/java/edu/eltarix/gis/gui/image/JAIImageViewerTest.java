/*
 * Writes a 50 x 40 RGB TIFF, loads it through the viewer's file browser into a canvas with
 * 16-pixel tiles, and checks the result by painting into off-screen BufferedImages and comparing
 * pixels. The tests cover tile counts and panned painting, saving the display image back to TIFF,
 * and dragging the red viewport rectangle of a RenderGrid.
 */
package edu.eltarix.gis.gui.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.eltarix.gis.gui.RenderGrid;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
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
		// The listener must be registered before approveSelection, or the canvas never receives
		// the loaded image.
		frame.loader.addPlanarImageLoadedListener(e -> canvas.setImage(e.getImage()));
		frame.flBrowser.setSelectedFile(tif);
		frame.flBrowser.approveSelection();
	}

	/**
	 * Compares only the low 24 colour bits, so alpha is ignored; actual pixel (x, y) must match
	 * expected pixel (x + dx, y + dy).
	 */
	private static void assertSamePixels(BufferedImage expected, int dx, int dy, BufferedImage actual) {
		for (int y = 0; y < actual.getHeight(); y++)
			for (int x = 0; x < actual.getWidth(); x++)
				assertEquals("pixel " + x + "," + y, expected.getRGB(x + dx, y + dy) & 0xffffff,
						actual.getRGB(x, y) & 0xffffff);
	}

	@Test
	public void loadedImageIsDrawnPannedTileByTile() {
		// These equal the tile counts: 50 / 16 rounds up to 4 columns and 40 / 16 rounds up to 3
		// rows.
		assertEquals(4, canvas.getMaxTileIndexX());
		assertEquals(3, canvas.getMaxTileIndexY());
		canvas.setSize(30, 30);
		// After panning by (-20, -5), screen pixel (0, 0) shows source pixel (20, 5); the 30 x 30
		// view reaches source x 49 and y 34, still inside the image.
		canvas.pan(-20, -5);
		// Panning alone draws nothing; the flag is set only by the paint below.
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
		// The saver is given the canvas's display image, so the written file must match the source
		// with no offset.
		frame.saver.setDisplayImage(canvas.getDisplayImage());
		frame.saver.setSelectedFile(out);
		frame.saver.approveSelection();
		assertSamePixels(source, 0, 0, ImageIO.read(out));
	}

	/** Where the grid draws its red viewport rectangle. */
	private static Rectangle red(RenderGrid grid) {
		BufferedImage screen = new BufferedImage(grid.getWidth(), grid.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = screen.getGraphics();
		grid.paint(g);
		g.dispose();
		// Bounding box of the pure red pixels; width and height are the distances between the
		// outermost red pixels, so a rectangle outlined from 10 to 110 gives a width of 100.
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
		for (int y = 0; y < screen.getHeight(); y++)
			for (int x = 0; x < screen.getWidth(); x++)
				if ((screen.getRGB(x, y) & 0xffffff) == 0xff0000) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
		return new Rectangle(x0, y0, x1 - x0, y1 - y0);
	}

	/** The Tile Grid's red rectangle, pressed inside and dragged by (50, 25), moves by that and stays on release. */
	@Test
	public void gridRectangleFollowsTheDragAndStaysOnRelease() {
		RenderGrid grid = new RenderGrid();
		grid.setSize(420, 220);
		grid.setTileIndices(4, 2);
		grid.setTileDimension(256, 256);
		grid.setViewportSize(new Dimension(100, 50));
		// Before any drag the rectangle sits at (10, 10) with the viewport's 100 x 50 size.
		assertEquals(new Rectangle(10, 10, 100, 50), red(grid));
		grid.processMouseEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 40, 1, false, MouseEvent.BUTTON1));
		// The press at (30, 40) lies inside the rectangle and the drag goes to (80, 65), a move of
		// (50, 25), so the corner goes from (10, 10) to (60, 35).
		grid.processMouseMotionEvent(new MouseEvent(grid, MouseEvent.MOUSE_DRAGGED, 0, 0, 80, 65, 0, false, MouseEvent.BUTTON1));
		assertEquals(new Rectangle(60, 35, 100, 50), red(grid));
		// Releasing at the drag's end point must leave the rectangle where the drag put it.
		grid.processMouseEvent(new MouseEvent(grid, MouseEvent.MOUSE_RELEASED, 0, 0, 80, 65, 1, false, MouseEvent.BUTTON1));
		assertEquals(new Rectangle(60, 35, 100, 50), red(grid));
	}
}
