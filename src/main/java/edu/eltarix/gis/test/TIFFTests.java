/*
 * Prints TIFF metadata and GeoTIFF information for a fixed image. main runs only
 * readMetaDataTest1. That method takes the first reader ImageIO registers for "tiff", prints the
 * image metadata in each format it offers, then prints the model tie points and the geokey count
 * through GeoTiffIIOMetadataAdapter. readMetaDataTest2 builds the jai-imageio TIFF reader directly
 * and prints only the geokey count.
 */
package edu.eltarix.gis.test;

import com.github.jaiimageio.plugins.tiff.TIFFImageReadParam;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReader;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi;

import edu.eltarix.gis.images.GeoTiffIIOMetadataAdapter;
import edu.eltarix.gis.images.IIOExampleUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

public class TIFFTests {

	public static void main(String[] args) {
		String path = "./data/shanghai/" + "HJ1A-CCD1-448-76-20100502-L20000299522-1.TIF";
		readMetaDataTest1(path);
	}

	public static void readMetaDataTest2(String path) {
		ImageInputStream input = null;
		try {
			// createImageInputStream returns null instead of throwing when no stream provider
			// fits, so null is turned into an IOException and reported the same way.
			input = ImageIO.createImageInputStream(new File(path));
			if (input == null)
				throw new IOException("Cannot open " + path);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Building the reader from its provider ties this test to the jai-imageio reader, whatever
		// TIFF readers ImageIO has registered.
		TIFFImageReaderSpi readerSpi = new TIFFImageReaderSpi();
		TIFFImageReader reader = new TIFFImageReader(readerSpi);

		reader.setInput(input);

		try {
			IIOMetadata imageMeta = reader.getImageMetadata(0);
			GeoTiffIIOMetadataAdapter geometa = new GeoTiffIIOMetadataAdapter(
					imageMeta);
			System.out.println("No of geokeys: " + geometa.getNumGeoKeys());
			reader.dispose();
			input.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	public static void readMetaDataTest1(String path) {
		try {
			Iterator readers = ImageIO.getImageReadersByFormatName("tiff");
			ImageReader reader = null;
			// When no tiff reader is registered, this RuntimeException is not caught by the
			// IOException handler and propagates out of the method.
			if (readers != null && readers.hasNext()) {
				reader = (ImageReader) readers.next();
			} else {
				throw new RuntimeException("No readers for " + path);
			}

			ImageInputStream input = ImageIO.createImageInputStream(new File(
					path));
			if (input == null)
				throw new IOException("Cannot open " + path);
			reader.setInput(input);

			new TIFFImageReadParam();

			// Index 0 selects the first image in the file; a null result goes to the else branch.
			IIOMetadata imageMeta = reader.getImageMetadata(0);
			if (imageMeta != null) {

				String[] metadataFormatNames = imageMeta
						.getMetadataFormatNames();
				if (metadataFormatNames != null) {
					// Each format name the metadata supports gets its own printed tree.
					for (int j = 0; j < metadataFormatNames.length; j++) {
						System.out.println("\n--- Stream metadata --- "
								+ metadataFormatNames[j] + "\n");
						IIOExampleUtils.printMetadata(imageMeta,
								metadataFormatNames[j]);
					}
				}
				GeoTiffIIOMetadataAdapter geometa = new GeoTiffIIOMetadataAdapter(
						imageMeta);
				double[] tiePoints = geometa.getModelTiePoints();
				System.out.println("TiePoints:");
				for (int i = 0; i < tiePoints.length; i++) {
					System.out.println(tiePoints[i]);
				}

				System.out.println("No of geokeys: " + geometa.getNumGeoKeys());

			} else {
				System.out.println("No meta data in image found!");
			}
			reader.dispose();
			input.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
