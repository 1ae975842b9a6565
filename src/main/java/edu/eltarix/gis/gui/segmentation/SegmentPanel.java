package edu.eltarix.gis.gui.segmentation;

import edu.eltarix.gis.classification.ClassContainer;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;

/**
 * Panel drawing the segments over the background image. Segments with a class are filled in the
 * class color; a click gives the segment under the pointer the class chosen with setClassID.
 */
public class SegmentPanel extends JPanel {

	private static final long serialVersionUID = -3125047939613872270L;

	private ConcurrentHashMap<IDPair, Segment> segments;
	// scaling from image pixels (the segments' coordinates) to panel pixels
	private float scaleFactor;
	private BufferedImage image;
	private Vector<ClassContainer> classDefinitions;
	// the first of the frame's border colors
	private Color segmentBorderColor = Color.magenta;
	private int classID = -1;
	// clicks label nothing until a class has been chosen in the frame's class menu
	private boolean classChosen = false;

	/**
	 * @param width width of the unscaled image
	 * @param height height of the unscaled image
	 * @param image the background image, already scaled by scaleFactor
	 * @param frame the frame showing this panel; painting and labelling do not need it
	 */
	public SegmentPanel(ConcurrentHashMap<IDPair, Segment> segments,
			float scaleFactor, int width, int height, BufferedImage image,
			Vector<ClassContainer> classDefinitions, SegmentationFrame frame) {
		this.segments = segments;
		this.classDefinitions = classDefinitions;
		updateScale(scaleFactor, Math.round(width * scaleFactor),
				Math.round(height * scaleFactor), image);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				labelSegmentAt(e.getX(), e.getY());
			}
		});
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * @param width width of the scaled image
	 * @param height height of the scaled image
	 * @param image the background image, scaled by scaleFactor
	 */
	public void updateScale(float scaleFactor, int width, int height,
			BufferedImage image) {
		this.scaleFactor = scaleFactor;
		this.image = image;
		setPreferredSize(new Dimension(width, height));
		revalidate();
		repaint();
	}

	public void setSegmentBorderColor(Color segmentBorderColor) {
		this.segmentBorderColor = segmentBorderColor;
	}

	public void setClassID(int classID) {
		this.classID = classID;
		this.classChosen = true;
	}

	public void updateClasses(Vector<ClassContainer> classDefinitions) {
		this.classDefinitions = classDefinitions;
		repaint();
	}

	private void labelSegmentAt(int x, int y) {
		if (!classChosen) {
			return;
		}
		// the center of the clicked panel pixel in image coordinates
		Point2D point = new Point2D.Float((x + 0.5f) / scaleFactor,
				(y + 0.5f) / scaleFactor);
		for (Segment segment : segments.values()) {
			if (segment.getArea().contains(point)) {
				segment.setClassID(classID);
				repaint();
				return;
			}
		}
	}

	/**
	 * The color of the class with the given id, or null for -1 (no class) and ids without a
	 * definition.
	 */
	private Color getClassColor(int id) {
		if (id != -1) {
			for (ClassContainer definition : classDefinitions) {
				if (definition.getId() == id) {
					return definition.getColor();
				}
			}
		}
		return null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.drawImage(image, 0, 0, this);
		AffineTransform scale = AffineTransform.getScaleInstance(scaleFactor,
				scaleFactor);
		for (Segment segment : segments.values()) {
			Shape outline = scale.createTransformedShape(segment.getArea());
			Color classColor = getClassColor(segment.getClassID());
			if (classColor != null) {
				g2.setColor(classColor);
				g2.fill(outline);
			}
			g2.setColor(segmentBorderColor);
			g2.draw(outline);
		}
	}

}
