/*
 * Stand-in for GeoTools: reads an ESRI shapefile. Each feature holds the geometry of a .shp
 * record ("the_geom", a JTS Polygon, or a MultiPolygon for several shells) followed by the fields
 * of the matching .dbf record: character fields as trimmed strings, numeric fields with decimals
 * as Double, without decimals as Integer (Long if too large).
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

final class ShapefileReader {

	private static final GeometryFactory FACTORY = new GeometryFactory();

	private ShapefileReader() {
	}

	/** The extent of all shapes, from the .shp header. */
	static ReferencedEnvelope readBounds(File shp) throws IOException {
		byte[] header;
		try (InputStream in = Files.newInputStream(shp.toPath())) {
			header = in.readNBytes(ShapefileWriter.HEADER_BYTES);
		}
		ByteBuffer little = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		return new ReferencedEnvelope(little.getDouble(36), little.getDouble(52), little.getDouble(44),
				little.getDouble(60));
	}

	static SimpleFeatureCollection readFeatures(File shp, File dbf) throws IOException {
		byte[] shapes = Files.readAllBytes(shp.toPath());
		ByteBuffer big = ByteBuffer.wrap(shapes);
		ByteBuffer little = ByteBuffer.wrap(shapes).order(ByteOrder.LITTLE_ENDIAN);
		List<Geometry> geometries = new ArrayList<Geometry>();
		for (int at = ShapefileWriter.HEADER_BYTES; at < shapes.length; at += 8 + 2 * big.getInt(at + 4)) {
			geometries.add(shape(little, at + 8));
		}

		byte[] table = Files.readAllBytes(dbf.toPath());
		ByteBuffer header = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
		int headerBytes = header.getShort(8) & 0xFFFF;
		int recordBytes = header.getShort(10) & 0xFFFF;
		List<String> names = new ArrayList<String>();
		List<Class<?>> bindings = new ArrayList<Class<?>>();
		names.add("the_geom");
		bindings.add(Geometry.class);
		List<Character> kinds = new ArrayList<Character>();
		List<Integer> widths = new ArrayList<Integer>();
		List<Integer> decimals = new ArrayList<Integer>();
		for (int at = 32; table[at] != 0x0D; at += 32) {
			int length = 0;
			while (length < 11 && table[at + length] != 0) {
				length++;
			}
			char kind = (char) table[at + 11];
			int decimalCount = table[at + 17] & 0xFF;
			names.add(new String(table, at, length, StandardCharsets.ISO_8859_1));
			kinds.add(kind);
			widths.add(table[at + 16] & 0xFF);
			decimals.add(decimalCount);
			bindings.add(kind == 'C' ? String.class : decimalCount == 0 ? Integer.class : Double.class);
		}
		SimpleFeatureType type = new SimpleFeatureType(names.toArray(new String[0]), bindings.toArray(new Class<?>[0]));

		SimpleFeatureCollection features = FeatureCollections.newCollection();
		for (int r = 0; r < geometries.size(); r++) {
			List<Object> values = new ArrayList<Object>();
			values.add(geometries.get(r));
			// Past the deletion flag.
			int at = headerBytes + r * recordBytes + 1;
			for (int f = 0; f < kinds.size(); f++) {
				String text = new String(table, at, widths.get(f), StandardCharsets.ISO_8859_1).trim();
				values.add(value(text, kinds.get(f), decimals.get(f)));
				at += widths.get(f);
			}
			features.add(new SimpleFeature(type, values));
		}
		return features;
	}

	private static Object value(String text, char kind, int decimals) {
		// Fields other than N and F, such as dates ('D') and logicals ('L'), come back here as
		// their trimmed text, whereas GeoTools reads them as Date and Boolean values.
		if (kind != 'N' && kind != 'F') {
			return text;
		}
		// Blank or filled with '*': no value.
		if (text.isEmpty() || text.charAt(0) == '*') {
			return null;
		}
		if (decimals > 0) {
			return Double.valueOf(text);
		}
		long number = Long.parseLong(text);
		if (number == (int) number) {
			return Integer.valueOf((int) number);
		}
		return Long.valueOf(number);
	}

	/**
	 * The shape at the given record content offset: null for a null shape, else a polygon. Rings
	 * running clockwise are shells; each counter-clockwise ring is a hole of the smallest shell
	 * around it.
	 */
	private static Geometry shape(ByteBuffer little, int at) throws IOException {
		int shapeType = little.getInt(at);
		if (shapeType == 0) {
			return null;
		}
		if (shapeType != ShapefileWriter.POLYGON) {
			// Only null shapes and plain polygons are read here, whereas GeoTools also reads
			// points, multipoints, polylines and their Z and M variants.
			throw new IOException("Shape type " + shapeType + " is not read, only polygons (5)");
		}
		int parts = little.getInt(at + 36);
		int points = little.getInt(at + 40);
		int pointsAt = at + 44 + 4 * parts;
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<LinearRing> holes = new ArrayList<LinearRing>();
		for (int p = 0; p < parts; p++) {
			int start = little.getInt(at + 44 + 4 * p);
			int end = p + 1 < parts ? little.getInt(at + 48 + 4 * p) : points;
			Coordinate[] ring = new Coordinate[end - start];
			for (int i = 0; i < ring.length; i++) {
				int point = pointsAt + 16 * (start + i);
				ring[i] = new Coordinate(little.getDouble(point), little.getDouble(point + 8));
			}
			(CGAlgorithms.isCCW(ring) ? holes : shells).add(FACTORY.createLinearRing(ring));
		}

		List<List<LinearRing>> holesOfShell = new ArrayList<List<LinearRing>>();
		for (int s = 0; s < shells.size(); s++) {
			holesOfShell.add(new ArrayList<LinearRing>());
		}
		// A counter-clockwise ring inside no shell is taken as a shell of its own.
		List<LinearRing> orphans = new ArrayList<LinearRing>();
		for (LinearRing hole : holes) {
			int best = -1;
			for (int s = 0; s < shells.size(); s++) {
				if (CGAlgorithms.isPointInRing(hole.getCoordinateN(0), shells.get(s).getCoordinates())
						&& (best < 0 || shells.get(s).getEnvelopeInternal().getArea()
								< shells.get(best).getEnvelopeInternal().getArea())) {
					best = s;
				}
			}
			if (best < 0) {
				orphans.add(hole);
			} else {
				holesOfShell.get(best).add(hole);
			}
		}
		List<Polygon> polygons = new ArrayList<Polygon>();
		for (int s = 0; s < shells.size(); s++) {
			polygons.add(FACTORY.createPolygon(shells.get(s), holesOfShell.get(s).toArray(new LinearRing[0])));
		}
		for (LinearRing orphan : orphans) {
			polygons.add(FACTORY.createPolygon(orphan, null));
		}
		return FACTORY.buildGeometry(polygons);
	}
}
