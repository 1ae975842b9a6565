/*
 * Stand-in for JAI's javax.media.jai.RasterFactory: banded sample models and rasters of any data
 * type, the double and float ones included.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RasterFactory {

	public static SampleModel createBandedSampleModel(int dataType, int width, int height, int numBands) {
		return new BandedSampleModel(dataType, width, height, numBands);
	}

	public static WritableRaster createWritableRaster(SampleModel sampleModel, DataBuffer dataBuffer, Point location) {
		return Raster.createWritableRaster(sampleModel, dataBuffer, location);
	}
}
