package edu.eltarix.gis.gui.segmentation;

import static edu.eltarix.gis.gui.GuiDriver.all;
import static edu.eltarix.gis.gui.GuiDriver.button;
import static edu.eltarix.gis.gui.GuiDriver.choose;
import static edu.eltarix.gis.gui.GuiDriver.click;
import static edu.eltarix.gis.gui.GuiDriver.edt;
import static edu.eltarix.gis.gui.GuiDriver.end;
import static edu.eltarix.gis.gui.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.eltarix.gis.gui.GuiDriver;
import edu.eltarix.gis.gui.svm.SVMParameterDialog;
import edu.eltarix.gis.images.GeoCode;
import edu.eltarix.gis.images.ImageProcessingTest;
import edu.eltarix.gis.io.ShapeWriter;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.media.jai.PlanarImage;
import javax.swing.JMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the Segmentation Result window, on six 50 x 20 strips of a grey 300 x 20 image whose
 * top left corner lies at (350000, 3460000) with 30 m pixels.
 */
public class SegmentationFrameTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Segment[] strips = new Segment[6];
	private SegmentationFrame frame;
	private SegmentPanel panel;

	@Before
	public void show() throws Exception {
		PlanarImage image = ImageProcessingTest.image(DataBuffer.TYPE_BYTE, 300, 20, 3, (x, y) -> 100);
		ConcurrentHashMap<IDPair, Segment> segments = new ConcurrentHashMap<IDPair, Segment>();
		for (int i = 0; i < 6; i++) {
			strips[i] = new Segment(new IDPair(50 * i, 0), new Rectangle(50 * i, 0, 50, 20), 3);
			// strips 0-2 dark, 3-5 bright
			double mean = i < 3 ? 10 + i : 200 + i;
			strips[i].setSpectralMean(new double[] { mean, mean + 5, mean - 5 });
			strips[i].setSpectralVariance(new double[] { i, 2 * i, 6 - i });
			segments.put(strips[i].getKey(), strips[i]);
		}
		GeoCode geoCode = new GeoCode("32651", new double[] { 30, 30 },
				new double[] { 0, 0, 0, 350000, 3460000, 0 });
		edt(() -> frame = new SegmentationFrame("Segmentation Result", segments, image, image, geoCode));
		panel = all(frame.getContentPane(), SegmentPanel.class).get(0);
	}

	@After
	public void close() throws Exception {
		GuiDriver.closeAll();
	}

	private void run(String menu, String item) throws Exception {
		end(click(frame, menu, item));
	}

	private void clickPanel(int imageX) throws Exception {
		int x = (int) (imageX * panel.getScaleFactor());
		edt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, 5, 1, false)));
	}

	/** One zoom step each way; zooming out below the smallest positive scale keeps that scale. */
	@Test
	public void zoomInAndOut() throws Exception {
		// the frame is 400 wide, so the image starts at 4/3
		float start = panel.getScaleFactor();
		run("View", "zoom in");
		assertEquals(start + 1, panel.getScaleFactor(), 1e-6);
		assertEquals(Math.round(300 * (start + 1)), panel.getPreferredSize().width, 1);
		run("View", "zoom out");
		run("View", "zoom out");
		run("View", "zoom out");
		assertEquals(start - 1, panel.getScaleFactor(), 1e-6);
		assertEquals(100, panel.getPreferredSize().width, 1);
	}

	/** switch color draws the outlines in the next colour, back to the first after 15. */
	@Test
	public void switchColorCyclesThroughFifteenColours() throws Exception {
		run("View", "switch color");
		assertTrue(outlineHas(Color.green));
		for (int i = 1; i < 15; i++)
			run("View", "switch color");
		assertTrue(outlineHas(Color.magenta));
	}

	/** Whether the outline between strips 0 and 1 is drawn in that colour. */
	private boolean outlineHas(Color colour) throws Exception {
		BufferedImage painted = new BufferedImage(400, 30, BufferedImage.TYPE_INT_RGB);
		edt(() -> panel.paint(painted.getGraphics()));
		int x = Math.round(50 * panel.getScaleFactor());
		for (int dx = -1; dx <= 1; dx++)
			if (painted.getRGB(x + dx, 10) == colour.getRGB())
				return true;
		return false;
	}

	/** Class > 3 > Select Class, then a click labels the strip under it; none before a class is chosen. */
	@Test
	public void clickLabelsTheSegmentWithTheChosenClass() throws Exception {
		clickPanel(275);
		assertEquals(-1, strips[5].getClassID());
		JMenu classMenu = frame.getJMenuBar().getMenu(2);
		edt(() -> button(classMenu.getPopupMenu(), "3: ").setSelected(true));
		run("Class", "Select Class");
		clickPanel(275);
		assertEquals(3, strips[5].getClassID());
		assertEquals(-1, strips[4].getClassID());
	}

	@Test
	public void importTrainingSamplesSetsTheClassIds() throws Exception {
		File csv = folder.newFile("train.csv");
		Files.write(csv.toPath(), List.of("id;class_id;perimeter", strips[1].getKey() + ";4;140.0"));
		Future<Void> importing = click(frame, "File", "import training samples (csv)");
		choose(csv);
		end(importing);
		assertEquals(4, strips[1].getClassID());
		assertEquals(-1, strips[2].getClassID());
	}

	/**
	 * import training samples (shp): a training square inside strip 1 gives it its class; a
	 * square beside the image overlaps no strip and is passed over.
	 */
	@Test
	public void importTrainingShapeLabelsTheOverlappedStrip() throws Exception {
		ConcurrentHashMap<IDPair, Segment> training = new ConcurrentHashMap<IDPair, Segment>();
		Segment inside = new Segment(new IDPair(1000, 0), new Rectangle(55, 2, 40, 16), 3);
		inside.setClassID(4);
		Segment beside = new Segment(new IDPair(1001, 0), new Rectangle(400, 2, 40, 16), 3);
		beside.setClassID(2);
		training.put(inside.getKey(), inside);
		training.put(beside.getKey(), beside);
		// pixels to map units as the window's export writes them: 20 rows of 30 m below 3460000
		File shp = new File(folder.getRoot(), "train.shp");
		new ShapeWriter(training, "the_geom:Polygon:srid=32651,id:String,perimeter:Double,area:Double,class:Integer",
				new AffineTransform(30, 0, 0, 30, 350000, 0), -600, 3460600).writeToFile(shp);

		Future<Void> importing = click(frame, "File", "import training samples (shp)");
		choose(shp);
		end(importing);
		assertEquals(4, strips[1].getClassID());
		assertEquals(-1, strips[0].getClassID());
		assertEquals(-1, strips[2].getClassID());
	}

	/** Two labelled strips in each of two classes; SVM with the dialog's defaults labels the rest. */
	@Test
	public void svmGivesEverySegmentThePredictedClass() throws Exception {
		strips[0].setClassID(1);
		strips[1].setClassID(1);
		strips[3].setClassID(2);
		strips[4].setClassID(2);
		Future<Void> classifying = click(frame, "SVM", "perform SVM");
		Window dialog = waitFor(w -> w instanceof SVMParameterDialog);
		edt(button(dialog, "confirm")::doClick);
		end(classifying);
		assertEquals(1, strips[2].getClassID());
		assertEquals(2, strips[5].getClassID());
	}
}
