/*
 * Segments a multi-band raster by region growing: each pixel starts as its own segment in a
 * concurrent map keyed by pixel coordinates, four-neighbor links are built, and segments are
 * merged in passes until a pass merges nothing. The stages are optional growth to a minimum size
 * off and then on edges, mutual best-fit growing, threshold merging whose threshold comes from the
 * mean and deviation changes of all neighbor pairs, and a final absorption of undersized segments.
 * Every merge goes through addMember, which holds the map's monitor. Tiled instances share one
 * map, run() serializes them on it, and listeners receive the map afterwards.
 */
package edu.eltarix.gis.segmentation;

import edu.eltarix.gis.images.ImageProcessing;
import edu.eltarix.gis.processing.SegmentParameter;
import edu.eltarix.gis.segmentation.events.SegmentationEvent;
import edu.eltarix.gis.segmentation.events.SegmentationListener;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.media.jai.PlanarImage;
import javax.swing.event.EventListenerList;

/**
 * Class that provides a Playground for segmentation algorithms
 */
public class SegmentPlayground implements Runnable {

	private int bandCount;
	/**
	 * Identifies the tile or neighborhood and is sent with the SegmentationEvent; the whole-image
	 * constructors leave it null.
	 */
	private IDPair segmentatorID;

	/**
	 * Maps the starting pixel of each segment to the segment; a merge keeps the surviving
	 * segment's key and removes the absorbed one, so the map shrinks toward one entry per region.
	 * Puts happen only in initSegment and removals only in addMember, both under this map's
	 * monitor.
	 */
	private ConcurrentHashMap<IDPair, Segment> segments;
	/**
	 * Read only by addMember in tiled mode, when a neighbor key is missing from the local map, so
	 * links to segments held elsewhere can still be rewired.
	 */
	private ConcurrentHashMap<IDPair, Segment> globalSegments;

	private Raster raster;
	/**
	 * May be null; edgesAvailable then stays false and isEdge reports no edges.
	 */
	private Raster edgeRaster;

	/**
	 * Width times height of the raster, used to size the segment map so one entry per pixel fits.
	 */
	private int maxPixel;
	private int initMaxSegmentSize;
	private int minimumSegmentSize;

	/**
	 * Index 0 weights the mean change, 1 the standard deviation change and 2 the shape term; a
	 * weight at or below 0.000001 drops its term from the score.
	 */
	private double[] growingWeights;
	private double[] mergingWeights;
	/**
	 * When set, segments first grow off edges and then on edges to a quarter of minimumSegmentSize
	 * before mutual growing starts.
	 */
	private boolean minimumFirst;
	/**
	 * Chooses constant threshold merging with a doubling size limit instead of reducing threshold
	 * merging.
	 */
	private boolean constantThreshold;
	/**
	 * Chooses a threshold read from the 10 percent point of the change histogram instead of a
	 * third of the weighted average change.
	 */
	private boolean histogramThreshold;
	/**
	 * Chooses the seed order initSegment assigns: local entropy when set, distance to the band
	 * extremes otherwise. Both perform methods set it before initSegments runs.
	 */
	private boolean entropyOrdering;

	/**
	 * Zero until a perform method derives it from the homogeneity statistics.
	 */
	private double initMergingThreshold;

	/**
	 * Per band, entry 0 is the divisor spanning the value range, entry 1 the minimum and entry 2
	 * the maximum, as getEntropy, getExtremeDistance and calcEntropy read them.
	 */
	private double[][] bandExtrema;

	private boolean edgesAvailable;
	/**
	 * True only for the whole-image constructors, so only performSegmentation on a full image
	 * builds the Area outline of each segment at the end.
	 */
	private boolean calcGeometry = true;

	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Tile origin in image coordinates; getOrderedKeyList subtracts it to measure how far a key
	 * lies from the tile border.
	 */
	private int xIDOffset = 0;
	private int yIDOffset = 0;
	/**
	 * Exclusive image bounds in tiled mode; initSegment creates no segment for pixels at or beyond
	 * them.
	 */
	private int maxX;
	private int maxY;
	/**
	 * In tiled mode progress output is suppressed, border keys can be left out of ordered growing,
	 * and addMember falls back to globalSegments.
	 */
	private boolean isTiled = false;
	/**
	 * Stage of tiled processing: phase 1 builds segments and links, phases below 3 leave border
	 * keys out of ordered growing, phases up to 3 run growing, and higher phases run threshold
	 * merging.
	 */
	private int phase = 1;

	/**
	 * Constructor
	 * 
	 * @param inputImage
	 *            Image to be segmented
	 * @param parameter
	 *            Parameters of the segmentation
	 */
	public SegmentPlayground(PlanarImage inputImage, SegmentParameter parameter) {

		this.bandCount = inputImage.getNumBands();
		this.raster = inputImage.getData();

		this.maxPixel = raster.getHeight() * raster.getWidth();

		this.initMaxSegmentSize = parameter.getMaximumSegmentSize();
		this.minimumSegmentSize = parameter.getMinimumSegmentSize();

		this.growingWeights = parameter.getGrowingWeights();
		this.mergingWeights = parameter.getMergingWeights();
		this.minimumFirst = parameter.isForceMinimumSize();
		this.constantThreshold = parameter.isConstantThreshold();
		this.histogramThreshold = parameter.isHistogramThreshold();

		// The capacity lets one entry per pixel fit under the default 0.75 load factor without
		// resizing; a 100 x 100 image gives 10000 / 0.75 + 2 = 13335.
		this.segments = new ConcurrentHashMap<IDPair, Segment>(
				(int) (maxPixel / 0.75) + 2);

		ImageProcessing imageProcessor = new ImageProcessing();
		this.bandExtrema = imageProcessor.getBandWidth(inputImage);

		this.edgesAvailable = false;

		// Runs after every field it prints has been set, except initMergingThreshold, which no
		// constructor sets.
		printParams();

	}

	/**
	 * Same setup as the image-only constructor, plus an edge image whose raster turns edge checks
	 * on when it is non-null.
	 */
	public SegmentPlayground(PlanarImage inputImage, PlanarImage edgeImage,
			SegmentParameter parameter) {

		this.bandCount = inputImage.getNumBands();
		this.raster = inputImage.getData();
		this.edgeRaster = edgeImage.getData();

		this.maxPixel = raster.getHeight() * raster.getWidth();

		this.initMaxSegmentSize = parameter.getMaximumSegmentSize();
		this.minimumSegmentSize = parameter.getMinimumSegmentSize();

		this.growingWeights = parameter.getGrowingWeights();
		this.mergingWeights = parameter.getMergingWeights();
		this.minimumFirst = parameter.isForceMinimumSize();
		this.constantThreshold = parameter.isConstantThreshold();
		this.histogramThreshold = parameter.isHistogramThreshold();

		this.segments = new ConcurrentHashMap<IDPair, Segment>(
				(int) (maxPixel / 0.75) + 2);

		ImageProcessing imageProcessor = new ImageProcessing();
		this.bandExtrema = imageProcessor.getBandWidth(inputImage);

		if (edgeRaster != null) {
			this.edgesAvailable = true;
		} else {
			this.edgesAvailable = false;
		}

		printParams();

	}

	/**
	 * Builds a tile worker over a raster cut from a larger image; the extrema and image bounds
	 * come from the caller so all tiles bin values the same way. The tile's ID doubles as its
	 * origin, and no parameters are printed.
	 */
	public SegmentPlayground(IDPair segmentatorID, Raster inputImage,
			Raster edgeImage, SegmentParameter parameter,
			double[][] bandExtrema, int maxX, int maxY) {

		this.segmentatorID = segmentatorID;

		this.bandCount = inputImage.getNumBands();
		this.raster = inputImage;
		this.edgeRaster = edgeImage;

		this.maxPixel = raster.getHeight() * raster.getWidth();

		this.initMaxSegmentSize = parameter.getMaximumSegmentSize();
		this.minimumSegmentSize = parameter.getMinimumSegmentSize();

		this.growingWeights = parameter.getGrowingWeights();
		this.mergingWeights = parameter.getMergingWeights();
		this.minimumFirst = parameter.isForceMinimumSize();
		this.constantThreshold = parameter.isConstantThreshold();
		this.histogramThreshold = parameter.isHistogramThreshold();

		this.segments = new ConcurrentHashMap<IDPair, Segment>(
				(int) (maxPixel / 0.75) + 2);

		this.bandExtrema = bandExtrema;
		this.xIDOffset = segmentatorID.id1;
		this.yIDOffset = segmentatorID.id2;
		this.calcGeometry = false;
		this.isTiled = true;
		this.phase = 1;
		this.maxX = maxX;
		this.maxY = maxY;

		if (edgeRaster != null) {
			this.edgesAvailable = true;
		} else {
			this.edgesAvailable = false;
		}

	}

	/**
	 * Builds a worker for a later tiled phase over an existing map: segmentsOfHood, when given, is
	 * used directly, so merges here change the caller's map. minX and minY set the origin for
	 * border cutting and parallelLevel becomes the phase.
	 */
	public SegmentPlayground(IDPair segmentatorID, Raster inputImage,
			Raster edgeImage,
			ConcurrentHashMap<IDPair, Segment> segmentsOfHood,
			ConcurrentHashMap<IDPair, Segment> globalSegments,
			SegmentParameter parameter, double[][] bandExtrema, int maxX,
			int maxY, int parallelLevel, int minX, int minY) {

		this.segmentatorID = segmentatorID;

		this.bandCount = inputImage.getNumBands();
		this.raster = inputImage;
		this.edgeRaster = edgeImage;

		this.maxPixel = raster.getHeight() * raster.getWidth();

		this.initMaxSegmentSize = parameter.getMaximumSegmentSize();
		this.minimumSegmentSize = parameter.getMinimumSegmentSize();

		this.growingWeights = parameter.getGrowingWeights();
		this.mergingWeights = parameter.getMergingWeights();
		this.minimumFirst = parameter.isForceMinimumSize();
		this.constantThreshold = parameter.isConstantThreshold();
		this.histogramThreshold = parameter.isHistogramThreshold();

		if (segmentsOfHood != null) {
			this.segments = segmentsOfHood;
		} else {
			// Without a given map the worker starts empty, and only phase 1 of
			// performTiledSegmentation fills it.
			this.segments = new ConcurrentHashMap<IDPair, Segment>();
		}
		this.globalSegments = globalSegments;

		this.bandExtrema = bandExtrema;
		this.xIDOffset = minX;
		this.yIDOffset = minY;
		this.calcGeometry = false;
		this.isTiled = true;
		this.phase = parallelLevel;
		this.maxX = maxX;
		this.maxY = maxY;

		if (edgeRaster != null) {
			this.edgesAvailable = true;
		} else {
			this.edgesAvailable = false;
		}

	}

	/**
	 * Prints the parameter setup to standard output; only the whole-image constructors call it.
	 */
	private void printParams() {

		System.out.println("Parameter setup:");

		System.out.println(this.minimumSegmentSize
				+ " : minimum size of segments");
		System.out.println(this.initMaxSegmentSize
				+ " : maximum size of segments");
		// Printed before any perform method sets it, so the value shown here is 0.0.
		System.out.println(this.initMergingThreshold + " : Merging Threshold");
		System.out.println(this.edgesAvailable + " : check for edges");

		// Reads three entries from each weight array, so both need at least three weights.
		for (int i = 0; i < 3; i++) {
			System.out.print(growingWeights[i] + "; ");
		}
		System.out.println(" : Growing Weights");

		for (int i = 0; i < 3; i++) {
			System.out.print(mergingWeights[i] + "; ");
		}
		System.out.println(" : Merging Weights");
		System.out.println(this.minimumFirst
				+ " : enforce minimum size at first");
		System.out.println(this.histogramThreshold + " : Histogram Thresholding");

	}

	/**
	 * Initialize all segments seperately as preperation for further steps
	 */
	private void initSegments() {
		long start = 0;
		if (!isTiled) {
			System.out.print("Initializing segments... ");
			start = System.currentTimeMillis();
		}

		// Walks the raster's own bounds from its minimum corner, so for a tile raster the keys are
		// whole-image coordinates rather than tile-local ones.
		for (int y = raster.getMinY(); y < raster.getMinY() + raster.getHeight(); y++) {
			for (int x = raster.getMinX(); x < raster.getMinX()
					+ raster.getWidth(); x++) {
				initSegment(x, y);
			}
		}
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
			System.out.println("Segment count: " + this.segments.size());
		}
	}

	/**
	 * Creates the one-pixel segment for (x, y), gives it statistics and a seed order, and stores
	 * it under that coordinate.
	 */
	private void initSegment(int x, int y) {
		// In tiled mode, pixels outside [0, maxX) x [0, maxY) get no segment.
		if (isTiled && (x < 0 || y < 0 || x >= maxX || y >= maxY)) {
			return;
		}

		IDPair key = new IDPair(x, y);

		// Each pixel starts with its own 1 x 1 surface, which the shape term of the merging reads.
		Segment current = new Segment(key, new Rectangle(x, y, 1, 1), bandCount);
		// The pixel's values are its mean, so the first merges already compare values.
		calcStats(current);
		if (entropyOrdering) {
			current.setSeedOrder(getEntropy(x, y, 5, 5));
		} else {
			current.setSeedOrder(getExtremeDistance(x, y));
		}
		// Takes the map's monitor because tiled workers may fill a shared map.
		synchronized (segments) {
			segments.put(key, current);
		}
	}

	/**
	 * Scores how uniform a window of (2 * xOffset + 1) x (2 * yOffset + 1) pixels around the given
	 * pixel is: values are binned into 256 levels per band, the base-10 entropy of each band is
	 * summed, averaged over bands and subtracted from 1. With offsets 5 the window has 121 pixels;
	 * if all share one value in a single band, 121 / 256 = 0.4727 gives 0.4727 * 0.3254 = 0.1538,
	 * and the result is 0.846.
	 */
	private double getEntropy(int columnIndex, int rowIndex, int xOffset,
			int yOffset) {
		int[][] localHistogram = new int[256][bandCount];
		for (int h = 0; h < 256; h++) {
			for (int p = 0; p < bandCount; p++) {
				localHistogram[h][p] = 0;
			}
		}

		for (int x = columnIndex - xOffset; x <= columnIndex + xOffset; x++) {
			for (int y = rowIndex - yOffset; y <= rowIndex + yOffset; y++) {
				double[] pixel = new double[bandCount];
				try {
					pixel = raster.getPixel(x, y, pixel);
					for (int p = 0; p < bandCount; p++) {
						// Maps a value onto bins 0 to 255 using the band minimum and range; with
						// minimum 10 and range 200, a value of 110 gives 255 * 100 / 200 = 127.5,
						// truncated to bin 127.
						int value = (int) (255 * (pixel[p] - bandExtrema[p][1]) / bandExtrema[p][0]);
						localHistogram[value][p]++;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}

			}

		}

		double entropy = 0;
		for (int p = 0; p < bandCount; p++) {
			double entropyP = 0;
			for (int h = 0; h < 256; h++) {
				// Counts are divided by 256, not by the window size, so the sum is not a
				// normalized probability entropy.
				double value = ((double) localHistogram[h][p]) / 256;
				if (value > 0) {
					entropyP = entropyP - value * Math.log10(value);
				}
			}
			entropy += entropyP;
		}

		return 1 - (entropy / bandCount);
	}

	/**
	 * Sums, over bands, the distance from the pixel to the nearer band extreme. With minimum 0 and
	 * maximum 200, a value of 30 adds 30 and a value of 180 adds 20.
	 */
	private double getExtremeDistance(int columnIndex, int rowIndex) {
		double[] pixel = new double[bandCount];
		pixel = raster.getPixel(columnIndex, rowIndex, pixel);

		double result = 0;
		for (int p = 0; p < bandCount; p++) {
			double distanceToMin = Math.abs(pixel[p] - bandExtrema[p][1]);
			double distanceToMax = Math.abs(pixel[p] - bandExtrema[p][2]);
			if (distanceToMin < distanceToMax) {
				result += distanceToMin;
			} else {
				result += distanceToMax;
			}
		}

		return result;
	}

	/**
	 * Links the neighbor key whenever it lies inside 0 to maxX and 0 to maxY, inclusive, whether
	 * or not a segment exists under it.
	 */
	private void initNeighbor(IDPair segmentKey, IDPair neighborKey) {
		Segment current = segments.get(segmentKey);

		if (!(neighborKey.id1 < 0 || neighborKey.id1 > maxX
				|| neighborKey.id2 < 0 || neighborKey.id2 > maxY)) {
			current.addNeighbor(neighborKey);
		}

	}

	/**
	 * Initialize neighborhood relations
	 */
	private void initNeighborsProgressive() {
		long start = 0;
		if (!isTiled) {
			System.out.print("Finding neighbors... ");
			start = System.currentTimeMillis();
		}

		// Holds the map's monitor so no segment is added or removed while links are built.
		synchronized (segments) {
			Iterator<IDPair> keyIterator = segments.keySet().iterator();
			while (keyIterator.hasNext()) {
				IDPair key = keyIterator.next();

				IDPair neighborLeftKey = new IDPair(key.id1 - 1, key.id2);
				IDPair neighborRightKey = new IDPair(key.id1 + 1, key.id2);
				IDPair neighborTopKey = new IDPair(key.id1, key.id2 - 1);
				IDPair neighborBotKey = new IDPair(key.id1, key.id2 + 1);

				initNeighbor(key, neighborLeftKey);
				initNeighbor(key, neighborRightKey);
				initNeighbor(key, neighborTopKey);
				initNeighbor(key, neighborBotKey);

			}
		}
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
		}
	}

	/**
	 * Links each segment only to the four neighbors that have a segment in the map, so after
	 * initSegments a corner pixel gets two links, a border pixel three and an interior pixel four.
	 */
	private void initNeighborsConservative() {
		System.out.print("Finding neighbors... ");
		long start = System.currentTimeMillis();

		synchronized (segments) {
			Iterator<IDPair> keyIterator = segments.keySet().iterator();
			while (keyIterator.hasNext()) {
				IDPair key = keyIterator.next();
				Segment current = segments.get(key);

				// statt abfragen auf null eher auf gewünschte koordinaten, zw.
				// 0 und ?
				IDPair neighborKey = new IDPair(key.id1 - 1, key.id2);
				Segment neighbor = segments.get(neighborKey);
				if (neighbor != null && !neighbor.equals(current)) {
					current.addNeighbor(neighbor.getKey());
				}

				neighborKey = new IDPair(key.id1 + 1, key.id2);
				neighbor = segments.get(neighborKey);
				if (neighbor != null && !neighbor.equals(current)) {
					current.addNeighbor(neighbor.getKey());
				}
				neighborKey = new IDPair(key.id1, key.id2 - 1);
				neighbor = segments.get(neighborKey);
				if (neighbor != null && !neighbor.equals(current)) {
					current.addNeighbor(neighbor.getKey());
				}

				neighborKey = new IDPair(key.id1, key.id2 + 1);
				neighbor = segments.get(neighborKey);
				if (neighbor != null && !neighbor.equals(current)) {
					current.addNeighbor(neighbor.getKey());
				}
			}
		}
		long end = System.currentTimeMillis();
		long time = (end - start) / 1000;
		System.out.println("finished! in: " + time + " s");
	}

	/**
	 * Builds the Area outline of every segment; performSegmentation calls it last, when
	 * calcGeometry is set.
	 */
	private void initGeometry() {
		System.out.print("Geometry calculation started...");
		long start = System.currentTimeMillis();

		List<IDPair> keyList = getKeyList();

		for (IDPair currentkey : keyList) {
			Segment current = segments.get(currentkey);
			calcGeometry(current);
		}
		long end = System.currentTimeMillis();

		long time = (end - start) / 1000;

		System.out.println("finished! in: " + time + " s");
	}

	/**
	 * Do a given number of merging runs based on
	 * {@code initMaxSegmentSize} and {@code initMergingThreshold}
	 * 
	 * @param iterations
	 *            Number of steps in the segment-growing process
	 */
	@Deprecated
	private void startMerging(int iterations) {
		// Each round k raises the size cap to initMaxSegmentSize * k * k, so with 50 round 2
		// allows 200 pixels, and the same k * k scales the merge tolerance in
		// addMemberFromNeighborsByBestFit.
		System.out.println("Merging started...");

		for (int k = 1; k <= iterations; k++) {

			int maxSize = initMaxSegmentSize * k * k;

			// Looks up keys (j, i) counting from 0 up to the raster's width and height.
			for (int i = 0; i < raster.getHeight(); i++) {
				for (int j = 0; j < raster.getWidth(); j++) {

					Segment current = segments.get(new IDPair(j, i));
					if (current != null) {
						if (current.getSize() < maxSize) {
							Segment mergedSegment = addMemberFromNeighborsByBestFit(
									current, initMergingThreshold, k * k);
							while (mergedSegment != null
									&& current.getSize() <= maxSize) {
								mergedSegment = addMemberFromNeighborsByBestFit(
										current, initMergingThreshold, k * k);
							}
						}
					}

				}
			}
		}
		System.out.println("Merging completed");
		System.out.println("Segment count: " + this.segments.size());
	}

	@Deprecated
	private void startThresholdMergingMeanOnly(double threshold) {
		// Repeats passes until one merges nothing; within a pass each segment below
		// initMaxSegmentSize keeps absorbing neighbors whose score passes the threshold.
		System.out.print("Threshold merging started... ");

		int maxSize = initMaxSegmentSize;
		int iterations = 0;

		boolean hasMerged = true;
		do {
			hasMerged = false;

			// A snapshot of the keys lets addMember remove entries while the pass walks the list.
			List<IDPair> keyList = getKeyList();

			for (IDPair currentkey : keyList) {
				Segment current = segments.get(currentkey);
				// Keys absorbed earlier in the same pass no longer map to a segment and are
				// skipped.
				if (current != null) {
					if (current.getSize() < maxSize) {
						Segment mergedSegment = addMemberFromNeighborsByThresholding(
								current, threshold);
						while (mergedSegment != null) {
							hasMerged = true;
							if (current.getSize() > maxSize) {
								break;
							}
							mergedSegment = addMemberFromNeighborsByThresholding(
									current, threshold);

						}
					}
				}
			}

			iterations++;

		} while (hasMerged);
		System.out.println("finished!");
		System.out.println("Segment count: " + this.segments.size());
		System.out.println("Iterations: " + iterations);
	}

	/**
	 * Otsu's method on a histogram merged from two weighted columns: it picks the bin that
	 * maximizes the between-class variance wB * wF * (mB - mF)^2 and returns it on a 0 to 100
	 * scale of the bins.
	 */
	private double otsuThreshold(int[][] inputHistogram, double[] weights) {

		double[] histogram = new double[inputHistogram.length];

		double totalD = 0;
		for (int i = 0; i < inputHistogram.length; i++) {
			histogram[i] = inputHistogram[i][0] * weights[0]
					+ inputHistogram[i][1] * weights[1];
			totalD += histogram[i];
		}

		int total = (int) Math.floor(totalD + 0.5);

		float sum = 0;
		// Reads 256 bins, so the histogram needs at least 256 rows.
		for (int i = 0; i < 256; i++) {
			sum += i * histogram[i];
		}
		float sumB = 0;
		int wB = 0;
		int wF = 0;

		float mB, mF;

		float varMax = 0;
		int threshold = 0;

		for (int i = 0; i < 256; i++) {
			// wB is an int, so adding a weighted bin to it drops the fraction.
			wB += histogram[i];
			if (wB == 0)
				continue;
			wF = total - wB;
			if (wF == 0) {
				break;
			}
			sumB += (float) (i * histogram[i]);

			mB = sumB / wB;
			mF = (sum - sumB) / wF;

			float varBetween = (float) wB * (float) wF * (mB - mF) * (mB - mF);

			if (varBetween > varMax) {
				varMax = varBetween;
				threshold = i;
			}
		}

		// A threshold at bin 64 of 256 bins becomes 64 / 256 * 100 = 25.0.
		double stretchedIndex = (double) threshold / histogram.length * 100;
		System.out.println(threshold + " " + stretchedIndex);
		return stretchedIndex;
	}

	/**
	 * Walks the weighted histogram up to its first peak, down to the following valley and up to
	 * the second peak, and returns the valley's index on a 0 to 100 scale of the bins.
	 */
	private double calcThresholdFromHistogram(int[][] histogram,
			double[] weights) {

		double[] mergedHistogram = new double[histogram.length];
		for (int i = 0; i < histogram.length; i++) {
			mergedHistogram[i] = histogram[i][0] * weights[0] + histogram[i][1]
					* weights[1];
		}

		int index1 = 0;
		double maximum1 = mergedHistogram[index1];
		double value = mergedHistogram[index1 + 1];

		while (maximum1 <= value) {

			if (maximum1 < value) {
				maximum1 = value;
			}
			index1++;
			value = mergedHistogram[index1];
		}
		index1--;

		double minimum = maximum1;
		int index = index1 + 1;

		value = mergedHistogram[index];
		while (minimum >= value) {
			if (minimum > value) {
				minimum = value;
			}
			index++;
			value = mergedHistogram[index];
		}
		index--;

		int index2 = index + 1;
		double maximum2 = mergedHistogram[index2];
		value = mergedHistogram[index2];
		while (maximum2 <= value) {
			if (maximum2 < value) {
				maximum2 = value;
			}
			index2++;
			value = mergedHistogram[index2];
		}

		index2--;

		double stretchedIndex = (double) index / histogram.length * 100;

		return stretchedIndex;
	}

	/**
	 * Returns the bin count at which the running sum of the weighted histogram first reaches the
	 * given percentage of its total, on a 0 to 100 scale of the bins.
	 */
	private double calcThresholdFromHistogramPercentage(int[][] histogram,
			double[] weights, double percentage) {

		double[] mergedHistogram = new double[histogram.length];
		double totalD = 0;
		for (int i = 0; i < histogram.length; i++) {
			mergedHistogram[i] = histogram[i][0] * weights[0] + histogram[i][1]
					* weights[1];
			totalD += mergedHistogram[i];
		}

		double threshold = 0;
		// With a total of 1000 and 10 percent, the limit is 100; if bins 0 to 25 are needed to
		// reach it, index ends at 26 and the result is 26 / 256 * 100 = 10.16 for 256 bins. A
		// percentage of 0 returns 0.
		double limitThreshold = totalD * percentage / 100;
		int index = 0;
		while (threshold < limitThreshold) {
			threshold += mergedHistogram[index];
			index++;
		}
		double stretchedIndex = (double) index / histogram.length * 100;
		return stretchedIndex;
	}

	/**
	 * Threshold merging whose size limit rises and whose threshold falls each time a pass merges
	 * nothing, until the last step has been reached and a pass at it merges nothing.
	 */
	private void startReducingThresholdMerging(double threshold,
			double[] weights, int minSize, int maxSize) {
		long start = 0;
		if (!isTiled) {
			System.out.println("Reducing threshold merging started with: "
					+ threshold + " ...");
			start = System.currentTimeMillis();
		}

		int iterations = 0;
		// With maxSize 500 and minSize 50, maxIter is 10, so the size limit climbs 50, 100, ... up
		// to 500 over iterations 0 to 9.
		int maxIter = (int) Math.floor((double) maxSize / minSize + 0.5);
		boolean hasMerged = true;
		boolean hasIteradted = false;

		double sizeFactor = minSize;
		do {
			hasMerged = false;
			hasIteradted = false;
			List<IDPair> keyList = getKeyList();
			double inversIter = maxIter - iterations;
			// The threshold shrinks linearly: at iteration 0 the full threshold applies, at
			// iteration 9 of 10 only a tenth of it.
			double thresholdFactor = threshold * inversIter / maxIter;
			for (IDPair currentkey : keyList) {
				Segment current = segments.get(currentkey);
				if (current != null) {
					// Single pixels are skipped here and left for the final minimum-size growing.
					if (current.getSize() < sizeFactor && current.getSize() > 1) {
						Segment mergedSegment = addMemberFromNeighborsByThresholdingMeanVar(
								current, thresholdFactor, weights);
						while (mergedSegment != null) {
							hasMerged = true;
							if (current.getSize() > sizeFactor) {
								break;
							}
							mergedSegment = addMemberFromNeighborsByThresholdingMeanVar(
									current, thresholdFactor, weights);
						}
						// Merging changes the segment's pixel spread, so its seed order is
						// recomputed for later ordered passes.
						calcEntropy(current);
					}
				}
			}
			// Only a pass without merges moves to the next step; the last step, maxIter - 1, is
			// final.
			if (!hasMerged && iterations < maxIter - 1) {
				iterations++;
				sizeFactor += minSize;
				hasIteradted = true;
			}

		} while (hasMerged || hasIteradted);
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
			System.out.println("Segment count: " + this.segments.size());
			System.out.println("Iterations: " + iterations);
		}
	}

	/**
	 * Threshold merging with a fixed threshold whose size limit doubles from minSize each time a
	 * pass merges nothing; segments never pass initMaxSegmentSize as merge targets.
	 */
	private void startConstantThresholdMerging(double threshold,
			double[] weights, int minSize) {
		long start = 0;
		if (!isTiled) {
			System.out.println("Constant threshold merging started with: "
					+ threshold + " ...");
			start = System.currentTimeMillis();
		}

		int iterations = 1;
		boolean hasMerged = false;
		boolean hasIterated = false;
		boolean justIterated = false;

		double sizeFactor = minSize;

		do {
			hasMerged = false;
			hasIterated = false;
			List<IDPair> keyList = getKeyList();
			for (IDPair currentkey : keyList) {
				Segment current = segments.get(currentkey);
				if (current != null) {
					if ((current.getSize() < sizeFactor && current.getSize() > 1)
							&& current.getSize() < initMaxSegmentSize) {
						Segment mergedSegment = addMemberFromNeighborsByThresholdingMeanVar(
								current, threshold, weights);
						while (mergedSegment != null) {
							hasMerged = true;
							if (current.getSize() > sizeFactor
									|| current.getSize() > initMaxSegmentSize) {
								break;
							}
							mergedSegment = addMemberFromNeighborsByThresholdingMeanVar(
									current, threshold, weights);
						}
						calcEntropy(current);
					}
				}
			}
			// A pass without merges doubles the limit (50, 100, 200 ...); a second pass without
			// merges right after a doubling ends the loop, and a pass with merges clears that
			// state.
			if (!hasMerged && !justIterated) {
				iterations++;
				sizeFactor *= 2;
				hasIterated = true;
				justIterated = true;

			} else if (!hasMerged && justIterated) {
				break;
			} else if (hasMerged && justIterated) {
				justIterated = false;
			}

		} while (hasMerged || hasIterated);
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
			System.out.println("Segment count: " + this.segments.size());
			System.out.println("Iterations: " + iterations);
		}
	}

	/**
	 * Repeats passes over the seed-ordered keys until one merges nothing; each segment below
	 * maxSize keeps merging with neighbors that are its mutual best fit.
	 */
	private void startMutualGrowing(double[] weights, int maxSize) {
		long start = 0;
		if (!isTiled) {
			System.out.println("Mutual growing started... ");
			start = System.currentTimeMillis();
		}

		int iterations = 0;
		int mergeCounter = 0;
		int callCounter = 0;

		boolean hasMerged = true;
		do {
			hasMerged = false;

			// The order is rebuilt every pass because merges change seed orders and remove keys.
			List<IDPair> keyList = getOrderedKeyList();

			for (IDPair currentkey : keyList) {
				Segment current = segments.get(currentkey);
				if (current != null) {
					if (current.getSize() < maxSize) {
						Segment mergedSegment = mergeByBestMutualFit(current,
								weights, maxSize);
						callCounter++;
						while (mergedSegment != null) {
							hasMerged = true;
							mergeCounter++;
							// At maxSize the segment stops; findBestNeighborByMeanVarShape already
							// rejects merges that would exceed it.
							if (current.getSize() >= maxSize) {
								break;
							}
							mergedSegment = mergeByBestMutualFit(current,
									weights, maxSize);

						}
						calcEntropy(current);
					}
				}

			}
			iterations++;

		} while (hasMerged);
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
			System.out.println("Segment count: " + this.segments.size());
			System.out.println("Iterations: " + iterations);
		}
	}

	/**
	 * Mutual growing that skips segments whose key pixel is an edge and chooses only non-edge
	 * partners.
	 */
	private void startMutualGrowingEdgeAware(double[] weights, int maxSize) {
		long start = 0;
		if (!isTiled) {
			System.out.print("Mutual growing started... ");
			start = System.currentTimeMillis();
		}

		int iterations = 0;
		int mergeCounter = 0;

		boolean hasMerged = true;
		do {
			hasMerged = false;

			List<IDPair> keyList = getOrderedKeyList();

			for (IDPair currentkey : keyList) {
				Segment current = segments.get(currentkey);
				if (current != null) {

					// isEdge tests only the key pixel, not every member of the segment.
					if (current.getSize() < maxSize && !isEdge(currentkey)) {
						Segment mergedSegment = mergeByBestMutualFitEdgeAware(
								current, weights, maxSize);
						while (mergedSegment != null) {
							hasMerged = true;
							mergeCounter++;
							if (current.getSize() >= maxSize) {
								break;
							}
							mergedSegment = mergeByBestMutualFitEdgeAware(
									current, weights, maxSize);

						}
					}
				}
			}
			// Printed after every pass, in tiled mode too.
			System.out.println("Iteration: " + iterations + " "
					+ segments.size() + " merges: " + mergeCounter);
			iterations++;

		} while (hasMerged);
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
			System.out.println("Segment count: " + this.segments.size());
			System.out.println("Iterations: " + iterations);
		}
	}

	@Deprecated
	private void startMutualMergingMeanOnly() {
		System.out.print("Mutual merging started... ");

		int maxSize = initMaxSegmentSize;
		int iterations = 0;

		boolean hasMerged = true;
		do {
			hasMerged = false;

			List<IDPair> keyList = getKeyList();

			for (IDPair currentkey : keyList) {
				Segment current = segments.get(currentkey);
				if (current != null) {
					if (current.getSize() < maxSize) {
						Segment mergedSegment = mergeByBestMutualFitMeanOnly(current);
						while (mergedSegment != null) {
							hasMerged = true;
							if (current.getSize() > maxSize) {
								break;
							}
							mergedSegment = mergeByBestMutualFitMeanOnly(current);

						}
					}
				}
			}

			iterations++;

		} while (hasMerged);
		System.out.println("finished!");
		System.out.println("Segment count: " + this.segments.size());
		System.out.println("Iterations: " + iterations);
	}

	@Deprecated
	private void startMinimumSizeGrowing(int minSize) {
		System.out.print("Check for minimum size... ");
		long start = System.currentTimeMillis();

		List<IDPair> keyList = getKeyList();

		for (IDPair currentkey : keyList) {
			Segment currentSegment = segments.get(currentkey);
			while (currentSegment != null && currentSegment.getSize() < minSize) {

				// mergeWithBestNeighbor merges the segment into the neighbor and returns the
				// neighbor, so the loop follows the growing neighbor until it reaches minSize or
				// has no neighbor left.
				currentSegment = mergeWithBestNeighbor(currentSegment);

			}
			if (currentSegment != null) {
				calcEntropy(currentSegment);
			}
		}
		long end = System.currentTimeMillis();
		long time = (end - start) / 1000;
		System.out.println("finished! in: " + time + " s");
		System.out.println("Segment count: " + this.segments.size());
	}

	/**
	 * Like startMinimumSizeGrowing, but walks the keys in seed order.
	 */
	private void startOrderedMinimumSizeGrowing(int minSize) {
		long start = 0;

		if (!isTiled) {
			System.out.print("Grow to minimum size (entropy ordered)... ");
			start = System.currentTimeMillis();
		}

		List<IDPair> keyList = getOrderedKeyList();

		for (IDPair currentkey : keyList) {

			Segment currentSegment = segments.get(currentkey);
			while (currentSegment != null && currentSegment.getSize() < minSize) {

				currentSegment = mergeWithBestNeighbor(currentSegment);
			}
			if (currentSegment != null) {
				calcEntropy(currentSegment);
			}
		}
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
		}
		if (!isTiled) {
			System.out.println("Segment count: " + this.segments.size());
		}
	}

	/**
	 * Grows segments whose key pixel is not an edge by giving them to non-edge neighbors, as long
	 * as the merged size stays within sizeLimit.
	 */
	private void startOrderedMinimumSizeGrowingOffEdges(int sizeLimit) {
		long start = 0;
		if (!isTiled) {
			System.out
					.print("Grow to minimum size off edges (entropy ordered)... ");
			start = System.currentTimeMillis();
		}

		List<IDPair> keyList = getOrderedKeyList();

		for (IDPair currentkey : keyList) {

			Segment currentSegment = segments.get(currentkey);
			// currentkey stays fixed while currentSegment follows the absorbing neighbor, so the
			// edge test keeps using the first key's pixel.
			while (currentSegment != null && currentSegment.getSize() < sizeLimit
					&& !isEdge(currentkey)) {

				currentSegment = mergeWithBestNeighborOffEdge(currentSegment,
						sizeLimit);
			}
			if (currentSegment != null) {
				calcEntropy(currentSegment);
			}
		}
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
			System.out.println("Segment count: " + this.segments.size());
		}
	}

	/**
	 * The counterpart for segments whose key pixel is an edge: they are given only to edge
	 * neighbors within sizeLimit.
	 */
	private void startOrderedMinimumSizeGrowingOnEdges(int sizeLimit) {
		long start = 0;
		if (!isTiled) {
			System.out
					.print("Grow to minimum size on edges (entropy ordered)... ");
			start = System.currentTimeMillis();
		}

		List<IDPair> keyList = getOrderedKeyList();

		for (IDPair currentkey : keyList) {
			Segment currentSegment = segments.get(currentkey);
			while (currentSegment != null && currentSegment.getSize() < sizeLimit
					&& isEdge(currentkey)) {

				currentSegment = mergeWithBestNeighborOnEdge(currentSegment,
						sizeLimit);
			}
			if (currentSegment != null) {
				calcEntropy(currentSegment);
			}
		}
		if (!isTiled) {
			long end = System.currentTimeMillis();
			long time = (end - start) / 1000;
			System.out.println("finished! in: " + time + " s");
			System.out.println("Segment count: " + this.segments.size());
		}
	}

	/**
	 * Returns the current keys sorted by SegmentSeedComparator over the live map, optionally
	 * without border keys.
	 */
	private List<IDPair> getOrderedKeyList() {
		List<IDPair> keyList = new ArrayList<IDPair>();

		synchronized (segments) {
			Iterator<IDPair> segIt = segments.keySet().iterator();
			while (segIt.hasNext()) {
				IDPair current = segIt.next();
				
				if (this.isTiled && phase < 3) {
					// do a simple border cutting on all tiles below phase 3
					if (!(current.id1 - this.xIDOffset <= this.minimumSegmentSize
							|| current.id1 - this.xIDOffset >= this.getRaster()
									.getWidth() - this.minimumSegmentSize
							|| current.id2 - this.yIDOffset <= this.minimumSegmentSize
							|| current.id2 - this.yIDOffset >= this.getRaster()
									.getHeight() - this.minimumSegmentSize)) {
						
						keyList.add(current);

					}
				} else {
					keyList.add(current);
				}
			}

			SegmentSeedComparator comparator = new SegmentSeedComparator(
					segments);
			Collections.sort(keyList, comparator);
			return keyList;
		}
	}

	/**
	 * Copies the keys without locking; the concurrent map's iterator tolerates changes made
	 * meanwhile, and the copy lets callers remove segments while they walk it.
	 */
	private List<IDPair> getKeyList() {
		List<IDPair> keyList = new ArrayList<IDPair>();
		Iterator<IDPair> segIt = segments.keySet().iterator();
		while (segIt.hasNext()) {
			keyList.add(segIt.next());
		}
		return keyList;
	}

	/**
	 * Gathers statistics over every neighbor pair: [0] average mean change, [1] average deviation
	 * change, [2] sample standard deviation of the mean change, [3] and [4] the minimum and
	 * maximum mean change, [5] and [6] the minimum and maximum deviation change.
	 */
	private double[] getAverageHomogeneity() {
		double[] homogeneityMeasures = new double[7];

		List<IDPair> keyList = getKeyList();

		double avgMeanChange = 0;
		double avgVarOfMeanChange = 0;
		double avgVarChange = 0;
		double minMeanChange = Double.POSITIVE_INFINITY;
		double maxMeanChange = Double.NEGATIVE_INFINITY;
		double minVarChange = Double.POSITIVE_INFINITY;
		double maxVarChange = Double.NEGATIVE_INFINITY;

		long counter = 0;
		long counterVar = 0;

		for (IDPair key : keyList) {
			Segment currentSegment = segments.get(key);
			// Each link is seen from both sides, and the changes are measured against the first
			// segment, so both directions are counted with different values.
			for (IDPair neighborkey : currentSegment.getNeighbors()) {
				if (neighborkey != null) {
					Segment neighbor = segments.get(neighborkey);

					double change = meanMeanChangeDueToMerge(currentSegment,
							neighbor);
					// NaN and infinite values fail these tests and are left out.
					if (change >= 0 && change < Double.POSITIVE_INFINITY) {
						counter++;
						avgMeanChange += change;
						avgVarOfMeanChange += change * change;
						if (change < minMeanChange) {
							minMeanChange = change;
						}
						if (change > maxMeanChange) {
							maxMeanChange = change;
						}
					}

					double varChange = meanVarianceChangeDueToMerge(
							currentSegment, neighbor);
					if (varChange >= 0 && varChange < Double.POSITIVE_INFINITY) {
						counterVar++;
						avgVarChange += varChange;
						if (varChange < minVarChange) {
							minVarChange = varChange;
						}
						if (varChange > maxVarChange) {
							maxVarChange = varChange;
						}
					}
				}

			}
		}

		homogeneityMeasures[0] = avgMeanChange / counter;
		homogeneityMeasures[1] = avgVarChange / counterVar;
		// Sample standard deviation from the sum and sum of squares: changes 1 and 3 give sum 4
		// and squares 10, so (10 - 16 / 2) / 1 = 2 and the result is 1.414.
		homogeneityMeasures[2] = Math.sqrt((avgVarOfMeanChange - avgMeanChange
				* avgMeanChange / counter) / (counter - 1));
		homogeneityMeasures[3] = minMeanChange;
		homogeneityMeasures[4] = maxMeanChange;
		homogeneityMeasures[5] = minVarChange;
		homogeneityMeasures[6] = maxVarChange;

		return homogeneityMeasures;
	}

	/**
	 * Bins the mean and deviation change of every neighbor pair into noOfBins bins per column;
	 * column 0 holds mean changes and column 1 deviation changes, between the given minima and
	 * maxima.
	 */
	private int[][] getHomogeneityHistogram(double minMean, double maxMean,
			double minVar, double maxVar, int noOfBins) {
		// allocate memory for two histograms
		// 0 : mean change
		// 1 : variance change
		List<IDPair> keyList = getKeyList();

		int[][] bins = new int[noOfBins][2];
		for (int i = 0; i < noOfBins; i++) {
			bins[i][0] = 0;
			bins[i][1] = 0;
		}

		for (IDPair key : keyList) {
			Segment currentSegment = segments.get(key);
			for (IDPair neighborkey : currentSegment.getNeighbors()) {
				Segment neighbor = segments.get(neighborkey);

				// calculate mean change and stretch it to the bin range
				double change = meanMeanChangeDueToMerge(currentSegment,
						neighbor);
				if (change >= 0 && change < Double.POSITIVE_INFINITY) {
					// The minimum maps to bin 0 and the maximum to the last bin, so every value
					// between the extrema from getAverageHomogeneity fits.
					int value = stretchToBin(noOfBins - 1, minMean, maxMean,
							change);
					bins[value][0]++;
				}

				double varChange = meanVarianceChangeDueToMerge(
						currentSegment, neighbor);
				if (varChange >= 0 && varChange < Double.POSITIVE_INFINITY) {
					int value = stretchToBin(noOfBins - 1, minVar, maxVar,
							varChange);
					bins[value][1]++;
				}
			}
		}

		for (int i = 0; i < noOfBins; i++) {
		}

		for (int i = 0; i < noOfBins; i++) {
		}

		return bins;
	}

	/**
	 * Rounds the value's position between min and max onto 0 to maxBinIndex: min 0, max 10, value
	 * 5 and index 255 give floor(127.5 + 0.5) = 128.
	 */
	private int stretchToBin(int maxBinIndex, double min, double max, double value) {
		return (int) Math.floor((value - min) / (max - min) * maxBinIndex + 0.5);
	}

	/**
	 * Main Method
	 */
	public ConcurrentHashMap<IDPair, Segment> performSegmentation() {
		// Full pipeline on one image: pixel segments and links, early growing up to
		// minimumSegmentSize, threshold derivation, threshold merging up to initMaxSegmentSize,
		// final minimum-size absorption and optional outlines.
		System.out.println("Segmentation started!");
		long start = System.currentTimeMillis();

		this.entropyOrdering = true;

		this.initSegments();
		this.initNeighborsConservative();
		if (minimumFirst) {
			// The integer quarter: a minimum size of 50 gives 12 for both edge passes.
			startOrderedMinimumSizeGrowingOffEdges(minimumSegmentSize / 4);
			startOrderedMinimumSizeGrowingOnEdges(minimumSegmentSize / 4);
			startMutualGrowing(growingWeights, minimumSegmentSize);
		}
		else{
			startMutualGrowing(growingWeights, minimumSegmentSize);
		}
		
		if (this.histogramThreshold) {
			double[] avgHomo = getAverageHomogeneity();
			printStats(avgHomo);
			int[][] homoHist = getHomogeneityHistogram(avgHomo[3], avgHomo[4],
					avgHomo[5], avgHomo[6], 256);
			// Computed only to be printed beside the histogram threshold.
			double oldThreshold = (avgHomo[0] * mergingWeights[0] + avgHomo[1]
					* mergingWeights[1])
					/ 3;
			System.out.println("Old Threshold: " + oldThreshold);
			// The threshold is the point where 10 percent of the weighted change histogram has
			// accumulated. calcThresholdFromHistogramPercentage returns it on a 0-100 scale of the
			// bins, so it is mapped back onto the mean and variance change ranges that the bins
			// span and weighted like a merge score.
			double binShare = calcThresholdFromHistogramPercentage(
					homoHist, this.mergingWeights, 10) / 100;
			// With extrema 0 to 20 for mean change, 0 to 10 for deviation change, binShare 0.1 and
			// weights 0.5 and 0.5, the threshold is 0.5 * 2 + 0.5 * 1 = 1.5.
			initMergingThreshold = mergingWeights[0]
					* (avgHomo[3] + binShare * (avgHomo[4] - avgHomo[3]))
					+ mergingWeights[1]
					* (avgHomo[5] + binShare * (avgHomo[6] - avgHomo[5]));
		} else {
			double[] avgHomo = getAverageHomogeneity();
			printStats(avgHomo);
			// A third of the weighted average change: averages 3 and 6 with weights 0.5 and 0.5
			// give 4.5 / 3 = 1.5.
			this.initMergingThreshold = (avgHomo[0] * this.mergingWeights[0] + avgHomo[1]
					* this.mergingWeights[1]) / 3;
		}

		if (!this.constantThreshold) {
			startReducingThresholdMerging(initMergingThreshold, mergingWeights,
					this.minimumSegmentSize, this.initMaxSegmentSize);
		} else {
			startConstantThresholdMerging(initMergingThreshold, mergingWeights,
					this.minimumSegmentSize);
		}
		// Absorbs each segment still below minimumSegmentSize into its best neighbor, singletons
		// included.
		this.startOrderedMinimumSizeGrowing(this.minimumSegmentSize);

		if (calcGeometry) {
			initGeometry();
		}
		long end = System.currentTimeMillis();
		long time = (end - start) / 1000;
		System.out.println("Segmentation finished! in: " + time + " s");
		return segments;
	}

	/**
	 * The growing part of the pipeline for tiled work; threshold merging runs later through
	 * performThresholdMerging.
	 */
	public ConcurrentHashMap<IDPair, Segment> performTiledSegmentation() {

		this.entropyOrdering = true;

		// Only phase 1 builds segments and links; later phases continue on the map they were
		// given.
		if (this.phase == 1) {
			this.initSegments();
			this.initNeighborsConservative();
		}

		if (minimumFirst) {
			startOrderedMinimumSizeGrowingOffEdges(minimumSegmentSize / 4);
			startOrderedMinimumSizeGrowingOnEdges(minimumSegmentSize / 4);
			startMutualGrowing(growingWeights, minimumSegmentSize);
		}
		else{
			startMutualGrowing(growingWeights, minimumSegmentSize);
		}
		

		return segments;
	}

	/**
	 * The threshold stage of the pipeline on the current map: derive the threshold, merge with it,
	 * then absorb undersized segments.
	 */
	public ConcurrentHashMap<IDPair, Segment> performThresholdMerging() {
		if (this.histogramThreshold) {
			double[] avgHomo = getAverageHomogeneity();
			printStats(avgHomo);
			int[][] homoHist = getHomogeneityHistogram(avgHomo[3], avgHomo[4],
					avgHomo[5], avgHomo[6], 256);
			double oldThreshold = (avgHomo[0] * mergingWeights[0] + avgHomo[1]
					* mergingWeights[1])
					/ 3;
			System.out.println("Old Threshold: " + oldThreshold);
			double binShare = calcThresholdFromHistogramPercentage(
					homoHist, this.mergingWeights, 10) / 100;
			initMergingThreshold = mergingWeights[0]
					* (avgHomo[3] + binShare * (avgHomo[4] - avgHomo[3]))
					+ mergingWeights[1]
					* (avgHomo[5] + binShare * (avgHomo[6] - avgHomo[5]));
		} else {
			double[] avgHomo = getAverageHomogeneity();
			printStats(avgHomo);
			this.initMergingThreshold = (avgHomo[0] * this.mergingWeights[0] + avgHomo[1]
					* this.mergingWeights[1]) / 3;
		}

		if (!this.constantThreshold) {
			startReducingThresholdMerging(initMergingThreshold, mergingWeights,
					this.minimumSegmentSize, this.initMaxSegmentSize);
		} else {
			startConstantThresholdMerging(initMergingThreshold, mergingWeights,
					this.minimumSegmentSize);
		}
		this.startOrderedMinimumSizeGrowing(this.minimumSegmentSize);

		return segments;
	}

	private void printStats(double[] avgHomo) {
		System.out.println("Avg Mean change: " + avgHomo[0]);
		System.out.println("Avg Var Mean change: " + avgHomo[2]);
		System.out.println("Avg Var change: " + avgHomo[1]);
		System.out.println("Min Mean change: " + avgHomo[3]);
		System.out.println("Max Mean change: " + avgHomo[4]);
		System.out.println("Min Var change: " + avgHomo[5]);
		System.out.println("Max Var change: " + avgHomo[6]);
	}

	@Override
	public void run() {
		if (this.isTiled) {
			// Tiles and neighborhoods all work on one shared segment map, so they take turns on it.
			synchronized (segments) {
				if (this.phase <= 3) {
					this.performTiledSegmentation();
				} else {
					this.performThresholdMerging();
				}
			}
		} else {
			this.performSegmentation();
		}
		// Runs on the same thread after segmentation, so listeners see the finished map.
		fireSegmentationEvent();
	}

	/**
	 * @return the segments
	 */
	public ConcurrentHashMap<IDPair, Segment> getSegments() {
		return segments;
	}

	/**
	 * @return the raster
	 */
	public Raster getRaster() {
		return raster;
	}

	public Raster getEdgeRaster() {
		return edgeRaster;
	}

	public int getBandCount() {
		return bandCount;
	}

	public double[][] getBandExtrema() {
		return bandExtrema;
	}

	public boolean isEdgesAvailable() {
		return edgesAvailable;
	}

	/**
	 * Add a SegmentationListener
	 * 
	 * @param listener
	 *            SegmentationListener
	 */
	public void addSegmentationListener(SegmentationListener listener) {
		// Any failure while registering is printed and the listener is not added.
		try {
			listenerList.add(SegmentationListener.class, listener);

		} catch (Exception e) {
			System.err.println("No Event available!!! addSegmentationListener()");
			e.printStackTrace();
		}
	}

	private void fireSegmentationEvent() {

		Object[] listeners = listenerList.getListenerList();

		// EventListenerList stores class and listener in pairs, so the walk steps by two from the
		// last pair and notifies the newest listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SegmentationListener.class) {

				// Each listener gets its own event carrying the live map, the ID and the phase.
				SegmentationEvent segmentationEvent = new SegmentationEvent(
						this, segments, segmentatorID, phase);

				((SegmentationListener) listeners[i + 1])
						.segmentationReady(segmentationEvent);
			}

		}
	}

	/**
	 * Recomputes mean and sample variance per band from all member pixels: values 2, 4 and 6 give
	 * mean 4 and variance (4 + 0 + 4) / 2 = 4. A single pixel keeps variance 0.
	 */
	public void calcStats(Segment segment) {
		double[] mean = new double[this.getBandCount()];
		double[] variance = new double[this.getBandCount()];

		for (int i = 0; i < this.getBandCount(); i++) {
			mean[i] = 0;
			variance[i] = 0;
		}

		// The members are copied under the map's monitor before being read.
		IDPair[] members = getIdsFromCollection(segment.getMembers());
		for (int i = 0; i < members.length; i++) {
			IDPair member = members[i];
			double[] values = new double[this.getBandCount()];
			int x = member.id1;
			int y = member.id2;
			values = this.getRaster().getPixel(x, y, values);

			for (int p = 0; p < this.getBandCount(); p++) {
				mean[p] += values[p];
			}
		}

		for (int i = 0; i < this.getBandCount(); i++) {
			// Divides by getSize, so the sums assume that the size equals the member count.
			mean[i] /= segment.getSize();
		}

		if (segment.getSize() > 1) {
			for (IDPair member : segment.getMembers()) {
				double[] values = new double[this.getBandCount()];
				values = this.getRaster().getPixel(member.id1, member.id2,
						values);
				for (int i = 0; i < this.getBandCount(); i++) {
					variance[i] += Math.pow((values[i] - mean[i]), 2);
				}
			}
			for (int i = 0; i < this.getBandCount(); i++) {
				variance[i] = variance[i] / (segment.getSize() - 1);
			}
		}

		segment.setSpectralMean(mean);
		segment.setSpectralVariance(variance);
	}

	/**
	 * Copies the collection into an array while holding the segment map's monitor.
	 */
	@Deprecated
	private IDPair[] getIdsFromCollection(Collection<IDPair> c) {
		IDPair[] pairs;

		synchronized (segments) {
			pairs = c.toArray(new IDPair[1]);
		}

		return pairs;
	}

	/**
	 * Sets the seed order from a 256-bin histogram of the segment's pixels: the terms count / 256
	 * * ln(count / 256) are summed per band and averaged, and 1 minus the average is stored.
	 */
	public void calcEntropy(Segment segment) {
		int[][] localHistogram = new int[256][this.getBandCount()];
		for (int h = 0; h < 256; h++) {
			for (int p = 0; p < this.getBandCount(); p++) {
				localHistogram[h][p] = 0;
			}
		}

		for (IDPair member : segment.getMembers()) {
			double[] pixel = new double[this.getBandCount()];
			int x = member.id1;
			int y = member.id2;

			pixel = this.getRaster().getPixel(x, y, pixel);
			for (int p = 0; p < this.getBandCount(); p++) {
				// Values must lie between the band's minimum and minimum plus range, or the bin
				// index leaves 0 to 255.
				int value = (int) (255 * (pixel[p] - this.getBandExtrema()[p][1]) / this
						.getBandExtrema()[p][0]);
				localHistogram[value][p]++;
			}
		}

		double entropy = 0;
		for (int p = 0; p < this.getBandCount(); p++) {
			double entropyP = 0;
			for (int h = 0; h < 256; h++) {
				double value = ((double) localHistogram[h][p]) / 256;
				if (value > 0) {
					// Ten equal pixels in one band give 10 / 256 = 0.0391, times ln 0.0391 =
					// -3.243, adding -0.1267, so the seed order is 1.1267.
					entropyP = entropyP + value * Math.log(value);
				}
			}
			entropy += entropyP;
		}
		entropy /= this.getBandCount();

		segment.setSeedOrder(1 - entropy);
	}

	/**
	 * Unions the 1 x 1 squares of all members into one Area and stores it on the segment.
	 */
	public void calcGeometry(Segment segment) {
		Area segArea = new Area();

		for (IDPair member : segment.getMembers()) {
			Area pixelSurface = new Area(new Rectangle(member.id1, member.id2,
					1, 1));
			segArea.add(pixelSurface);
		}

		segment.setSegArea(segArea);
	}

	/**
	 * Averages over bands how far the segment's mean would move if the neighbor joined: a 3-pixel
	 * segment at 10 and a 1-pixel neighbor at 14 merge to (30 + 14) / 4 = 11, a change of 1. Seen
	 * from the neighbor the change is 3.
	 */
	public double meanMeanChangeDueToMerge(Segment segment,
			Segment testingNeighbor) {

		double result = 0;

		for (int i = 0; i < this.getBandCount(); i++) {

			double virMean = (segment.getSpectralMean()[i] * segment.getSize() + testingNeighbor
					.getSpectralMean()[i] * testingNeighbor.getSize())
					/ ((double) segment.getSize() + (double) testingNeighbor
							.getSize());
			result += Math.abs(virMean - segment.getSpectralMean()[i]);
		}

		return result / this.getBandCount();
	}

	/**
	 * Size-weighted mean per band of the two segments, without changing either.
	 */
	public double[] getMeanOfMerge(Segment segment, Segment toBeAdded) {
		double[] result = new double[this.getBandCount()];

		for (int i = 0; i < this.getBandCount(); i++) {
			result[i] = (segment.getSpectralMean()[i] * segment.getSize() + toBeAdded
					.getSpectralMean()[i] * toBeAdded.getSize())
					/ ((double) segment.getSize() + (double) toBeAdded.getSize());
		}

		return result;
	}

	/**
	 * Averages over bands the absolute change in standard deviation if the neighbor joined,
	 * measured against the segment's current standard deviation.
	 */
	public double meanVarianceChangeDueToMerge(Segment segment,
			Segment testingNeighbor) {

		double[] virtMean = new double[this.getBandCount()];
		double[] virtVar = new double[this.getBandCount()];
		int mergedSize = segment.getSize() + testingNeighbor.getSize();
		double resultVar = 0;

		for (int i = 0; i < this.getBandCount(); i++) {

			virtMean[i] = (segment.getSpectralMean()[i] * segment.getSize() + testingNeighbor
					.getSpectralMean()[i] * testingNeighbor.getSize())
					/ mergedSize;

			// For each part, (n - 1) s^2 + 2 m n (m - M) - n (m - M)^2 equals (n - 1) s^2 + n (m^2
			// - M^2); summed over both parts this is the sum of squares around the merged mean M.
			// Pixels 2 and 4 give -5 and 7, so 2 / 1 = 2.
			virtVar[i] = (segment.getSpectralVariance()[i]
					* (segment.getSize() - 1) + (2 * segment.getSpectralMean()[i]
					* segment.getSize() * (segment.getSpectralMean()[i] - virtMean[i]))
					- segment.getSize()
					* (segment.getSpectralMean()[i] - virtMean[i])
					* (segment.getSpectralMean()[i] - virtMean[i]) + (testingNeighbor
					.getSpectralVariance()[i]
					* (testingNeighbor.getSize() - 1) + (2 * testingNeighbor
					.getSpectralMean()[i] * testingNeighbor.getSize())
					* (testingNeighbor.getSpectralMean()[i] - virtMean[i])
					- testingNeighbor.getSize()
					* (testingNeighbor.getSpectralMean()[i] - virtMean[i])
					* (testingNeighbor.getSpectralMean()[i] - virtMean[i])))
					/ (mergedSize - 1);

			// For those two pixels seen from the one at 2, the change is sqrt(2) - sqrt(0) =
			// 1.414.
			resultVar += Math.abs(Math.sqrt(virtVar[i])
					- Math.sqrt(segment.getSpectralVariance()[i]));
		}

		return resultVar / this.getBandCount();
	}

	/**
	 * Writes the merged mean and sample variance, from the same formulas as the two change
	 * measures, into the surviving segment.
	 */
	public void updateStatsOfMerge(Segment segment, Segment toBeAdded) {
		int mergedSize = segment.getSize() + toBeAdded.getSize();
		double[] mean = new double[this.getBandCount()];
		double[] var = new double[this.getBandCount()];

		for (int i = 0; i < this.getBandCount(); i++) {
			mean[i] = (segment.getSpectralMean()[i] * segment.getSize() + toBeAdded
					.getSpectralMean()[i] * toBeAdded.getSize())
					/ mergedSize;

			var[i] = (segment.getSpectralVariance()[i]
					* (segment.getSize() - 1) + (2 * segment.getSpectralMean()[i]
					* segment.getSize() * (segment.getSpectralMean()[i] - mean[i]))
					- segment.getSize()
					* (segment.getSpectralMean()[i] - mean[i])
					* (segment.getSpectralMean()[i] - mean[i]) + (toBeAdded
					.getSpectralVariance()[i]
					* (toBeAdded.getSize() - 1) + (2 * toBeAdded
					.getSpectralMean()[i] * toBeAdded.getSize())
					* (toBeAdded.getSpectralMean()[i] - mean[i])
					- toBeAdded.getSize()
					* (toBeAdded.getSpectralMean()[i] - mean[i])
					* (toBeAdded.getSpectralMean()[i] - mean[i])))
					/ (mergedSize - 1);
		}
		segment.setSpectralMean(mean);
		segment.setSpectralVariance(var);
	}

	public void printSegmentStats(Segment segment) {
		System.out.print("Mean: ");
		for (int i = 0; i < this.getBandCount(); i++) {
			System.out.print(segment.getSpectralMean()[i] + " ");
		}
		System.out.println();

		System.out.print("Variance: ");
		for (int i = 0; i < this.getBandCount(); i++) {
			System.out.print(segment.getSpectralVariance()[i] + " ");
		}
		System.out.println();

	}

	/**
	 * Rates the compactness of the union of both outlines as the steps of its path divided by 4 *
	 * sqrt(merged size); a square whose perimeter takes 4 * sqrt(size) steps gives 1.
	 */
	public double shapeChangeDueToMerge(Segment segment, Segment testingNeighbor) {
		Area mergedPixelArea = new Area();
		int mergedSize = segment.getSize() + testingNeighbor.getSize();
		int mergedPerimeter = 0;

		mergedPixelArea.add(segment.getArea());
		mergedPixelArea.add(testingNeighbor.getArea());

		PathIterator outlineIterator = mergedPixelArea.getPathIterator(null);

		// LINETO and CLOSE each count one step; the MOVETO that starts a subpath adds none.
		while (!outlineIterator.isDone()) {
			int type = outlineIterator.currentSegment(new double[6]);
			if (type == PathIterator.SEG_LINETO) {
				mergedPerimeter++;
			} else if (type == PathIterator.SEG_MOVETO) {
				// do nothing (first is alway moveTo)
			} else if (type == PathIterator.SEG_CLOSE) {
				mergedPerimeter++;
			}
			outlineIterator.next();

		}
		double shapeIndex = mergedPerimeter / (4 * Math.sqrt(mergedSize));
		return shapeIndex;
	}

	/**
	 * Merges the neighbor whose mean change, times 100, is smallest, if that score is at most the
	 * threshold, and returns it; otherwise returns null and nothing changes.
	 */
	public Segment addMemberFromNeighborsByThresholding(Segment segment,
			double mergingThreshold) {

		double currentScore = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;

		for (IDPair candidateID : segment.getNeighbors()) {

			Segment candidate = segments.get(candidateID);

			if (candidate != null) {

				double candScore = (Math.abs(meanMeanChangeDueToMerge(segment,
						candidate))) * 100;
				if (candScore < currentScore) {

					currentSegment = candidate;
					currentScore = candScore;
				}
			}
		}

		if (currentScore <= mergingThreshold) {
			addMember(segment, currentSegment);

			return currentSegment;
		}
		return null;

	}

	/**
	 * Merges the neighbor with the lowest weighted score of mean change, deviation change and
	 * shape, if that score is at most the threshold, and returns it. No size limit applies;
	 * callers check size.
	 */
	public Segment addMemberFromNeighborsByThresholdingMeanVar(
			Segment segment, double mergingThreshold, double[] homogeneityWeights) {

		double currentScore = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;

		for (IDPair candidateID : segment.getNeighbors()) {

			Segment candidate = null;

			if (candidateID != null) {
				candidate = segments.get(candidateID);
			}



			if (candidate != null) {
				double candScore = 0;
				double meanIndicator = 0;
				double varIndicator = 0;

				if (homogeneityWeights[0] > 0.000001) {
					meanIndicator = meanMeanChangeDueToMerge(segment, candidate);
					candScore += homogeneityWeights[0] * meanIndicator;
				}

				if (homogeneityWeights[1] > 0.000001) {
					varIndicator = meanVarianceChangeDueToMerge(segment,
							candidate);
					candScore += homogeneityWeights[1] * varIndicator;
				}

				if (homogeneityWeights[2] > 0.000001) {
					// The shape index is shifted by 1 so that a square union adds nothing and
					// ragged unions add a positive penalty.
					candScore += homogeneityWeights[2] * (shapeChangeDueToMerge(segment,
							candidate) - 1);
				}

				if (candScore < currentScore) {

					currentSegment = candidate;
					currentScore = candScore;

				}
			}
		}

		// Weights 0.5, 0.5 and 0 with a mean change of 1 and a deviation change of 2 score 1.5,
		// which a threshold of 1.5 still accepts.
		if (currentScore <= mergingThreshold) {

			addMember(segment, currentSegment);

			return currentSegment;
		}

		return null;
	}

	/**
	 * Merges the neighbor with the smallest mean change if that change is within the threshold
	 * divided by the merged size and scaled by reducingSmoothFactor.
	 */
	@Deprecated
	public Segment addMemberFromNeighborsByBestFit(Segment segment,
			double mergingThreshold, double reducingSmoothFactor) {

		double currentMinChange = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;
		for (IDPair candidateID : segment.getNeighbors()) {

			Segment candidate = segments.get(candidateID);

			if (candidate != null) {

				double candScore = meanMeanChangeDueToMerge(segment, candidate);
				if (candScore < currentMinChange) {
					currentSegment = candidate;
					currentMinChange = candScore;
				}
			}

		}
		// Threshold 10, sizes 3 and 1 and factor 4 allow a change of up to 10 / 4 * 4 = 10.
		if (currentSegment != null
				&& currentMinChange <= mergingThreshold
						/ (segment.getSize() + currentSegment.getSize())
						* reducingSmoothFactor) {
			addMember(segment, currentSegment);

			return currentSegment;
		}

		return null;

	}

	/**
	 * Returns the neighbor whose joining would move the segment's mean least, or null when no
	 * neighbor is in the map.
	 */
	public Segment findBestNeighborByMinMeanChange(Segment segment) {
		double currentMinChange = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;

		for (IDPair candidateID : segment.getNeighbors()) {

			Segment candidate = null;

			if (candidateID != null) {
				candidate = segments.get(candidateID);
			}

			if (candidate != null) {

				double candScore = meanMeanChangeDueToMerge(segment, candidate);

				if (candScore < currentMinChange) {
					currentSegment = candidate;
					currentMinChange = candScore;
				}
			}
		}
		return currentSegment;
	}

	/**
	 * Like findBestNeighborByMinMeanChange, but only neighbors whose key pixel is not an edge and
	 * whose merge stays within sizeLimit qualify.
	 */
	public Segment findBestNeighborByMinMeanChangeOffEdge(Segment segment,
			int sizeLimit) {
		double currentMinChange = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;

		for (IDPair candidateID : segment.getNeighbors()) {

			int potSize;
			if (candidateID != null) {

				Segment candidate = null;

				candidate = segments.get(candidateID);

				if (candidate != null) {
					potSize = candidate.getSize() + segment.getSize();

					if (!isEdge(candidateID) && potSize <= sizeLimit) {

						double candScore = meanMeanChangeDueToMerge(segment,
								candidate);

						if (candScore < currentMinChange) {
							currentSegment = candidate;
							currentMinChange = candScore;

						}
					}

				}
			}

		}

		return currentSegment;
	}

	/**
	 * Like findBestNeighborByMinMeanChange, but only neighbors whose key pixel is an edge and
	 * whose merge stays within sizeLimit qualify.
	 */
	public Segment findBestNeighborByMinMeanChangeOnEdge(Segment segment,
			int sizeLimit) {
		double currentMinChange = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;

		for (IDPair candidateID : segment.getNeighbors()) {

			int potSize;
			if (candidateID != null) {

				Segment candidate = null;

				candidate = segments.get(candidateID);
				if (candidate != null) {
					potSize = candidate.getSize() + segment.getSize();

					if (isEdge(candidateID) && potSize <= sizeLimit) {

						double candScore = meanMeanChangeDueToMerge(segment,
								candidate);
						if (candScore < currentMinChange) {
							currentSegment = candidate;
							currentMinChange = candScore;

						}
					}
				}
			}
		}

		return currentSegment;
	}

	public boolean isEdge(IDPair id) {
		int x = id.id1;
		int y = id.id2;

		// determine edges in very simple way
		// TODO Replace by some serious edge detection algorithm
		if (this.isEdgesAvailable()) {
			// Only the first band is read; any nonzero value beyond 0.0001 marks an edge.
			double[] pixel = new double[3];
			this.getEdgeRaster().getPixel(x, y, pixel);
			if (Math.abs(pixel[0]) <= 0.0001) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the neighbor with the lowest weighted mean, deviation and shape score whose merge
	 * stays within maxSize, or null.
	 */
	public Segment findBestNeighborByMeanVarShape(Segment segment,
			double[] homogeneityWeights, int maxSize) {
		double currentMinChange = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;

		if (segment.getNeighbors().size() > 0) {
			for (IDPair candidateID : segment.getNeighbors()) {

				if (candidateID != null) {

					Segment candidate = null;

					candidate = segments.get(candidateID);

					if (candidate != null) {

						double candScore = 0;
						double meanIndicator = 0;
						double varIndicator = 0;

						if (homogeneityWeights[0] > 0.000001) {
							meanIndicator = meanMeanChangeDueToMerge(segment,
									candidate);
							candScore += homogeneityWeights[0] * meanIndicator;
						}

						if (homogeneityWeights[1] > 0.000001) {
							varIndicator = meanVarianceChangeDueToMerge(
									segment, candidate);
							candScore += homogeneityWeights[1] * varIndicator;
						}

						if (homogeneityWeights[2] > 0.000001) {
							candScore += homogeneityWeights[2] * (shapeChangeDueToMerge(segment,
									candidate) - 1);
						}

						// Candidates that would exceed maxSize are passed over even when their
						// score is lowest.
						if (candScore < currentMinChange
								&& candidate.getSize() + segment.getSize() <= maxSize) {
							currentSegment = candidate;
							currentMinChange = candScore;
						}
					}
				}
			}
		}
		return currentSegment;
	}

	/**
	 * Returns the neighbor with the lowest weighted mean, deviation and shape score among
	 * neighbors whose key pixel is not an edge.
	 */
	public Segment findBestNeighborByMeanVarShapeEdgeAware(Segment segment,
			double[] homogeneityWeights, int maxSize) {
		double currentMinChange = Double.POSITIVE_INFINITY;
		Segment currentSegment = null;

		if (segment.getNeighbors().size() > 0) {
			for (IDPair candidateID : segment.getNeighbors()) {

				Segment candidate = segments.get(candidateID);

				if (candidate != null) {

					if (!isEdge(candidateID)) {

						double candScore = 0;

						double meanIndicator = 0;
						double varIndicator = 0;

						if (homogeneityWeights[0] > 0.000001) {
							meanIndicator = meanMeanChangeDueToMerge(segment,
									candidate);
							candScore += homogeneityWeights[0] * meanIndicator;
						}

						if (homogeneityWeights[1] > 0.000001) {
							varIndicator = meanVarianceChangeDueToMerge(
									segment, candidate);
							candScore += homogeneityWeights[1] * varIndicator;
						}

						if (homogeneityWeights[2] > 0.000001) {
							candScore += homogeneityWeights[2] * (shapeChangeDueToMerge(segment,
									candidate) - 1);
						}

						if (candScore < currentMinChange) {
							currentSegment = candidate;
							currentMinChange = candScore;
						}
					}
				}
			}
		} else {
			// Logs the key of a segment whose neighbor set is empty.
			System.out.println("Ich habe keine Nachbarn " + segment.getKey().toString());
		}
		return currentSegment;
	}

	/**
	 * Merges only when the best neighbor by mean change has the segment as its own best neighbor;
	 * returns the absorbed neighbor or null.
	 */
	public Segment mergeByBestMutualFitMeanOnly(Segment segment) {
		Segment bestNeighbor = findBestNeighborByMinMeanChange(segment);

		if (bestNeighbor != null) {
			Segment bestNeighborsNeighbor = findBestNeighborByMinMeanChange(bestNeighbor);
			if (bestNeighborsNeighbor != null
					&& bestNeighborsNeighbor.equals(segment)) {

				addMember(segment, bestNeighbor);

				return bestNeighbor;
			} else {
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * Merges only when the best neighbor by the weighted score has the segment as its own best
	 * neighbor under the same weights and size cap, which keeps merges symmetric.
	 */
	public Segment mergeByBestMutualFit(Segment segment, double[] weights,
			int maxSize) {
		Segment bestNeighbor = findBestNeighborByMeanVarShape(segment, weights,
				maxSize);

		if (bestNeighbor != null) {
			Segment bestNeighborsNeighbor = findBestNeighborByMeanVarShape(
					bestNeighbor, weights, maxSize);
			if (bestNeighborsNeighbor != null
					&& bestNeighborsNeighbor.equals(segment)) {
				addMember(segment, bestNeighbor);

				return bestNeighbor;
			} else {
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * The mutual check of mergeByBestMutualFit with edge neighbors excluded on both sides.
	 */
	public Segment mergeByBestMutualFitEdgeAware(Segment segment,
			double[] weights, int maxSize) {
		Segment bestNeighbor = findBestNeighborByMeanVarShapeEdgeAware(segment,
				weights, maxSize);

		if (bestNeighbor != null) {
			Segment bestNeighborsNeighbor = findBestNeighborByMeanVarShapeEdgeAware(
					bestNeighbor, weights, maxSize);
			if (bestNeighborsNeighbor != null
					&& bestNeighborsNeighbor.equals(segment)) {
				addMember(segment, bestNeighbor);
				return bestNeighbor;
			} else {
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * Merges the segment into its best neighbor, so the neighbor survives and is returned, and
	 * callers go on with it.
	 */
	public Segment mergeWithBestNeighbor(Segment segment) {
		Segment currentSegment = findBestNeighborByMinMeanChange(segment);
		if (currentSegment != null) {
			addMember(currentSegment, segment);
		}

		return currentSegment;
	}

	/**
	 * Merges the segment into the best non-edge neighbor within sizeLimit and returns that
	 * neighbor, or null.
	 */
	public Segment mergeWithBestNeighborOffEdge(Segment segment, int sizeLimit) {
		Segment currentSegment = findBestNeighborByMinMeanChangeOffEdge(
				segment, sizeLimit);
		if (currentSegment != null) {

			addMember(currentSegment, segment);
		}

		return currentSegment;
	}

	/**
	 * Merges the segment into the best edge neighbor within sizeLimit and returns that neighbor,
	 * or null.
	 */
	public Segment mergeWithBestNeighborOnEdge(Segment segment, int sizeLimit) {
		Segment currentSegment = findBestNeighborByMinMeanChangeOnEdge(segment,
				sizeLimit);
		if (currentSegment != null) {
			addMember(currentSegment, segment);
		}
		return currentSegment;
	}

	/**
	 * Moves toBeAdded's pixels, outline and neighbor links into segment, removes toBeAdded from
	 * the map, and updates segment's statistics.
	 */
	private void addMember(Segment segment, Segment toBeAdded) {

		synchronized (segments) {
			boolean statsCalculated = false;
			// Statistics are combined before any member moves, while each segment still holds only
			// its own pixels; if either side is a single pixel, calcStats recomputes them from all
			// pixels afterwards.
			if (segment.getSize() > 1 && toBeAdded.getSize() > 1) {
				updateStatsOfMerge(segment, toBeAdded);
				statsCalculated = true;
			}

			for (IDPair member : toBeAdded.getMembers()) {
				segment.addMember(member);
			}
			// The surface grows with the members, so the shape of a later merge reads the whole
			// segment.
			segment.getArea().add(toBeAdded.getArea());

			// Each outside neighbor of the absorbed segment becomes a neighbor of the survivor,
			// and its own link switches from the absorbed key to the survivor's key.
			for (IDPair neighborID : toBeAdded.getNeighbors()) {

				if (!segment.getKey().equals(neighborID)
						&& neighborID != null) {

					segment.addNeighbor(neighborID);

					Segment neighbor = segments.get(neighborID);

					// try to find neighbor also in globalSegments (MAP)
					if (this.isTiled && neighbor == null) {
						neighbor = globalSegments.get(neighborID);
					}

					if (neighbor != null) {
						neighbor.addNeighbor(segment.getKey());
						neighbor.getNeighbors().remove(toBeAdded.getKey());
					}
				}
			}

			// The survivor drops its link to the absorbed key before that key leaves the map.
			segment.getNeighbors().remove(toBeAdded.getKey());
			segments.remove(toBeAdded.getKey());

			if (!statsCalculated) {
				this.calcStats(segment);
			}
			
		}
	}

}
