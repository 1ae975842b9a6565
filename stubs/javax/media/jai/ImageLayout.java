/*
 * Stand-in for JAI's javax.media.jai.ImageLayout: the bounds, tiling, sample model and colour model
 * asked of an operation's result through JAI.KEY_IMAGE_LAYOUT. A tile size of 0 is left open.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

public class ImageLayout {

	int minX, minY, width, height, tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
	SampleModel sampleModel;
	ColorModel colorModel;

	public ImageLayout(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
			int tileWidth, int tileHeight, SampleModel sampleModel, ColorModel colorModel) {
		this.minX = minX;
		this.minY = minY;
		this.width = width;
		this.height = height;
		this.tileGridXOffset = tileGridXOffset;
		this.tileGridYOffset = tileGridYOffset;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.sampleModel = sampleModel;
		this.colorModel = colorModel;
	}

	/** The layout of the image. */
	public ImageLayout(RenderedImage image) {
		this(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight(), image.getTileGridXOffset(),
				image.getTileGridYOffset(), image.getTileWidth(), image.getTileHeight(), image.getSampleModel(),
				image.getColorModel());
	}

	public ImageLayout setTileWidth(int tileWidth) {
		this.tileWidth = tileWidth;
		return this;
	}

	public ImageLayout setTileHeight(int tileHeight) {
		this.tileHeight = tileHeight;
		return this;
	}
}
