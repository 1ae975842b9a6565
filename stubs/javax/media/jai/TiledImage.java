/*
 * Stand-in for JAI's javax.media.jai.TiledImage: a writable image whose tiles follow the given
 * sample model.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class TiledImage extends PlanarImage {

	public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
			SampleModel tileSampleModel, ColorModel colorModel) {
		ImageLayout layout = new ImageLayout(minX, minY, width, height, tileGridXOffset, tileGridYOffset,
				tileSampleModel.getWidth(), tileSampleModel.getHeight(), tileSampleModel, colorModel);
		init(Raster.createWritableRaster(tileSampleModel.createCompatibleSampleModel(width, height),
				new Point(minX, minY)), layout);
	}

	/** Copies the samples of the raster where it overlaps the image. */
	public void setData(Raster raster) {
		data.setRect(raster);
	}
}
