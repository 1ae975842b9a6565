/*
 * Shows a PlanarImage in a Swing component, drawing only the tiles that meet the visible area.
 * setImage keeps a BufferedImage copy, and paintComponent cuts tiles from that copy, shifted by
 * panOffset through the translation atx. startScroll and scroll move panOffset with the pointer.
 * Any change of image, tile size or offset updates the tile counts or the transform, fires
 * property changes and repaints.
 */
package edu.eltarix.gis.gui.image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.media.jai.PlanarImage;
import javax.swing.JComponent;

/**
 * Draws a PlanarImage tile by tile, only the tiles in view, and pans it when dragged.
 */
public class RenderedImageCanvas extends JComponent implements ScrollController {

	private static final long serialVersionUID = -3920488817461305237L;

	protected PlanarImage displayImage;
	protected BufferedImage bufferedImage;

	/**
	 * Tile size only decides how paintComponent splits the drawing; both setters reject values
	 * below 1, which keeps the divisions in updateTileIndices and paintComponent away from zero.
	 */
	protected int tileWidth = 256, tileHeight = 256;
	protected int maxTileIndexX, maxTileIndexY;

	/** Position of the image origin in the canvas; (-100, 0) shows the image from x = 100. */
	protected Point panOffset = new Point(0, 0);
	/**
	 * Pointer position minus panOffset at the press, that is where the image origin sits relative
	 * to the pointer; scroll keeps that distance.
	 */
	protected Point scrollAnchor = new Point(0, 0);
	protected AffineTransform atx = new AffineTransform();

	/**
	 * Becomes true at the first paint after setImage, even when no tile is in view.
	 */
	protected boolean imageDrawn = false;

	public void setImage(PlanarImage image) {
		displayImage = image;
		// The whole image is converted once here, so painting only cuts subimages from it.
		bufferedImage = image.getAsBufferedImage();
		imageDrawn = false;
		updateTileIndices();
		// A new image is shown from its top left corner; this also fires the transform change.
		setPanOffset(new Point(0, 0));
		repaint();
	}

	public PlanarImage getDisplayImage() {
		return displayImage;
	}

	public boolean isImageDrawn() {
		return imageDrawn;
	}

	/** Width of the image as drawn; a double so that callers dividing it by pixels keep the fraction. */
	public double getImageWidth() {
		return displayImage == null ? 0 : displayImage.getWidth();
	}

	public double getImageHeight() {
		return displayImage == null ? 0 : displayImage.getHeight();
	}

	/** Number of tile columns. */
	public int getMaxTileIndexX() {
		return maxTileIndexX;
	}

	/** Number of tile rows. */
	public int getMaxTileIndexY() {
		return maxTileIndexY;
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	public void setTileWidth(int width) {
		if (width < 1)
			throw new IllegalArgumentException("tile width " + width);
		int old = tileWidth;
		tileWidth = width;
		firePropertyChange("tileWidth", old, width);
		updateTileIndices();
		repaint();
	}

	public void setTileHeight(int height) {
		if (height < 1)
			throw new IllegalArgumentException("tile height " + height);
		int old = tileHeight;
		tileHeight = height;
		firePropertyChange("tileHeight", old, height);
		updateTileIndices();
		repaint();
	}

	protected void updateTileIndices() {
		int oldX = maxTileIndexX, oldY = maxTileIndexY;
		if (displayImage == null) {
			maxTileIndexX = maxTileIndexY = 0;
		} else {
			// Ceiling division counts a partial last tile: width 1000 with tile width 256 gives
			// (1000 + 255) / 256 = 4 columns.
			maxTileIndexX = (displayImage.getWidth() + tileWidth - 1) / tileWidth;
			maxTileIndexY = (displayImage.getHeight() + tileHeight - 1) / tileHeight;
		}
		firePropertyChange("maxTileIndexX", oldX, maxTileIndexX);
		firePropertyChange("maxTileIndexY", oldY, maxTileIndexY);
	}

	/** Moves the image origin to (x, y) in the canvas. */
	public void pan(double x, double y) {
		setPanOffset(new Point((int) x, (int) y));
	}

	public void setPanOffset(Point offset) {
		Point oldPosition = new Point(-panOffset.x, -panOffset.y);
		AffineTransform oldTransform = atx;
		// The offset is stored as a copy, so a caller changing its Point later does not move the
		// image.
		panOffset = new Point(offset);
		atx = AffineTransform.getTranslateInstance(panOffset.x, panOffset.y);
		// The viewport position is the image pixel at the canvas' top left corner.
		firePropertyChange("viewportPosition", oldPosition, new Point(-panOffset.x, -panOffset.y));
		firePropertyChange("transform", oldTransform, atx);
		repaint();
	}

	public Point getPanOffSet() {
		return new Point(panOffset);
	}

	public void startScroll(int mx, int my) {
		// Pressing at (50, 50) with offset (0, 0) stores anchor (50, 50); dragging to (80, 60)
		// then gives offset (30, 10), so the image point under the pointer stays under it.
		scrollAnchor = new Point(mx - panOffset.x, my - panOffset.y);
	}

	public void scroll(int mx, int my) {
		setPanOffset(new Point(mx - scrollAnchor.x, my - scrollAnchor.y));
	}

	public void stopScroll() {
	}

	protected void paintComponent(Graphics gc) {
		// Working on a copy keeps the translation out of the caller's Graphics; the copy is
		// disposed at the end.
		Graphics2D g = (Graphics2D) gc.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (bufferedImage != null) {
			int minX = displayImage.getMinX(), minY = displayImage.getMinY();
			Rectangle imageBounds = new Rectangle(minX, minY, displayImage.getWidth(), displayImage.getHeight());
			// The part of the image in view, in image coordinates.
			Rectangle view = imageBounds.intersection(new Rectangle(-panOffset.x, -panOffset.y, getWidth(), getHeight()));
			// After this translation tiles are drawn at their image coordinates.
			g.transform(atx);
			if (!view.isEmpty()) {
				// Tile indices count from the image's min corner: with minX 0, view.x 300, view
				// width 400 and tile width 256, columns 1 to 699 / 256 = 2 are drawn.
				int firstX = (view.x - minX) / tileWidth, lastX = (view.x + view.width - 1 - minX) / tileWidth;
				int firstY = (view.y - minY) / tileHeight, lastY = (view.y + view.height - 1 - minY) / tileHeight;
				for (int ty = firstY; ty <= lastY; ty++) {
					for (int tx = firstX; tx <= lastX; tx++) {
						// Clipping to the image bounds makes edge tiles smaller, so getSubimage
						// stays inside the buffered image, whose origin is (0, 0) rather than
						// (minX, minY).
						Rectangle tile = imageBounds.intersection(new Rectangle(minX + tx * tileWidth,
								minY + ty * tileHeight, tileWidth, tileHeight));
						g.drawImage(bufferedImage.getSubimage(tile.x - minX, tile.y - minY, tile.width, tile.height),
								tile.x, tile.y, null);
					}
				}
			}
			imageDrawn = true;
		}
		g.dispose();
	}
}
