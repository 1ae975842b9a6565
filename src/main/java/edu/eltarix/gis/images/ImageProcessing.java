/*
 * Wraps Java Advanced Imaging operations for enhancing and filtering raster images. Most methods
 * fill a ParameterBlock and pass it to the shared myJAI instance through createNS, then return the
 * resulting operation node so that steps can be chained. The main path is getEnhancedImage. It
 * stretches images wider than 8 bits to 0..255, attaches a histogram, clips the histogram tails in
 * histogramThresholding, reshapes the values toward a uniform or Gaussian target CDF, and finally
 * stretches and casts the result to bytes. The "extrema" and "histogram" operations publish their
 * results as image properties, so any step that reads a property needs its input built by that
 * operation first.
 */
package edu.eltarix.gis.images;

import com.sun.media.jai.util.ImageUtil;

import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.BorderExtender;
import javax.media.jai.Histogram;
import javax.media.jai.ImageLayout;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;
import javax.media.jai.TiledImage;
import javax.media.jai.operator.MedianFilterDescriptor;

public class ImageProcessing {

    /**
     * Instance through which every createNS call in this class builds its operation node.
     */
    private JAI myJAI;

    public ImageProcessing() {
        myJAI = new JAI();
    }

    public JAI getMyJAI() {
        return myJAI;
    }

    //Post thresholding an image with histogram
    public PlanarImage histogramThresholding(PlanarImage img, double cutOffMargin) {
        // Clips each band's histogram tails: it finds the fullest bin, widens a window around it
        // until the window holds cutOffMargin of all pixels, then lifts values below the window to
        // its left edge and lowers values above it to its right edge.
        int bandCount = img.getSampleModel().getNumBands();
        // The cast needs img to come from the "histogram" operation, as addHistogram produces, so
        // that this property holds a Histogram.
        Histogram hist = (Histogram) img.getProperty("Histogram");
        ParameterBlock extremParams = new ParameterBlock();
        extremParams.addSource(img);   // The source image
        extremParams.add(null);   // The ROI
        extremParams.add(new Integer(1)); // The horizontal sampling rate
        extremParams.add(new Integer(1));   // The vertical sampling rate
        RenderedOp extremaImage = myJAI.createNS("extrema", extremParams, null);
        double[][] extrema = (double[][]) extremaImage.getProperty("extrema");
        // Only band 0's minimum is tested, and it must be at least 0.0001. Such an image is
        // treated as already in byte range and only gets a fresh 256-bin histogram over 0..255. A
        // minimum of exactly 0, which rescaleByMinMaxToNBit produces, fails this test and goes on
        // to clipping.
        if (extrema[0][0] >= 0.0001 && extrema[0][0] <= 255.0001) {
            img = addHistogram(img, 256, false);
            return img;
        }
        int[] histPeak = new int[bandCount];
        // Total pixel count; the window's coverage is measured as a fraction of it.
        int size = img.getWidth() * img.getHeight();
        int[] noOfLeftBins = new int[bandCount];
        int[] noOfRightBins = new int[bandCount];
        double[] binWidth = new double[bandCount];
        // Thresholds below turn bin indices back into sample values as min + index * binWidth,
        // which assumes hist's bins split the band's min..max into 256 equal steps.
        for (int i = 0; i < bandCount; i++) {
            // define bin size
            binWidth[i] = (extrema[1][i] - extrema[0][i]) / 256;
            // retrieve bins
            int[] bin = hist.getBins(i);
            // find highest peak
            histPeak[i] = findHighestScore(bin);
            // grow the selection around the peak until it covers cutOffMargin of the pixels
            int selectionSize = bin[histPeak[i]];
            // Each pass adds one bin to the window. The left neighbour is taken when one exists
            // and either the right edge is reached or the left neighbour is strictly fuller;
            // otherwise the right neighbour is taken, so ties go right. Example: 1000 pixels, peak
            // bin 50, left neighbour 10, right neighbour 30, margin 0.08. 50/1000 is below 0.08,
            // so the right bin is added, and 80/1000 ends the loop.
            while ((double) selectionSize / size < cutOffMargin) {
                //select the larger of the neighbouring bins
                if ((histPeak[i] - noOfLeftBins[i] > 0) && (histPeak[i] + noOfRightBins[i] == bin.length - 1
                        || bin[histPeak[i] - 1 - noOfLeftBins[i]] > bin[histPeak[i] + 1 + noOfRightBins[i]])) {
                    noOfLeftBins[i]++;
                    selectionSize += bin[histPeak[i] - noOfLeftBins[i]];
                } else if (histPeak[i] + noOfRightBins[i] < bin.length - 1) {
                    noOfRightBins[i]++;
                    selectionSize += bin[histPeak[i] + noOfRightBins[i]];
                } else {
                    // Both ends are reached while coverage is still short, for example with
                    // cutOffMargin above 1, so the window spans every bin.
                    break;
                }
            }
        }
        // set thresholds
        double[] low = new double[bandCount];
        double[] high = new double[bandCount];
        double[] lowMap = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            low[i] = extrema[0][i];
            // Left edge of the window. With min 0, binWidth 1, peak 100 and 20 left bins it is 80,
            // so every value from 0 to 80 becomes 80.
            high[i] = extrema[0][i] + binWidth[i] * (histPeak[i] - noOfLeftBins[i]);
            lowMap[i] = high[i];
        }
        ParameterBlock lowerThresholdParams = new ParameterBlock();
        lowerThresholdParams.addSource(img);
        lowerThresholdParams.add(low);
        lowerThresholdParams.add(high);
        lowerThresholdParams.add(lowMap);
        // The threshold operation replaces each sample inside [low, high], bounds included, with
        // the map value and leaves other samples as they are.
        img = myJAI.createNS("threshold", lowerThresholdParams, null);
        // set threshold
        low = new double[bandCount];
        high = new double[bandCount];
        double[] highMap = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            // Right edge is the start of the bin after the window. With peak 100 and 10 right bins
            // at width 1 it is 111, so values from 111 to max become 111.
            low[i] = extrema[0][i] + binWidth[i] * (1 + histPeak[i] + noOfRightBins[i]);
            high[i] = extrema[1][i];
            highMap[i] = low[i];
        }
        ParameterBlock upperThresholdParams = new ParameterBlock();
        upperThresholdParams.addSource(img);
        upperThresholdParams.add(low);
        upperThresholdParams.add(high);
        upperThresholdParams.add(highMap);
        img = myJAI.createNS("threshold", upperThresholdParams, null);

        //post thresholding histogram
        img = addHistogram(img, 256, true);
        return img;
    }

    /**
     * The "extrema" node passes the source pixels through unchanged. Its "extrema" property is a
     * double[2][bands] array with minima in row 0 and maxima in row 1, which is how callers read
     * it.
     */
    public PlanarImage addExtrema(PlanarImage image) {
        ParameterBlock extremParams = new ParameterBlock();
        extremParams.addSource(image);    		// The source image
        extremParams.add(null);                 	// The ROI
        extremParams.add(new Integer(1));       	// The horizontal sampling rate
        extremParams.add(new Integer(1));           // The vertical sampling rate

        return myJAI.createNS("extrema", extremParams, null);
    }

    /**
     * Linear stretch of each band from its own min..max onto 0..2^n-1, computed by rescale as
     * value * scale + offset. For n=8, min 10, max 110: scale is 2.55 and offset is
     * 255*10/(10-110) = -25.5, so 10 maps to 0 and 110 maps to 255.
     */
    public PlanarImage rescaleByMinMaxToNBit(PlanarImage img, int n) {
        //ensure that Extreme is available
        img = addExtrema(img);
        // find extreme value
        double[][] extrema = (double[][]) img.getProperty("extrema");
        // loop all the bands
        int bandCount = img.getSampleModel().getNumBands();
        double[] scale = new double[bandCount];
        double[] offset = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            double min = extrema[0][i];
            double max = extrema[1][i];
            // scale the image by Min Max
            scale[i] = (Math.pow(2, n) - 1) / (max - min);
            offset[i] = ((Math.pow(2, n) - 1) * min) / (min - max);
        }
        ParameterBlock pbRescale = new ParameterBlock();
        pbRescale.add(scale);
        pbRescale.add(offset);
        pbRescale.addSource(img);
        // Rescale keeps the source data type, so a 16-bit input still holds 16-bit samples, now in
        // 0..2^n-1; getEnhancedImage casts with formatDataType afterwards.
        img = myJAI.createNS("rescale", pbRescale, null);
        return img;
    }

    /**
     * Same factor on both axes with no translation. Nearest-neighbour picks existing samples, so
     * no new values appear; for example, 0.5 halves each side.
     */
    public PlanarImage getScaledImage(PlanarImage image, float scale) {
        ParameterBlock params = new ParameterBlock();
        params.addSource(image);
        params.add(scale);
        params.add(scale);
        params.add(0.0f);
        params.add(0.0f);
        params.add(new InterpolationNearest());
        return myJAI.createNS("scale", params, null);
    }

    public double[][] getBandWidth(PlanarImage image) {
        ParameterBlock extremParams = new ParameterBlock();
        extremParams.addSource(image);    // The source image.
        extremParams.add(null);           // The ROI.
        extremParams.add(new Integer(1)); // The horizontal sampling rate.
        extremParams.add(new Integer(1)); // The vertical sampling rate.

        // Perform the extrema operation on the source image.
        image = myJAI.createNS("extrema", extremParams, null);

        // find upper and lower value
        double[][] extrema = (double[][]) image.getProperty("extrema");
        // One row per band holding {max - min, min, max}, which is also printed.
        double[][] result = new double[image.getNumBands()][3];
        for (int i = 0; i < image.getNumBands(); i++) {
            double lowValue = extrema[0][i];
            double highValue = extrema[1][i];
            result[i][0] = highValue - lowValue;
            result[i][1] = lowValue;
            result[i][2] = highValue;
            System.out.println("band width in band " + i + " = " + result[i][0]);
        }
        return result;
    }

    /**
     * Changes only the sample data type and does not stretch values, so callers bring values into
     * the target range first.
     */
    public PlanarImage formatDataType(PlanarImage image, Integer destinationType) {
        ParameterBlock formatParams = new ParameterBlock();
        formatParams.addSource(image);
        formatParams.add(destinationType);   // The destination data type
        return myJAI.createNS("format", formatParams, null);
    }

    /**
     * Same cast, with hints such as the ImageLayout from addDataTypeCorrectionRendererFromOp to
     * set the output sample model.
     */
    public PlanarImage formatDataType(PlanarImage image, Integer destinationType, RenderingHints hints) {
        ParameterBlock formatParams = new ParameterBlock();
        formatParams.addSource(image);
        formatParams.add(destinationType);   // The destination data type
        return myJAI.createNS("format", formatParams, hints);
    }

    /**
     * Prints "max - min = width" per band. bandCount is read before addExtrema, which keeps the
     * band count.
     */
    public void printExtrema(PlanarImage image) {
        //ensure that Extreme is available
        int bandCount = image.getSampleModel().getNumBands();
        image = addExtrema(image);
        // find extreme value
        double[][] extrema = (double[][]) image.getProperty("extrema");
        System.out.println("Extreme values: ");
        for (int i = 0; i < bandCount; i++) {
            double min = extrema[0][i];
            double max = extrema[1][i];
            System.out.println("range : " + max + " - " + min + " = " + (max - min));
        }
    }

    /**
     * The histogram node passes pixels through unchanged. Its "Histogram" property has binCount
     * bins per band, over each band's min..max when useExtrema is true and over 0..255 otherwise.
     */
    public PlanarImage addHistogram(PlanarImage img, int binCount, boolean useExtrema) {
        int bandCount = img.getSampleModel().getNumBands();
        // find extrema
        ParameterBlock extremParams = new ParameterBlock();
        extremParams.addSource(img);
        extremParams.add(null);
        extremParams.add(new Integer(1));
        extremParams.add(new Integer(1));
        RenderedOp extremaImage = myJAI.createNS("extrema", extremParams, null);
        double[][] extrema = (double[][]) extremaImage.getProperty("extrema");
        int[] binCounts = new int[bandCount];
        double[] lowValue = new double[bandCount];
        double[] highValue = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            binCounts[i] = binCount;
            if (useExtrema) {
                lowValue[i] = extrema[0][i];
                highValue[i] = extrema[1][i];
            } else {
                // Fixed 8-bit range; with 256 bins each bin covers one sample value.
                lowValue[i] = 0f;
                highValue[i] = 255f;
            }
        }
        // build the histogram from extrema
        ParameterBlock params = new ParameterBlock();
        params.addSource(img);
        params.add(null);               // ROI
        params.add(new Integer(1));     // Sampling x
        params.add(new Integer(1));     // Sampling y
        params.add(binCounts);        // bin counts
        params.add(lowValue);            // minimum
        params.add(highValue);           // maximum
        return myJAI.createNS("histogram", params, null);
    }

    /**
     * Input wider than 8 bits, such as 16-bit or floating point, is stretched to 0..255, given a
     * histogram and tail-clipped. Narrower input only gets a histogram. Then matchcdf reshapes the
     * values, and a final stretch and byte cast yields an 8-bit image.
     */
    public PlanarImage getEnhancedImage(PlanarImage image, int binCount, double cutOffMargin, boolean useEqual) {
        //prethresholding
        if (DataBuffer.getDataTypeSize(image.getSampleModel().getDataType()) > 8) {
            image = rescaleByMinMaxToNBit(image, 8);
            image = addHistogram(image, binCount, false);
            image = histogramThresholding(image, cutOffMargin);
        } else {
            // matchcdf needs its source to carry a Histogram property, so 8-bit input still passes
            // through addHistogram.
            image = addHistogram(image, binCount, false);
        }
        //histogram equalization
        if (useEqual) {
            image = getEnhancedImageEqualized(image, binCount);
        } else {
            image = getEnhancedImageNormalized(image, binCount);
        }
        // The matched values need not span the whole 8-bit range, so they are stretched again
        // before the byte cast.
        image = rescaleByMinMaxToNBit(image, 8);
        // After the 8-bit rescale the values fit the byte range.
        image = formatDataType(image, DataBuffer.TYPE_BYTE);
        return image;
    }

    /**
     * Same pipeline as getEnhancedImage but without the final byte cast, so the result keeps the
     * data type of the last rescale, with values in 0..255.
     */
    public PlanarImage getEnhancedImage2(PlanarImage image, int binCount, double cutOffMargin, boolean useEqual) {
        //prethresholding
        if (DataBuffer.getDataTypeSize(image.getSampleModel().getDataType()) > 8) {
            image = rescaleByMinMaxToNBit(image, 8);
            image = addHistogram(image, binCount, false);
            image = histogramThresholding(image, cutOffMargin);
        } else {
            image = addHistogram(image, binCount, false);
        }
        //histogram equalization
        if (useEqual) {
            image = getEnhancedImageEqualized(image, binCount);
        } else {
            image = getEnhancedImageNormalized(image, binCount);
        }
        image = rescaleByMinMaxToNBit(image, 8);
        return image;
    }

    // Enhance Image by using Equalize
    public PlanarImage getEnhancedImageEqualized(PlanarImage image, int binCount) {
        // get a histogram equalized image
        int numBands = image.getSampleModel().getNumBands();
        // Target CDF of a uniform distribution: equal steps of 1/binCount ending at exactly 1.0.
        // For binCount 4 it is 0.25, 0.5, 0.75, 1.0. matchcdf needs one entry per histogram bin
        // and a last entry of 1.0.
        float[][] CDFeq = new float[numBands][];
        for (int b = 0; b < numBands; b++) {
            CDFeq[b] = new float[binCount];
            for (int i = 0; i < binCount; i++) {
                CDFeq[b][i] = (float) (i + 1) / (float) (binCount);
            }
        }
        ParameterBlock matchBlock = new ParameterBlock();
        matchBlock.addSource(image);
        matchBlock.add(CDFeq);
        image = myJAI.createNS("matchcdf", matchBlock, null);
        return image;
    }

    // Enhance Image by using Normalize
    public PlanarImage getEnhancedImageNormalized(PlanarImage image, int binCount) {
        // get a histogram normalized image
        int numBands = image.getSampleModel().getNumBands();
        // Bands past the third take the third entry. Mean 128 and standard deviation 64 are in bin
        // indices, which equal pixel values only with 256 bins over 0..255.
        double[] mean = {128f, 128f, 128f};
        // Variance 4096, that is, a standard deviation of 64 bins.
        double[] variance = {64f * 64f, 64f * 64f, 64f * 64f};
        float[][] CDFnorm = new float[numBands][];
        for (int b = 0; b < numBands; b++) {
            CDFnorm[b] = new float[binCount];
            // Compute normalization
            double mu = mean[Math.min(b, mean.length - 1)];
            // 2 * 4096 = 8192, the denominator of the Gaussian exponent.
            double twoSigmaSquared = 2.0F * variance[Math.min(b, variance.length - 1)];
            // evaluate normal function
            CDFnorm[b][0] = (float) Math.exp(-mu * mu / twoSigmaSquared);
            for (int i = 1; i < binCount; i++) {
                double deviation = (double) i - mu;
                // Running sum of unnormalised Gaussian densities, which gives a non-decreasing
                // discrete CDF; the term at bin 128 is exp(0) = 1.
                CDFnorm[b][i] = (CDFnorm[b][i - 1] + (float) Math.exp(-deviation * deviation
                        / twoSigmaSquared));
            }
        }
        // Dividing by the last running sum makes each CDF end at exactly 1.0, as matchcdf
        // requires.
        for (int b = 0; b < numBands; b++) {
            double CDFnormLast = CDFnorm[b][binCount - 1];
            for (int i = 0; i < binCount; i++) {
                CDFnorm[b][i] = (float) (CDFnorm[b][i] / CDFnormLast);
            }
        }

        ParameterBlock matchBlock = new ParameterBlock();
        matchBlock.addSource(image);
        matchBlock.add(CDFnorm);
        return myJAI.createNS("matchcdf", matchBlock, null);
    }

    // Apply a gaussian filter with full square and diameter
    public PlanarImage getGaussian(PlanarImage image, int filterSize, double stdDev) {
        // Offsets run from -filterSize/2 to filterSize/2, which is filterSize values for an odd
        // size; 5 gives -2..2 and 25 weights.
        float[] oneDKernel = new float[filterSize * filterSize];
        double s2 = Math.pow(stdDev, 2);
        int i = 0;

        for (int x = -filterSize / 2; x < filterSize / 2 + 1; x++) {
            for (int y = -filterSize / 2; y < filterSize / 2 + 1; y++) {
                // Each weight is the 2-D normal density at that offset; the weights are not
                // rescaled to sum to 1.
                double currentVal = (1 / (2 * Math.PI * s2))
                        * Math.pow(Math.E, -(x * x + y * y) / (2 * s2));
                oneDKernel[i++] = (float) currentVal;
            }
        }

        KernelJAI gaussianKernel = new KernelJAI(filterSize, filterSize, oneDKernel);
        return convolutionFilter(image, gaussianKernel);
    }

    /**
     * Samples inside [low, high] per band, bounds included, become map; others are unchanged.
     */
    public PlanarImage getThresholdImage(PlanarImage image, double[] low, double[] high, double[] map) {
        ParameterBlock thresholdParams = new ParameterBlock();
        thresholdParams.addSource(image);
        thresholdParams.add(low);
        thresholdParams.add(high);
        thresholdParams.add(map);
        return myJAI.createNS("threshold", thresholdParams, null);
    }

    /**
     * Binarises each band at fraction of its maximum, mapping values from 0 to the cut to 0 and
     * values from the cut to 255 to 1. With max 255 and fraction 0.99 the cut is 252.45, so 250
     * becomes 0 and 253 becomes 1.
     */
    public PlanarImage getThresholdImage(PlanarImage image, double fraction) {
        //ensure that Extreme is available
        image = addExtrema(image);
        int bandCount = image.getNumBands();
        // find extreme value
        double[][] extrema = (double[][]) image.getProperty("extrema");
        // retrieve values
        double[] low0 = new double[bandCount];       // The low values
        double[] low1 = new double[bandCount];       // The low values
        double[] high0 = new double[bandCount];       // The high values
        double[] high1 = new double[bandCount];       // The high values
        double[] map0 = new double[bandCount];       // The values to map to
        double[] map1 = new double[bandCount];       // The values to map to
        for (int i = 0; i < bandCount; i++) {
            // cut off border
            double cutOffBorder = extrema[1][i] * fraction;
            // lower range
            low0[i] = 0d;
            high0[i] = cutOffBorder;
            // upper range
            low1[i] = cutOffBorder;
            high1[i] = 255;
            //the values which we want to map on
            map0[i] = 0d;
            map1[i] = 1d;
        }
        // The zero pass must run first. If the 1s were written first, every 1 at or below the cut
        // would be caught by the zero pass and reset to 0.
        image = getThresholdImage(image, low0, high0, map0);
        image = getThresholdImage(image, low1, high1, map1);
        return image;
    }

    /**
     * Output bands come in the order given in bands.
     */
    public PlanarImage getSelectedBands(PlanarImage image, int[] bands) {
        ParameterBlock params = new ParameterBlock();
        params.addSource(image);
        params.add(bands);
        RenderedOp bandSelection = myJAI.createNS("bandSelect", params, null);
        return bandSelection;
    }

    public PlanarImage getSelectedBands(PlanarImage image, int[] bands, int dataType) {
        ParameterBlock params = new ParameterBlock();
        params.addSource(image);
        params.add(bands);
        RenderedOp bandSelection = myJAI.createNS("bandSelect", params, null);
        // The hint requests a banded layout of bands.length bands of dataType, sized like the
        // source, so the cast produces that layout.
        return formatDataType(bandSelection, dataType, addDataTypeCorrectionRendererFromOp(image, bands.length, dataType));
    }

    /**
     * Empty banded raster with the image's size, type and band count at origin 0,0. No pixels are
     * copied, so all samples start at 0.
     */
    public WritableRaster createWritableRasterFromRenderedop(PlanarImage image) {
        int numBands = image.getNumBands();
        SampleModel sampleModel = RasterFactory.createBandedSampleModel(
                image.getSampleModel().getDataType(),
                image.getWidth(), image.getHeight(), numBands);
        WritableRaster wRaster = RasterFactory.createWritableRaster(sampleModel, sampleModel.createDataBuffer(), new Point(0, 0));
        return wRaster;
    }

    public RenderedOp createRenderedOpFromWritableRaster(WritableRaster wRaster, SampleModel sampleModel, ColorModel colorModel) {
        int numBands = sampleModel.getNumBands();

        // The tiles take their size from sampleModel's width and height; setData copies the
        // raster's samples into the overlapping tiles.
        TiledImage image = new TiledImage(0, 0, wRaster.getWidth(), wRaster.getHeight(), 0, 0, sampleModel, colorModel);
        image.setData(wRaster);
        ParameterBlock renderBlock = new ParameterBlock();
        renderBlock.addSource(image);
        double[] constD = new double[numBands];
        for (int i = 0; i < numBands; i++) {
            constD[i] = 0.0;
        }
        renderBlock.add(constD);
        // Adding 0 to each band leaves the values as they are while returning the data as a
        // RenderedOp node.
        RenderedOp resImage = myJAI.createNS("addconst", renderBlock, null);
        return resImage;
    }

    //find edge in horizontal view
    public KernelJAI get3x3SobelVertical() {
        // Row-major weights subtract the top row from the bottom row, giving the top-to-bottom
        // gradient.
        float[] sobelHori = {-1.0f, -2.0f, -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 2.0f, 1.0f};
        return new KernelJAI(3, 3, sobelHori);

    }

    //find edge in vertical view
    public KernelJAI get3x3SobelHorizontal() {
        // Columns are subtracted left from right, giving the left-to-right gradient.
        float[] sobelVert = {-1.0f, 0.0f, 1.0f, -2.0f, 0.0f, 2.0f, -1.0f, 0.0f, 1.0f};

        return new KernelJAI(3, 3, sobelVert);
    }

    public KernelJAI get5x5SobelVertical() {
        // Two negative rows on top, a zero middle row and a mirrored positive pair below. The
        // second row is twice the first, so the outer rows count half as much as the inner ones.
        float[] verticalValues = {-0.25f, -1f, -2f, -1f, -0.25f, -0.5f, -2f,
            -4f, -2f, -0.5f, 0, 0, 0, 0, 0, 0.5f, 2f, 4f, 2f, 0.5f, 0.25f, 1f,
            2f, 1f, 0.25f};
        return new KernelJAI(5, 5, verticalValues);
    }

    public KernelJAI get5x5SobelHorizontal() {
        // Transpose of the 5x5 vertical kernel: negative columns on the left and positive columns
        // on the right.
        float[] horizontalValues = {-0.25f, -0.5f, 0f, 0.5f, 0.25f, -1f, -2f,
            0f, 2f, 1f, -2f, -4f, 0f, 4f, 2f, -1f, -2f, 0f, 2f, 1f, -0.25f,
            -0.5f, 0f, 0.5f, 0.25f};
        return new KernelJAI(5, 5, horizontalValues);
    }

    /**
     * Bitwise OR of the two sources sample by sample; the "or" operation works on integral data
     * types.
     */
    public PlanarImage logicalOr(PlanarImage image1, PlanarImage image2) {
        ParameterBlock orParam = new ParameterBlock();
        orParam.addSource(image1);
        orParam.addSource(image2);
        return myJAI.createNS("or", orParam, null);
    }

    /**
     * Adds whole images pixel by pixel, left to right, as ((a + b) + c) + ...; a single image is
     * returned as it is.
     */
    public PlanarImage bandSum(PlanarImage[] images) {
        if (images.length == 1){
            return images[0];
        }
        ParameterBlock addParam = new ParameterBlock();
        addParam.addSource(images[0]);
        addParam.addSource(images[1]);
        RenderedOp imageSum = myJAI.createNS("add", addParam, null);
        // the first two images are already summed
        for (int i = 2; i < images.length; i++) {
            addParam = new ParameterBlock();
            addParam.addSource(imageSum);
            addParam.addSource(images[i]);
            imageSum = myJAI.createNS("add", addParam, null);
        }
        return imageSum;
    }

    public PlanarImage medianFilter(PlanarImage image) {
        ParameterBlock medianParam = new ParameterBlock();

        medianParam.addSource(image); // Source
        medianParam.add(MedianFilterDescriptor.MEDIAN_MASK_SQUARE); // Mask type
        // 5x5 square window; with the border-copy hint the output keeps the source size.
        medianParam.add(5); // Mask size
        return myJAI.createNS("medianfilter", medianParam, addKernelExtension());
    }

    public PlanarImage convolutionFilter(PlanarImage image) {
        // Apply mean filter for kernel
        float[] kernedWeights = {1.f, 1.f, 1.f, 1.f, 1.f, 1.f, 1.f, 1.f, 1.f};
        KernelJAI convolvKernel = new KernelJAI(3, 3, kernedWeights);

        ParameterBlock convolParam = new ParameterBlock();

        convolParam.addSource(image); // Source
        convolParam.add(convolvKernel);
        return myJAI.createNS("convolve", convolParam, addKernelExtension());
    }

    public PlanarImage convolutionFilter(PlanarImage image, KernelJAI kernel) {
        ParameterBlock convolParam = new ParameterBlock();

        convolParam.addSource(image); // Source
        convolParam.add(kernel);
        return myJAI.createNS("convolve", convolParam, addKernelExtension());
    }

    public RenderingHints addKernelExtension() {
        // BorderExtender.BORDER_COPY: edge pixels are replicated, so filtered images keep the
        // source size.
        return new RenderingHints(JAI.KEY_BORDER_EXTENDER,
                BorderExtender.createInstance(BorderExtender.BORDER_COPY));
    }

    /**
     * Adds the border-copy hint to the caller's hints object and returns that same object.
     */
    public RenderingHints addKernelExtension(RenderingHints hints) {
        hints.add(new RenderingHints(JAI.KEY_BORDER_EXTENDER,
                BorderExtender.createInstance(BorderExtender.BORDER_COPY)));
        return hints;
    }

    /**
     * Layout hint for a single-tile, double-typed, banded image the size of the source. An
     * operation given it produces double samples, so fractional and negative results are kept.
     */
    public RenderingHints addDataTypeDoubleRendererFromOp(PlanarImage image) {
        SampleModel filterSampleModel =
                RasterFactory.createBandedSampleModel(DataBuffer.TYPE_DOUBLE,
                image.getWidth(),
                image.getHeight(),
                image.getNumBands());
        ImageLayout imageLayout =
                new ImageLayout(0, 0,
                image.getWidth(),
                image.getHeight(),
                0, 0,
                image.getWidth(),
                image.getHeight(),
                filterSampleModel,
                PlanarImage.createColorModel(filterSampleModel));
        RenderingHints sampleHint =
                new RenderingHints(JAI.KEY_IMAGE_LAYOUT, imageLayout);
        return sampleHint;
    }

    /**
     * Same as the double layout but with the caller's data type and band count, and a color model
     * compatible with that sample model.
     */
    public RenderingHints addDataTypeCorrectionRendererFromOp(PlanarImage image, int numBands, int dataType) {
        SampleModel filterSampleModel =
                RasterFactory.createBandedSampleModel(dataType,
                image.getWidth(),
                image.getHeight(),
                numBands);
        ImageLayout imageLayout =
                new ImageLayout(0, 0,
                image.getWidth(),
                image.getHeight(),
                0, 0,
                image.getWidth(),
                image.getHeight(),
                filterSampleModel,
                ImageUtil.getCompatibleColorModel(filterSampleModel, null));
        RenderingHints sampleHint =
                new RenderingHints(JAI.KEY_IMAGE_LAYOUT, imageLayout);
        return sampleHint;
    }

    public PlanarImage getBandByCombine(PlanarImage image, int band) {
        int numBands = image.getNumBands();
        ParameterBlock combineParams = new ParameterBlock();
        combineParams.addSource(image);
        // One output row; the extra last column is the constant offset, left at 0.
        double[][] combMatrix = new double[1][numBands + 1];
        // A band index outside 0..numBands-1 leaves the row all zeros, so every output sample is
        // 0.
        for (int x = 0; x < numBands; x++) {
            combMatrix[0][x] = 0.0;
            if (x == band) {
                combMatrix[0][x] = 1.0;
            }
        }
        combineParams.add(combMatrix);
        return myJAI.createNS("bandcombine", combineParams, null);
    }

    public PlanarImage erodeImage(PlanarImage image) {
        // For a 0/1 image the 3x3 sum is 9 only where the whole neighbourhood is 1. If such a
        // pixel exists, the maximum is 9 and the cut is 8.91, so exactly those pixels become 1 and
        // regions shrink by one pixel.
        image = convolutionFilter(image);
        return getThresholdImage(image, 0.99);
    }

    public TiledImage getTileImageFromRenderedOp(PlanarImage inputImage, int[] bands, int tileWidth, int tileHeight) {
        SampleModel inputSampleModel = inputImage.getSampleModel();
        SampleModel sampleModel = RasterFactory.createBandedSampleModel(inputSampleModel.getDataType(), tileWidth, tileHeight, bands.length);
        ColorModel colorModel = PlanarImage.createColorModel(sampleModel);

        // getData copies the selected bands of the whole image into one Raster, which setData then
        // spreads over tiles of tileWidth by tileHeight.
        Raster dataRaster = getSelectedBands(inputImage, bands).getData();
        TiledImage tiledImage = new TiledImage(0, 0, inputImage.getWidth(), inputImage.getHeight(), 0, 0, sampleModel, colorModel);
        tiledImage.setData(dataRaster);
        return tiledImage;
    }

    /**
     * Index of the first largest bin, so ties keep the earliest index; [3, 7, 7, 2] gives 1. An
     * empty array gives -1.
     */
    private int findHighestScore(int[] bin) {
        int maxValue = Integer.MIN_VALUE;
        int index = -1;
        for (int i = 0; i < bin.length; i++) {
            if (bin[i] > maxValue) {
                maxValue = bin[i];
                index = i;
            }
        }

        return index;
    }
}
