package edu.eltarix.gis.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi;
import com.github.jaiimageio.plugins.tiff.GeoTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.plugins.tiff.TIFFTag;

import edu.eltarix.gis.io.ShapeWriter;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

public class ProjectProcessorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 60 x 40, three bands, 15 pixel wide stripes dark, bright, dark, bright, a little pattern; 10 m pixels. */
	private File geoTiff() throws IOException {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_3BYTE_BGR);
		WritableRaster raster = image.getRaster();
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 60; x++)
				for (int b = 0; b < 3; b++)
					raster.setSample(x, y, b, (x / 15 % 2 == 0 ? 60 : 180) + (x * 7 + y * 11) % 9 + b);
		ImageWriter writer = new TIFFImageWriterSpi().createWriterInstance();
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null));
		// pixel scale, tie point (pixel 0,0 at 500000, 4000000), GeoKeys with EPSG 32633 under key 3072
		GeoTIFFTagSet geo = GeoTIFFTagSet.getInstance();
		dir.addTIFFField(new TIFFField(geo.getTag(33550), TIFFTag.TIFF_DOUBLE, 3, new double[] { 10, 10, 0 }));
		dir.addTIFFField(new TIFFField(geo.getTag(33922), TIFFTag.TIFF_DOUBLE, 6,
				new double[] { 0, 0, 0, 500000, 4000000, 0 }));
		dir.addTIFFField(new TIFFField(geo.getTag(34735), TIFFTag.TIFF_SHORT, 8,
				new char[] { 1, 1, 0, 1, 3072, 0, 1, 32633 }));
		File file = new File(folder.getRoot(), "image.tif");
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(new IIOImage(image, null, dir.getAsMetadata()));
		}
		return file;
	}

	/** Three 6 x 6 squares of class 1 on the first stripe, three of class 2 on the second, in map units. */
	private File trainingSquares() {
		int[][] squares = { { 2, 4, 1 }, { 2, 28, 1 }, { 6, 16, 1 }, { 17, 4, 2 }, { 17, 28, 2 }, { 21, 16, 2 } };
		ConcurrentHashMap<IDPair, Segment> map = new ConcurrentHashMap<IDPair, Segment>();
		for (int i = 0; i < squares.length; i++) {
			Segment s = new Segment(new IDPair(i, i), 3, new Area(new Rectangle(squares[i][0], squares[i][1], 6, 6)));
			s.setClassID(squares[i][2]);
			map.put(s.getKey(), s);
		}
		File file = new File(folder.getRoot(), "training.shp");
		new ShapeWriter(map, "the_geom:Polygon:srid=32633,id:String,perimeter:Double,area:Double,class:Integer",
				new AffineTransform(10, 0, 0, 10, 500000, 0), -400, 4000400).writeToFile(file);
		return file;
	}

	/**
	 * The sample project's parameters with a training file: segments from Canny edges and region
	 * growing, the segments under the squares take their classes, the grid search picks C and
	 * gamma, and every segment lying in one stripe is predicted by its brightness, on the untrained
	 * stripes too.
	 */
	@Test
	public void computedSegmentsAreClassifiedFromTrainingPolygons() throws IOException {
		File out = new File(folder.getRoot(), "segments.shp");
		String project = new String(Files.readAllBytes(Paths.get("data/sample_project.xml")), "UTF-8")
				.replace("data/sample.tif", geoTiff().getPath())
				.replace("<trainingSamples></trainingSamples>",
						"<trainingSamples>" + trainingSquares().getPath() + "</trainingSamples>")
				.replace("data/out/sample_segments.shp", out.getPath());
		File projectFile = folder.newFile("project.xml");
		Files.write(projectFile.toPath(), project.getBytes("UTF-8"));

		ProjectProcessor.main(new String[] { projectFile.getPath() });

		List<String> rows = Files.readAllLines(new File(folder.getRoot(), "segments.csv").toPath());
		List<String> libsvm = Files.readAllLines(new File(folder.getRoot(), "segments_train.libsvm").toPath());
		// every segment now has a class, so each is a training line: class, then 3 bands x 2
		assertEquals(rows.size() - 1, libsvm.size());
		int untrained = 0;
		for (int i = 1; i < rows.size(); i++) {
			String[] row = rows.get(i).split(";");
			assertTrue(libsvm.get(i - 1), libsvm.get(i - 1).matches(row[1] + " 1:\\S+ (\\d:\\S+ ){4}6:\\S+ "));
			if (Double.parseDouble(row[5]) > 100) continue; // straddles two stripes
			assertEquals(rows.get(i), Double.parseDouble(row[4]) < 120 ? "1" : "2", row[1]);
			// a segment's key is one of its pixels, x first
			untrained += row[0].matches(".*id1=[3-5]\\d\\|.*") ? 1 : 0;
		}
		assertTrue("segments on the untrained stripes: " + untrained, untrained > 1);
	}
}
