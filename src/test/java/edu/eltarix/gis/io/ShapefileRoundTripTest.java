/*
 * Writes segments to a shapefile with ShapeWriter, runs a whole project through
 * ProjectProcessor.main that imports them as its input segments, and compares the key, class,
 * perimeter and area columns of the resulting .csv. The project's image is a hand-built GeoTIFF
 * whose 10-unit pixels scale each length by 10 and each area by 100. A second test checks that a
 * write into a missing folder surfaces as UncheckedIOException.
 */
package edu.eltarix.gis.io;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.eltarix.gis.processing.ProjectProcessor;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

public class ShapefileRoundTripTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A 6 x 4 grey GeoTIFF, 10 map units per pixel, top left at (500000, 4000000), EPSG 32633.
	 */
	private File geoTiff() throws IOException {
		// GeoKey directory: version 1, revision 1, minor 0, one key, then key 3072 stored inline
		// with count 1.
		short[] keys = { 1, 1, 0, 1, 3072, 0, 1, 32633 };
		// Header, entry count, twelve entries and next-IFD offset end at byte 158, where the three
		// scale doubles start.
		int scaleAt = 8 + 2 + 12 * 12 + 4;
		int tieAt = scaleAt + 3 * 8;
		int keysAt = tieAt + 6 * 8;
		int pixelAt = keysAt + 2 * keys.length;
		// The 24 zero bytes after the arrays are the 6 x 4 pixel strip.
		ByteBuffer b = ByteBuffer.allocate(pixelAt + 24).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 12);
		int[][] entries = { { 256, 3, 1, 6 }, { 257, 3, 1, 4 }, { 258, 3, 1, 8 }, { 259, 3, 1, 1 },
				{ 262, 3, 1, 1 }, { 273, 4, 1, pixelAt }, { 277, 3, 1, 1 }, { 278, 3, 1, 4 }, { 279, 4, 1, 24 },
				{ 33550, 12, 3, scaleAt }, { 33922, 12, 6, tieAt }, { 34735, 3, keys.length, keysAt } };
		for (int[] e : entries) {
			// Every value is written as four bytes; in little-endian order a single SHORT still
			// lands in the first two, where a reader looks for it.
			b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]).putInt(e[3]);
		}
		b.putInt(0);
		// Three scale values, then one tie point mapping pixel (0, 0) to (500000, 4000000).
		for (double d : new double[] { 10, 10, 0, 0, 0, 0, 500000, 4000000, 0 }) {
			b.putDouble(d);
		}
		for (short s : keys) {
			b.putShort(s);
		}
		File file = folder.newFile("image.tif");
		Files.write(file.toPath(), b.array());
		return file;
	}

	private static Segment segment(int id, int classID, Area area, double mean) {
		Segment s = new Segment(new IDPair(id, id), 1, area);
		s.setClassID(classID);
		s.setSpectralMean(new double[] { mean });
		s.setSpectralVariance(new double[] { mean / 10 });
		return s;
	}

	/** An element; ProjectReader wants blanks between elements, none around text. */
	private static String el(String name, String... children) {
		return "<" + name + "> " + String.join(" ", children) + " </" + name + ">";
	}

	private static String text(String name, String text) {
		return "<" + name + ">" + text + "</" + name + ">";
	}

	/** Rows of a ShapeWriter .csv cut to key;class_id;perimeter;area. */
	private static Set<String> rows(File csv) throws IOException {
		List<String> lines = Files.readAllLines(csv.toPath());
		Set<String> rows = new HashSet<String>();
		// Skips the header line.
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split(";");
			rows.add(f[0] + ";" + f[1] + ";" + f[2] + ";" + f[3]);
		}
		return rows;
	}

	/**
	 * Segments written by ShapeWriter come back through ProjectProcessor's input segment import
	 * with their keys, classes, holes and areas, now in the image's map units.
	 */
	@Test
	public void segmentsSurviveShapefileExportAndProjectImport() throws IOException {
		Area ring = new Area(new Rectangle(0, 0, 6, 4));
		// A 6 x 4 block with a 2 x 2 hole: area 20 and perimeter 20 + 8 = 28 pixels, hence 2000
		// and 280 in map units.
		ring.subtract(new Area(new Rectangle(1, 1, 2, 2)));
		ConcurrentHashMap<IDPair, Segment> segments = new ConcurrentHashMap<IDPair, Segment>();
		segments.put(new IDPair(7, 7), segment(7, 3, ring, 20));
		// Class -1 must survive too; this square fills the ring's hole exactly.
		segments.put(new IDPair(12, 12), segment(12, -1, new Area(new Rectangle(1, 1, 2, 2)), 200));
		File in = new File(folder.getRoot(), "in.shp");
		// Pixel units, y flipped so that the 4 rows run upwards.
		new ShapeWriter(segments, "the_geom:Polygon:srid=32633,id:String,perimeter:Double,area:Double,class:Integer",
				new AffineTransform(), 4, 0).writeToFile(in);

		File out = new File(folder.getRoot(), "out.shp");
		String empty = text("p", "");
		String no = text("b", "false");
		String one = el("w", text("v", "1"));
		// Paths in reading order: image, empty training samples, empty class description, output,
		// and the input segments to import; every parameter is false, zero or a single weight of
		// 1.
		String project = el("projects", el("project", el("info", text("t", "t"), text("d", "d")),
				el("paths", text("p", geoTiff().getPath()), empty, empty, text("p", out.getPath()),
						text("p", in.getPath())),
				el("parameters", el("image", no), el("edge", no, text("v", "0"), text("v", "0")),
						el("segment", no, no, no, text("v", "0"), text("v", "0"), one, one),
						el("class", one, one))));
		File projectFile = folder.newFile("project.xml");
		Files.write(projectFile.toPath(), project.getBytes("UTF-8"));

		ProjectProcessor.main(new String[] { projectFile.getPath() });

		Set<String> expected = new HashSet<String>();
		expected.add("IDPair{id1=7|id2=7};3;280.0;2000.0");
		expected.add("IDPair{id1=12|id2=12};-1;80.0;400.0");
		// The .csv lands beside out.shp; keys are IDPair's text form, and the 2 x 2 square gives
		// 80 and 400.
		assertEquals(expected, rows(new File(folder.getRoot(), "out.csv")));
	}

	/** A shapefile that cannot be written, here in a folder that does not exist, is reported to the caller. */
	@Test(expected = UncheckedIOException.class)
	public void unwritableShapefileFails() {
		ConcurrentHashMap<IDPair, Segment> segments = new ConcurrentHashMap<IDPair, Segment>();
		segments.put(new IDPair(1, 1), segment(1, 2, new Area(new Rectangle(0, 0, 2, 2)), 50));
		new ShapeWriter(segments, "the_geom:Polygon:srid=32633,id:String,perimeter:Double,area:Double,class:Integer",
				new AffineTransform(), 2, 0).writeToFile(new File(folder.getRoot(), "missing/out.shp"));
	}
}
