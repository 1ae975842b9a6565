/*
 * Runs the Canny edge-detection steps one at a time on the TIFF named by the first argument and
 * writes each intermediate image into the directory named by the second. Each step uses earlier
 * outputs: Gaussian filtering, gradient direction and magnitude, non-maximum suppression, a lower
 * and an upper threshold, and then two gap-filling passes.
 */
package edu.eltarix.gis.test;

import edu.eltarix.gis.images.ImageProcessing;
import edu.eltarix.gis.images.TiffUtil;
import edu.eltarix.gis.segmentation.EdgeDetector;

import javax.media.jai.PlanarImage;

public class CannyTesting {

	public static void main(String[] args) {
		String inputPath = args[0];
		// File names are appended directly to this string, so it needs a trailing separator:
		// "out/" gives "out/filtered_gaussian_3_3.tiff".
		String outputDir = args[1];

		// loading image from path
		TiffUtil util = new TiffUtil();
		PlanarImage sourceImage = util.getImageFromTiff(inputPath);

		ImageProcessing imageProcessor = new ImageProcessing();

		// STEP 1: gaussian filtering
		// using a gaussian filter to reduce noise

		System.out.println("Filtering... ");
		PlanarImage filteredImage = imageProcessor.getGaussian(sourceImage, 3,
				1.0);
		util.writeToFile(filteredImage, outputDir + "filtered_gaussian_3_3.tiff");
		System.out.println("finished!");

		System.out.print("Getting gradient directions... ");
		// instantiating EdgeDetector with the source image
		EdgeDetector edgeDetector = new EdgeDetector(sourceImage, new double[] {0.05, 0.1});
		PlanarImage gradiantDirectionImage = edgeDetector.getGradientDirection(filteredImage);
		util.writeToFile(gradiantDirectionImage, outputDir + "gradient_direction.tiff");
		System.out.println("finished!");

		System.out.print("Getting gradient magnitude... ");
		PlanarImage edgeImage = edgeDetector.getGradientMagnitude(filteredImage, false);
		util.writeToFile(edgeImage, outputDir + "gradient_magnitude.tiff");
		System.out.println("finished!");

		System.out.print("Suppressing non maximum magnitudes along edge direction... ");
		PlanarImage dirMaxMagImage = edgeDetector
				.suppressNonMaximaAlongEdgeDirection(edgeImage,
						gradiantDirectionImage);
		util.writeToFile(dirMaxMagImage, outputDir + "gradient_maximum_magnitude.tiff");
		System.out.println("finished!");

		System.out.print("Thresholding1... ");
		// Both thresholds are applied separately to the same suppressed image, so the gap filling
		// below receives two binary levels of one edge map.
		PlanarImage lowerThresholdImage = imageProcessor.getThresholdImage(
				dirMaxMagImage, 0.05);
		util.writeToFile(lowerThresholdImage, outputDir + "lower_threshold_image.tiff");
		System.out.println("finished!");

		System.out.print("Thresholding2... ");
		PlanarImage upperThresholdImage = imageProcessor.getThresholdImage(dirMaxMagImage, 0.1);
		util.writeToFile(upperThresholdImage, outputDir + "upper_threshold_image.tiff");
		System.out.println("finished!");

		System.out.print("Gap filling... ");
		// Gap filling combines both threshold images, guided by the gradient directions computed
		// earlier.
		PlanarImage gapFilledImage = edgeDetector.gapFillingByThresholdMerging(lowerThresholdImage,
				upperThresholdImage, gradiantDirectionImage);
		util.writeToFile(gapFilledImage, outputDir + "gap_filled_image.tiff");
		System.out.println("finished!");

		System.out.print("Edge merging... ");
		PlanarImage mergedEdgeImage = edgeDetector.gapFillingByBandMerging(gapFilledImage);
		util.writeToFile(mergedEdgeImage, outputDir + "merged_edge_image.tiff");
		System.out.println("finished!");
		System.out.println("Canny Edge Detection Finished!");
	}
}
