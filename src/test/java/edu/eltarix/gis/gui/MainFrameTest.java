/*
 * Drives a visible MainFrame through its menus with the GuiDriver helpers. show() builds a fresh
 * frame before each test, and close() closes every window afterwards. A menu click returns a
 * Future. The test then answers the file chooser or dialog that the click opens, and end() waits
 * on that Future. open() is the shared first step, loading data/sample.tif with its bands chosen.
 * segmented() skips running a segmentation and hands the frame a ready-made two-segment event.
 */
package edu.eltarix.gis.gui;

import static edu.eltarix.gis.gui.GuiDriver.all;
import static edu.eltarix.gis.gui.GuiDriver.button;
import static edu.eltarix.gis.gui.GuiDriver.choose;
import static edu.eltarix.gis.gui.GuiDriver.click;
import static edu.eltarix.gis.gui.GuiDriver.edt;
import static edu.eltarix.gis.gui.GuiDriver.end;
import static edu.eltarix.gis.gui.GuiDriver.titled;
import static edu.eltarix.gis.gui.GuiDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.thoughtworks.xstream.XStream;

import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;
import edu.eltarix.gis.segmentation.events.SegmentationEvent;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the main window, from its menus, with the window as GUITest shows it. */
public class MainFrameTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainFrame frame;

	@Before
	public void show() throws Exception {
		// The frame is built, sized and shown inside edt, like every later Swing call in these
		// tests.
		edt(() -> {
			frame = new MainFrame("test");
			// The 1000 px width is the width that the opened image is scaled to, and the
			// assertions check against it.
			frame.setSize(1000, 800);
			frame.setVisible(true);
		});
	}

	@After
	public void close() throws Exception {
		GuiDriver.closeAll();
	}

	/** File > open data/sample.tif, bands 4 and 3, confirm, band 2, confirm; gives the first confirm's stderr. */
	private String open() throws Exception {
		// The click comes first because it opens the chooser that choose answers; the Future ends
		// only after both band confirms.
		Future<Void> opening = click(frame, "File", "open");
		choose(new File("data/sample.tif"));
		Window bands = waitFor(w -> w instanceof BandSelectionDialog);
		List<BandSelector> channels = all(bands, BandSelector.class);
		// Only the first confirm's error output is captured; the finally block restores System.err
		// even if that confirm throws.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(printed, true));
		try {
			edt(() -> {
				button(channels.get(0), "4").setSelected(true);
				button(channels.get(1), "3").setSelected(true);
				// Only two of the three selectors have a band here, so the dialog must reject this
				// confirm and stay open.
				button(bands, "confirm").doClick();
			});
		} finally {
			System.setErr(err);
		}
		assertTrue(bands.isShowing());
		edt(() -> {
			button(channels.get(2), "2").setSelected(true);
			button(bands, "confirm").doClick();
		});
		end(opening);
		return printed.toString();
	}

	/**
	 * Takes the frame's first JLabel and casts its icon image to BufferedImage, which fails if the
	 * label holds another kind of icon.
	 */
	private static BufferedImage icon(Window window) {
		return (BufferedImage) ((ImageIcon) all(window, JLabel.class).get(0).getIcon()).getImage();
	}

	@Test
	public void openShowsThreeBandsScaledToTheFrameWidth() throws Exception {
		assertTrue(open().contains("Not all channels selected!"));
		// sample.tif: 240 x 160, four bands
		BufferedImage shown = icon(frame);
		// The 240 x 160 sample is scaled to the frame width: 1000 * 160 / 240 = 666.67, hence 666
		// with a tolerance of 1.
		assertEquals(1000, shown.getWidth());
		assertEquals(666, shown.getHeight(), 1);
		assertEquals(3, shown.getRaster().getNumBands());
		assertTrue(frame.getJMenuBar().getMenu(2).isVisible());
	}

	/** A second File > open shows the image chosen then: band 1 alone, so one band to pick. */
	@Test
	public void secondOpenShowsTheNewlyChosenImage() throws Exception {
		open();
		Future<Void> opening = click(frame, "File", "open");
		choose(new File("data/HJ1A-CCD1-448-76-20100502-L20000299522-1_clipped.TIF"));
		Window bands = waitFor(w -> w instanceof BandSelectionDialog);
		List<BandSelector> channels = all(bands, BandSelector.class);
		// The newly chosen file has one band, so its first selector offers a single button.
		assertEquals(1, all(channels.get(0), AbstractButton.class).size());
		edt(() -> {
			channels.forEach(channel -> button(channel, "1").setSelected(true));
			button(bands, "confirm").doClick();
		});
		end(opening);
	}

	/** Canny off and confirmed without a count: count 0, so all four bands are the second value. */
	@Test
	public void edgeDialogWithoutACountLeavesAllBandsToTheSecondValue() throws Exception {
		open();
		Future<Void> detecting = click(frame, "Edge Detection", "perform");
		EdgeDetectionDialog dialog = waitFor(w -> w instanceof EdgeDetectionDialog);
		edt(() -> {
			// The first check box turns Canny off, so no count is typed.
			all(dialog, JCheckBox.class).get(0).doClick();
			button(dialog, "confirm").doClick();
		});
		end(detecting);
		assertArrayEquals(new double[] { 0, 4 }, dialog.getSelectedThresholds(), 0);
		assertEquals("4", all(dialog, JTextField.class).get(1).getText());
		waitFor(titled("Edge Detection Result"));
	}

	@Test
	public void edgeDetectionWithCannyAndWithBandCount() throws Exception {
		open();
		// The first pass keeps the dialog's defaults (Canny on); the second turns Canny off and
		// types a band count of 3.
		for (boolean canny : new boolean[] { true, false }) {
			Future<Void> detecting = click(frame, "Edge Detection", "perform");
			Window dialog = waitFor(w -> w instanceof EdgeDetectionDialog);
			edt(() -> {
				if (!canny) {
					all(dialog, JCheckBox.class).get(0).doClick();
					all(dialog, JTextField.class).get(0).setText("3");
				}
				button(dialog, "confirm").doClick();
			});
			end(detecting);
			JFrame result = waitFor(titled("Edge Detection Result"));
			BufferedImage edges = icon(result);
			assertEquals(1000, edges.getWidth());
			// row 200 crosses the dark rectangle's edges
			assertTrue(IntStream.of(edges.getRaster().getSamples(0, 200, 1000, 1, 0, (int[]) null)).distinct().count() > 1);
			// Disposed so that the second pass's result window is the only one left with this
			// title.
			edt(result::dispose);
		}
	}

	private JFrame segmented() throws Exception {
		open();
		// two halves of the sample image, the left one labelled 2
		ConcurrentHashMap<IDPair, Segment> halves = new ConcurrentHashMap<IDPair, Segment>();
		for (int x : new int[] { 0, 120 }) {
			Segment segment = new Segment(new IDPair(x, 0), new Rectangle(x, 0, 120, 160), 4);
			// Worked values for the left half (x = 0): mean {1, 2, 3, 4.5} and variance {1, 2, 3,
			// 0}; the right half gets {121, 122, 123, 124.5} and {1, 2, 3, 120}.
			segment.setSpectralMean(new double[] { x + 1, x + 2, x + 3, x + 4.5 });
			segment.setSpectralVariance(new double[] { 1, 2, 3, x });
			// Only the left half gets a class; -1 marks the right half as unlabelled.
			segment.setClassID(x == 0 ? 2 : -1);
			halves.put(segment.getKey(), segment);
		}
		// The event is handed straight to segmentationReady, so no segmentation runs; the result
		// window must still appear.
		frame.segmentationReady(new SegmentationEvent(this, halves));
		return waitFor(titled("Segmentation Result"));
	}

	private void run(JFrame window, String menu, String item, File file) throws Exception {
		Future<Void> action = click(window, menu, item);
		choose(file);
		end(action);
	}

	/** Saved after File > open segments was cancelled, which keeps the segments. */
	@Test
	public void savedSegmentFileHoldsTheCountThenEverySegment() throws Exception {
		segmented();
		Future<Void> opening = click(frame, "File", "open segments");
		// Waits for whichever window holds the open-segments chooser, then cancels it.
		JFileChooser chooser = all(waitFor(w -> !all(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		edt(chooser::cancelSelection);
		end(opening);
		File file = folder.newFile("halves.seg");
		run(frame, "File", "save segments", file);
		XStream xStream = new XStream();
		XStream.setupDefaultSecurity(xStream);
		// The default security blocks unknown types, so the segment classes and the geometry types
		// they contain are allowed by wildcard before reading.
		xStream.allowTypesByWildcard(new String[] { "edu.eltarix.gis.**", "java.awt.geom.**", "sun.awt.geom.**" });
		try (ObjectInputStream in = xStream.createObjectInputStream(new FileInputStream(file))) {
			// The count comes first, as an Integer equal to the two halves.
			assertEquals(2, in.readObject());
			assertTrue(in.readObject() instanceof Segment);
			assertTrue(in.readObject() instanceof Segment);
		}
	}

	/**
	 * Export writes .shp/.shx/.dbf, the csv, and the libsvm line of the labelled half; File > open
	 * segments reads them back, passing over a csv row of a segment the shapefile lacks, so a
	 * second export writes the same csv.
	 */
	@Test
	public void exportedSegmentsOpenAgainWithClassAndStatistics() throws Exception {
		File first = new File(folder.getRoot(), "first.shp");
		run(segmented(), "File", "export segments (shp)", first);
		for (String end : new String[] { ".shx", ".dbf" })
			assertTrue(end, new File(folder.getRoot(), "first" + end).length() > 100);
		List<String> rows = Files.readAllLines(new File(folder.getRoot(), "first.csv").toPath());
		// Three lines for the two halves; rows.get(1) is copied below.
		assertEquals(3, rows.size());
		// Only the labelled left half is written, with label 2 followed by mean and variance per
		// band in turn: 1:1.0 2:1.0 (band 1), up to 7:4.5 8:0.0 (band 4).
		assertEquals(List.of("2 1:1.0 2:1.0 3:2.0 4:2.0 5:3.0 6:3.0 7:4.5 8:0.0 "),
				Files.readAllLines(new File(folder.getRoot(), "first_train.libsvm").toPath()));
		// Appends a copy of a row whose id1 is changed to 7, which is a segment the shapefile does
		// not hold; reading it back must pass over that row.
		Files.writeString(new File(folder.getRoot(), "first.csv").toPath(),
				rows.get(1).replaceFirst("id1=\\d+", "id1=7") + "\n", StandardOpenOption.APPEND);
		// Starts over with a new frame and the image opened again, so the segments come only from
		// the files on disk.
		GuiDriver.closeAll();
		show();
		open();
		run(frame, "File", "open segments", first);
		run(waitFor(titled("Segmentation Result")), "File", "export segments (shp)",
				new File(folder.getRoot(), "second.shp"));
		List<String> again = Files.readAllLines(new File(folder.getRoot(), "second.csv").toPath());
		// Compared as sets, so the order of rows and the appended duplicate do not matter.
		assertEquals(new HashSet<String>(rows), new HashSet<String>(again));
	}
}
