package edu.eltarix.gis.gui.segmentation;

import static org.junit.Assert.assertEquals;

import edu.eltarix.gis.gui.ClassSelector;
import edu.eltarix.gis.images.TiffUtil;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;
import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.Test;

public class SegmentPanelTest {

	/**
	 * Class > pick class 3 > Select Class, then a click in the right segment labels it, as in the
	 * Segmentation Result window; a click before any class was chosen labels nothing.
	 */
	@Test
	public void clickLabelsSegmentWithChosenClass() throws Exception {
		File tiff = File.createTempFile("segpanel", ".tif");
		tiff.deleteOnExit();
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_3BYTE_BGR), "tiff", tiff);
		PlanarImage image = new TiffUtil().getImageFromTiff(tiff.getPath());

		ConcurrentHashMap<IDPair, Segment> segments = new ConcurrentHashMap<IDPair, Segment>();
		Segment left = new Segment(new IDPair(0, 0), new Rectangle(0, 0, 4, 4), 3);
		Segment right = new Segment(new IDPair(4, 0), new Rectangle(4, 0, 4, 4), 3);
		segments.put(left.getKey(), left);
		segments.put(right.getKey(), right);

		SegmentationFrame frame = new SegmentationFrame("test", segments, image, image, null);
		try {
			SegmentPanel panel = (SegmentPanel) find(frame.getContentPane(), SegmentPanel.class);
			// the frame is 400 wide and the image 8, so image column 6 is at panel x 300
			int x = (int) (6 * panel.getScaleFactor());
			click(panel, x);
			assertEquals(-1, right.getClassID());

			JMenu classMenu = frame.getJMenuBar().getMenu(2);
			ClassSelector selector = (ClassSelector) find(classMenu.getPopupMenu(), ClassSelector.class);
			for (Component c : selector.getComponents()) {
				if (c instanceof AbstractButton && ((AbstractButton) c).getText().startsWith("3:")) {
					((AbstractButton) c).setSelected(true);
				}
			}
			classMenu.getItem(1).doClick();
			click(panel, x);
			assertEquals(3, right.getClassID());
			assertEquals(-1, left.getClassID());
		} finally {
			frame.dispose();
		}
	}

	private static void click(Component panel, int x) {
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, 10, 1, false));
	}

	private static Component find(Container container, Class<?> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return c;
			}
			if (c instanceof Container) {
				Component found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
