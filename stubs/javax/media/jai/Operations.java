/*
 * Stand-in for JAI's operation registry: the operations this project creates by name through
 * JAI.create and JAI.createNS, each computed over the whole image when it is created. Area
 * operations extend the source by copying its edge pixels. Results of an integral data type are
 * rounded and clamped to its range.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import com.sun.media.jai.codec.JPEGEncodeParam;

final class Operations {

	private interface SampleFunction {
		double apply(double value, int band);
	}

	private interface AreaFunction {
		double apply(Raster source, int x, int y, int band);
	}

	private Operations() {
	}

	static RenderedOp create(String name, ParameterBlock pb, RenderingHints hints) {
		// Only the image layout hint is read here; the tile cache, tile scheduler and border
		// extender hints are ignored. Area operations therefore always extend the edges, whereas
		// JAI shrinks an area operation's result by the kernel's padding when no border extender
		// is hinted.
		ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT);
		// The first source must be a PlanarImage here, and this cast throws ClassCastException for
		// a BufferedImage; JAI also accepts any RenderedImage and wraps it.
		PlanarImage s = pb.getNumSources() > 0 ? (PlanarImage) pb.getSource(0) : null;
		int type = s == null ? 0 : s.getSampleModel().getDataType();
		if (layout != null && layout.sampleModel != null) type = layout.sampleModel.getDataType();
		Map<String, Object> properties = new HashMap<String, Object>();
		WritableRaster out;
		switch (name.toLowerCase()) {
		case "tiff":
			// Only the stream is used. The TIFFDecodeParam and page index that JAI's tiff
			// operation takes are ignored, and the first image is read by whichever ImageIO reader
			// accepts the stream, whether it holds a TIFF or not.
			out = readTiff((InputStream) pb.getObjectParameter(0));
			break;
		case "lookup":
			byte[] table = ((LookupTableJAI) pb.getObjectParameter(0)).table;
			out = map(s, DataBuffer.TYPE_BYTE, (v, b) -> table[(int) v] & 0xff);
			break;
		case "filestore":
			write(s, (String) pb.getObjectParameter(1), new File((String) pb.getObjectParameter(0)));
			out = s.data;
			break;
		case "encode":
			encode(s, (OutputStream) pb.getObjectParameter(0), (String) pb.getObjectParameter(1),
					pb.getNumParameters() > 2 ? pb.getObjectParameter(2) : null);
			out = s.data;
			break;
		case "extrema":
			// JAI's region of interest and sampling periods (parameters 0 to 2) are ignored here,
			// so every pixel is counted.
			properties.put("extrema", extrema(s.data));
			out = s.data;
			break;
		case "histogram":
			// Parameters 0 to 2 are JAI's region of interest and sampling periods. They are
			// ignored here, so every pixel of every band is binned.
			properties.put("histogram", histogram(s.data, (int[]) pb.getObjectParameter(3),
					(double[]) pb.getObjectParameter(4), (double[]) pb.getObjectParameter(5)));
			out = s.data;
			break;
		case "threshold":
			double[] low = (double[]) pb.getObjectParameter(0), high = (double[]) pb.getObjectParameter(1),
					constants = (double[]) pb.getObjectParameter(2);
			out = map(s, type, (v, b) -> v >= at(low, b) && v <= at(high, b) ? at(constants, b) : v);
			break;
		case "rescale":
			double[] factors = (double[]) pb.getObjectParameter(0), offsets = (double[]) pb.getObjectParameter(1);
			out = map(s, type, (v, b) -> v * at(factors, b) + at(offsets, b));
			break;
		case "addconst":
			double[] addends = (double[]) pb.getObjectParameter(0);
			out = map(s, type, (v, b) -> v + at(addends, b));
			break;
		case "format":
			if (pb.getNumParameters() > 0) type = pb.getIntParameter(0);
			out = map(s, type, (v, b) -> v);
			break;
		case "matchcdf":
			out = matchCDF(s, type, (float[][]) pb.getObjectParameter(0));
			break;
		case "scale":
			// The interpolation parameter is ignored here; the nearest source pixel is always
			// taken.
			out = scale(s.data, pb.getFloatParameter(0), pb.getFloatParameter(1), pb.getFloatParameter(2),
					pb.getFloatParameter(3));
			break;
		case "convolve":
			KernelJAI kernel = (KernelJAI) pb.getObjectParameter(0);
			out = area(s, type, (r, x, y, b) -> convolve(r, x, y, b, kernel));
			break;
		case "gradientmagnitude":
			KernelJAI kx = (KernelJAI) pb.getObjectParameter(0), ky = (KernelJAI) pb.getObjectParameter(1);
			out = area(s, type, (r, x, y, b) -> Math.hypot(convolve(r, x, y, b, kx), convolve(r, x, y, b, ky)));
			break;
		case "medianfilter":
			// JAI's mask shape (parameter 0) is ignored here. Every mask is a full size by size
			// square, so a plus or X shaped mask gives a square median.
			int size = pb.getIntParameter(1);
			out = area(s, type, (r, x, y, b) -> median(r, x, y, b, size));
			break;
		case "bandselect":
			out = bandSelect(s, type, (int[]) pb.getObjectParameter(0));
			break;
		case "bandmerge":
			out = bandMerge(pb, type);
			break;
		case "bandcombine":
			out = bandCombine(s, type, (double[][]) pb.getObjectParameter(0));
			break;
		case "add":
		case "or":
			PlanarImage t = (PlanarImage) pb.getSource(1);
			if (layout == null || layout.sampleModel == null)
				type = Math.max(type, t.getSampleModel().getDataType());
			out = dyadic(s, t, type, name.equalsIgnoreCase("or"));
			break;
		default:
			throw new IllegalArgumentException("Operation \"" + name + "\" is not supported by the JAI stand-in");
		}
		if (layout == null && s != null && s.getBounds().equals(out.getBounds())) layout = new ImageLayout(s);
		RenderedOp op = new RenderedOp(name, out, layout);
		for (Object source : pb.getSources()) op.sources.add((RenderedImage) source);
		op.properties.putAll(properties);
		return op;
	}

	/** The band's entry of a per band parameter; a shorter array repeats its last entry. */
	private static double at(double[] values, int band) {
		return values[Math.min(band, values.length - 1)];
	}

	private static WritableRaster raster(Rectangle bounds, int type, int bands) {
		return Raster.createWritableRaster(new BandedSampleModel(type, bounds.width, bounds.height, bands),
				bounds.getLocation());
	}

	/** Stores the value, rounded and clamped to the range of an integral data type. */
	private static void put(WritableRaster r, int x, int y, int b, double v) {
		switch (r.getSampleModel().getDataType()) {
		case DataBuffer.TYPE_BYTE:
			v = Math.min(255, Math.max(0, Math.round(v)));
			break;
		case DataBuffer.TYPE_USHORT:
			v = Math.min(65535, Math.max(0, Math.round(v)));
			break;
		case DataBuffer.TYPE_SHORT:
			v = Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE, Math.round(v)));
			break;
		case DataBuffer.TYPE_INT:
			v = Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, Math.round(v)));
			break;
		}
		r.setSample(x, y, b, v);
	}

	private static WritableRaster map(PlanarImage s, int type, SampleFunction f) {
		return area(s, type, (r, x, y, b) -> f.apply(r.getSampleDouble(x, y, b), b));
	}

	private static WritableRaster area(PlanarImage s, int type, AreaFunction f) {
		Raster in = s.data;
		WritableRaster out = raster(in.getBounds(), type, in.getNumBands());
		for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++)
			for (int x = in.getMinX(); x < in.getMinX() + in.getWidth(); x++)
				for (int b = 0; b < in.getNumBands(); b++)
					put(out, x, y, b, f.apply(in, x, y, b));
		return out;
	}

	/** The sample at (x, y), or at the nearest edge pixel when (x, y) lies outside. */
	private static double edgeSample(Raster r, int x, int y, int b) {
		x = Math.min(r.getMinX() + r.getWidth() - 1, Math.max(r.getMinX(), x));
		y = Math.min(r.getMinY() + r.getHeight() - 1, Math.max(r.getMinY(), y));
		return r.getSampleDouble(x, y, b);
	}

	private static double convolve(Raster r, int x, int y, int b, KernelJAI k) {
		double sum = 0;
		for (int j = 0; j < k.height; j++)
			for (int i = 0; i < k.width; i++)
				sum += k.data[j * k.width + i] * edgeSample(r, x - k.xOrigin + i, y - k.yOrigin + j, b);
		return sum;
	}

	private static double median(Raster r, int x, int y, int b, int size) {
		double[] values = new double[size * size];
		for (int j = 0; j < size; j++)
			for (int i = 0; i < size; i++)
				values[j * size + i] = edgeSample(r, x - size / 2 + i, y - size / 2 + j, b);
		Arrays.sort(values);
		return values[values.length / 2];
	}

	/** Row 0 the minima, row 1 the maxima of each band. */
	private static double[][] extrema(Raster in) {
		double[][] extrema = new double[2][in.getNumBands()];
		for (int b = 0; b < in.getNumBands(); b++) {
			double[] samples = in.getSamples(in.getMinX(), in.getMinY(), in.getWidth(), in.getHeight(), b,
					(double[]) null);
			extrema[0][b] = Double.POSITIVE_INFINITY;
			extrema[1][b] = Double.NEGATIVE_INFINITY;
			for (double v : samples) {
				extrema[0][b] = Math.min(extrema[0][b], v);
				extrema[1][b] = Math.max(extrema[1][b], v);
			}
		}
		return extrema;
	}

	private static Histogram histogram(Raster in, int[] numBins, double[] low, double[] high) {
		int bands = in.getNumBands();
		int[] counts = new int[bands];
		double[] lows = new double[bands], highs = new double[bands];
		for (int b = 0; b < bands; b++) {
			counts[b] = numBins[Math.min(b, numBins.length - 1)];
			lows[b] = at(low, b);
			highs[b] = at(high, b);
		}
		Histogram histogram = new Histogram(counts, lows, highs);
		for (int b = 0; b < bands; b++) {
			double[] samples = in.getSamples(in.getMinX(), in.getMinY(), in.getWidth(), in.getHeight(), b,
					(double[]) null);
			for (double v : samples) {
				int bin = histogram.binOf(b, v);
				if (bin >= 0) histogram.bins[b][bin]++;
			}
		}
		return histogram;
	}

	/**
	 * Maps each bin of the source's histogram property to the first bin whose share in the given
	 * cumulative distribution reaches the share of pixels up to that source bin; a value takes the
	 * lower bound of its new bin. Values outside the histogram take its first or last bin.
	 */
	private static WritableRaster matchCDF(PlanarImage s, int type, float[][] cdf) {
		Histogram h = (Histogram) s.getProperty("histogram");
		int[][] target = new int[h.bins.length][];
		for (int b = 0; b < target.length; b++) {
			int[] bins = h.bins[b];
			long total = 0, running = 0;
			for (int count : bins) total += count;
			target[b] = new int[bins.length];
			for (int i = 0, j = 0; i < bins.length; i++) {
				running += bins[i];
				while (j < cdf[b].length - 1 && cdf[b][j] < (double) running / total) j++;
				target[b][i] = j;
			}
		}
		return map(s, type, (v, b) -> {
			int bins = h.numBins[b];
			int bin = (int) Math.floor((v - h.low[b]) * bins / (h.high[b] - h.low[b]));
			return h.low[b] + target[b][Math.min(bins - 1, Math.max(0, bin))] * (h.high[b] - h.low[b]) / bins;
		});
	}

	/** Nearest neighbour scaling: x maps to x * xScale + xTrans. */
	private static WritableRaster scale(Raster in, float xScale, float yScale, float xTrans, float yTrans) {
		int x0 = (int) Math.ceil(in.getMinX() * xScale + xTrans - 0.5);
		int y0 = (int) Math.ceil(in.getMinY() * yScale + yTrans - 0.5);
		int x1 = (int) Math.ceil((in.getMinX() + in.getWidth()) * xScale + xTrans - 0.5);
		int y1 = (int) Math.ceil((in.getMinY() + in.getHeight()) * yScale + yTrans - 0.5);
		WritableRaster out = Raster.createWritableRaster(in.getSampleModel().createCompatibleSampleModel(x1 - x0,
				y1 - y0), new Point(x0, y0));
		double[] pixel = new double[in.getNumBands()];
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int sx = (int) Math.floor((x + 0.5 - xTrans) / xScale), sy = (int) Math.floor((y + 0.5 - yTrans) / yScale);
				sx = Math.min(in.getMinX() + in.getWidth() - 1, Math.max(in.getMinX(), sx));
				sy = Math.min(in.getMinY() + in.getHeight() - 1, Math.max(in.getMinY(), sy));
				out.setPixel(x, y, in.getPixel(sx, sy, pixel));
			}
		return out;
	}

	private static WritableRaster bandSelect(PlanarImage s, int type, int[] bands) {
		Raster in = s.data;
		WritableRaster out = raster(in.getBounds(), type, bands.length);
		for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++)
			for (int x = in.getMinX(); x < in.getMinX() + in.getWidth(); x++)
				for (int b = 0; b < bands.length; b++)
					put(out, x, y, b, in.getSampleDouble(x, y, bands[b]));
		return out;
	}

	/** The bands of all sources, in order. */
	private static WritableRaster bandMerge(ParameterBlock pb, int type) {
		int bands = 0;
		for (int i = 0; i < pb.getNumSources(); i++) bands += ((PlanarImage) pb.getSource(i)).getNumBands();
		Raster first = ((PlanarImage) pb.getSource(0)).data;
		WritableRaster out = raster(first.getBounds(), type, bands);
		for (int i = 0, band = 0; i < pb.getNumSources(); i++) {
			Raster in = ((PlanarImage) pb.getSource(i)).data;
			for (int b = 0; b < in.getNumBands(); b++, band++)
				for (int y = out.getMinY(); y < out.getMinY() + out.getHeight(); y++)
					for (int x = out.getMinX(); x < out.getMinX() + out.getWidth(); x++)
						put(out, x, y, band, in.getSampleDouble(x, y, b));
		}
		return out;
	}

	/** Each output band is a row of the matrix applied to the source bands, its last entry a constant. */
	private static WritableRaster bandCombine(PlanarImage s, int type, double[][] matrix) {
		Raster in = s.data;
		int bands = in.getNumBands();
		WritableRaster out = raster(in.getBounds(), type, matrix.length);
		double[] pixel = new double[bands];
		for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++)
			for (int x = in.getMinX(); x < in.getMinX() + in.getWidth(); x++) {
				in.getPixel(x, y, pixel);
				for (int row = 0; row < matrix.length; row++) {
					double v = matrix[row][bands];
					for (int b = 0; b < bands; b++) v += matrix[row][b] * pixel[b];
					put(out, x, y, row, v);
				}
			}
		return out;
	}

	/** The sum or the bitwise or of two images, over their common area and bands. */
	private static WritableRaster dyadic(PlanarImage s, PlanarImage t, int type, boolean or) {
		Raster a = s.data, c = t.data;
		Rectangle common = a.getBounds().intersection(c.getBounds());
		WritableRaster out = raster(common, type, Math.min(a.getNumBands(), c.getNumBands()));
		for (int y = common.y; y < common.y + common.height; y++)
			for (int x = common.x; x < common.x + common.width; x++)
				for (int b = 0; b < out.getNumBands(); b++)
					put(out, x, y, b, or ? a.getSample(x, y, b) | c.getSample(x, y, b)
							: a.getSampleDouble(x, y, b) + c.getSampleDouble(x, y, b));
		return out;
	}

	/** The first image of the stream, with its own data type and all of its bands. */
	private static WritableRaster readTiff(InputStream stream) {
		try {
			ImageInputStream in = ImageIO.createImageInputStream(stream);
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) throw new IOException("Not a TIFF file");
			ImageReader reader = readers.next();
			reader.setInput(in);
			WritableRaster raster = reader.read(0).getRaster();
			reader.dispose();
			return raster;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void write(PlanarImage image, String format, File file) {
		try {
			if (!ImageIO.write(image.getAsBufferedImage(), format, file))
				throw new IOException("No " + format + " writer for this image");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void encode(PlanarImage image, OutputStream stream, String format, Object param) {
		try {
			ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
			ImageWriteParam writeParam = writer.getDefaultWriteParam();
			if (param instanceof JPEGEncodeParam) {
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionQuality(((JPEGEncodeParam) param).getQuality());
			}
			ImageOutputStream out = ImageIO.createImageOutputStream(stream);
			writer.setOutput(out);
			writer.write(null, new IIOImage(image.getAsBufferedImage(), null, null), writeParam);
			out.flush();
			writer.dispose();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
