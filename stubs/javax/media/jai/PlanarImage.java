/*
 * Stand-in for JAI (Java Advanced Imaging), which no package registry serves: the members of
 * javax.media.jai.PlanarImage that this project calls. An image holds all of its pixels in one
 * raster, computed when it is created, and hands them out in tiles of the size its layout asks for.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class PlanarImage implements RenderedImage {

	/** All pixels, at the image's bounds. */
	WritableRaster data;
	/** The sample model of one tile. */
	SampleModel sampleModel;
	ColorModel colorModel;
	int tileGridXOffset, tileGridYOffset;
	Vector<RenderedImage> sources = new Vector<RenderedImage>();
	/** Property names are kept in lower case, since they are case-insensitive. */
	Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Takes the pixels and lays them out as the layout asks (tile size, tile grid, sample model,
	 * colour model); what the layout leaves open makes one tile over the whole image.
	 */
	void init(WritableRaster pixels, ImageLayout layout) {
		data = pixels;
		int tileWidth = pixels.getWidth(), tileHeight = pixels.getHeight();
		SampleModel model = pixels.getSampleModel();
		ColorModel cm = null;
		if (layout != null) {
			if (layout.sampleModel != null && layout.sampleModel.getNumBands() == model.getNumBands()
					&& layout.sampleModel.getDataType() == model.getDataType()) {
				model = layout.sampleModel;
				tileWidth = model.getWidth();
				tileHeight = model.getHeight();
			}
			if (layout.tileWidth > 0) tileWidth = layout.tileWidth;
			if (layout.tileHeight > 0) tileHeight = layout.tileHeight;
			tileGridXOffset = layout.tileGridXOffset;
			tileGridYOffset = layout.tileGridYOffset;
			cm = layout.colorModel;
		}
		sampleModel = model.createCompatibleSampleModel(tileWidth, tileHeight);
		colorModel = cm != null && cm.isCompatibleSampleModel(sampleModel) ? cm : createColorModel(sampleModel);
	}

	/**
	 * A component colour model for one to four bands (grey, grey and alpha, RGB, RGB and alpha),
	 * else null.
	 */
	public static ColorModel createColorModel(SampleModel sm) {
		int bands = sm.getNumBands();
		if (!(sm instanceof ComponentSampleModel) || bands > 4) return null;
		ColorSpace space = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		boolean alpha = bands == 2 || bands == 4;
		return new ComponentColorModel(space, alpha, false,
				alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, sm.getDataType());
	}

	public int getMinX() { return data.getMinX(); }
	public int getMinY() { return data.getMinY(); }
	public int getWidth() { return data.getWidth(); }
	public int getHeight() { return data.getHeight(); }
	public int getMaxX() { return getMinX() + getWidth(); }
	public int getMaxY() { return getMinY() + getHeight(); }
	public Rectangle getBounds() { return data.getBounds(); }
	public int getNumBands() { return data.getNumBands(); }
	public SampleModel getSampleModel() { return sampleModel; }
	public ColorModel getColorModel() { return colorModel; }
	public Vector<RenderedImage> getSources() { return sources; }

	public int getTileWidth() { return sampleModel.getWidth(); }
	public int getTileHeight() { return sampleModel.getHeight(); }
	public int getTileGridXOffset() { return tileGridXOffset; }
	public int getTileGridYOffset() { return tileGridYOffset; }
	public int getMinTileX() { return Math.floorDiv(getMinX() - tileGridXOffset, getTileWidth()); }
	public int getMinTileY() { return Math.floorDiv(getMinY() - tileGridYOffset, getTileHeight()); }
	public int getMaxTileX() { return Math.floorDiv(getMaxX() - 1 - tileGridXOffset, getTileWidth()); }
	public int getMaxTileY() { return Math.floorDiv(getMaxY() - 1 - tileGridYOffset, getTileHeight()); }
	public int getNumXTiles() { return getMaxTileX() - getMinTileX() + 1; }
	public int getNumYTiles() { return getMaxTileY() - getMinTileY() + 1; }

	/** Indices of the tiles that meet the region, or of all tiles when the region is null. */
	public Point[] getTileIndices(Rectangle region) {
		Rectangle r = region == null ? getBounds() : region.intersection(getBounds());
		Vector<Point> tiles = new Vector<Point>();
		for (int ty = getMinTileY(); ty <= getMaxTileY(); ty++)
			for (int tx = getMinTileX(); tx <= getMaxTileX(); tx++)
				if (r.intersects(tileRect(tx, ty))) tiles.add(new Point(tx, ty));
		return tiles.toArray(new Point[tiles.size()]);
	}

	private Rectangle tileRect(int tx, int ty) {
		return new Rectangle(tx * getTileWidth() + tileGridXOffset, ty * getTileHeight() + tileGridYOffset,
				getTileWidth(), getTileHeight());
	}

	/** A whole tile; where it reaches past the image its samples are 0. */
	public Raster getTile(int tx, int ty) {
		Rectangle r = tileRect(tx, ty);
		WritableRaster tile = Raster.createWritableRaster(sampleModel, r.getLocation());
		tile.setRect(data);
		return tile;
	}

	/** A copy of all pixels. */
	public Raster getData() {
		return getData(getBounds());
	}

	/** A copy of the pixels in the region. */
	public Raster getData(Rectangle region) {
		Rectangle r = region.intersection(getBounds());
		WritableRaster copy = data.createCompatibleWritableRaster(r.x, r.y, r.width, r.height);
		copy.setRect(data);
		return copy;
	}

	public WritableRaster copyData(WritableRaster raster) {
		if (raster == null) return (WritableRaster) getData();
		raster.setRect(data);
		return raster;
	}

	public BufferedImage getAsBufferedImage() {
		WritableRaster copy = data.createCompatibleWritableRaster(getWidth(), getHeight());
		copy.setRect(-getMinX(), -getMinY(), data);
		return new BufferedImage(colorModel, copy, false, null);
	}

	/** The named property of this image, else of its sources, else Image.UndefinedProperty. */
	public Object getProperty(String name) {
		Object value = properties.get(name.toLowerCase());
		for (int i = 0; value == null && i < sources.size(); i++) {
			value = sources.get(i).getProperty(name);
			if (value == Image.UndefinedProperty) value = null;
		}
		return value == null ? Image.UndefinedProperty : value;
	}

	public String[] getPropertyNames() {
		return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
	}
}
