/*
 * Stand-in for GeoTools: writes features as an ESRI shapefile. The geometry attribute goes to
 * the .shp (polygon records, shape type 5) and the .shx (record offsets); the other attributes go
 * to the .dbf (dBASE III): String as a character field as wide as the longest value, Double as
 * a numeric field with 15 decimals, Integer as a numeric field without decimals.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeatureType;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateArrays;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

final class ShapefileWriter {

	static final int FILE_CODE = 9994;
	static final int VERSION = 1000;
	static final int POLYGON = 5;
	static final int HEADER_BYTES = 100;

	private static final int DOUBLE_WIDTH = 24;
	private static final int DOUBLE_DECIMALS = 15;
	/** Wide enough for any int, sign included. */
	private static final int INTEGER_WIDTH = 11;

	private ShapefileWriter() {
	}

	static void write(File shp, File shx, File dbf, SimpleFeatureType type, List<Feature> features)
			throws IOException {
		int geometryIndex = type.getGeometryIndex();
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<ByteBuffer> records = new ArrayList<ByteBuffer>();
		Envelope extent = new Envelope();
		int shpBytes = HEADER_BYTES;
		for (Feature feature : features) {
			List<Object> row = new ArrayList<Object>();
			for (Property property : feature.getProperties()) {
				row.add(property.getValue());
			}
			Geometry geometry = (Geometry) row.remove(geometryIndex);
			rows.add(row);
			ByteBuffer record = polygonRecord(geometry);
			records.add(record);
			extent.expandToInclude(geometry.getEnvelopeInternal());
			shpBytes += 8 + record.capacity();
		}

		ByteBuffer shpOut = header(shpBytes, extent);
		ByteBuffer shxOut = header(HEADER_BYTES + 8 * records.size(), extent);
		for (int i = 0; i < records.size(); i++) {
			ByteBuffer record = records.get(i);
			shxOut.putInt(shpOut.position() / 2).putInt(record.capacity() / 2);
			shpOut.putInt(i + 1).putInt(record.capacity() / 2).put(record.array());
		}
		Files.write(shp.toPath(), shpOut.array());
		Files.write(shx.toPath(), shxOut.array());

		List<String> names = new ArrayList<String>();
		List<Class<?>> bindings = new ArrayList<Class<?>>();
		for (int i = 0; i < type.getAttributeCount(); i++) {
			if (i != geometryIndex) {
				names.add(type.getAttributeName(i));
				bindings.add(type.getAttributeBinding(i));
			}
		}
		Files.write(dbf.toPath(), dbf(names, bindings, rows));
	}

	/** The 100-byte header of .shp and .shx; the buffer is big-endian and sized fileBytes. */
	private static ByteBuffer header(int fileBytes, Envelope extent) {
		ByteBuffer out = ByteBuffer.allocate(fileBytes);
		out.putInt(FILE_CODE).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(fileBytes / 2);
		out.order(ByteOrder.LITTLE_ENDIAN).putInt(VERSION).putInt(POLYGON);
		if (extent.isNull()) {
			out.put(new byte[32]);
		} else {
			out.putDouble(extent.getMinX()).putDouble(extent.getMinY());
			out.putDouble(extent.getMaxX()).putDouble(extent.getMaxY());
		}
		// No z and m ranges.
		out.put(new byte[32]);
		return out.order(ByteOrder.BIG_ENDIAN);
	}

	/**
	 * The content of a polygon record (little-endian): every polygon's shell clockwise, then its
	 * holes counter-clockwise, as the format wants.
	 */
	private static ByteBuffer polygonRecord(Geometry geometry) {
		List<Coordinate[]> rings = new ArrayList<Coordinate[]>();
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			// Every geometry must be a Polygon or made of Polygons, since the cast fails
			// otherwise, whereas GeoTools also writes point and line shapefiles.
			Polygon polygon = (Polygon) geometry.getGeometryN(i);
			rings.add(oriented(polygon.getExteriorRing().getCoordinates(), false));
			for (int j = 0; j < polygon.getNumInteriorRing(); j++) {
				rings.add(oriented(polygon.getInteriorRingN(j).getCoordinates(), true));
			}
		}
		int points = 0;
		for (Coordinate[] ring : rings) {
			points += ring.length;
		}
		ByteBuffer out = ByteBuffer.allocate(44 + 4 * rings.size() + 16 * points).order(ByteOrder.LITTLE_ENDIAN);
		Envelope box = geometry.getEnvelopeInternal();
		out.putInt(POLYGON);
		out.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
		out.putInt(rings.size()).putInt(points);
		int start = 0;
		for (Coordinate[] ring : rings) {
			out.putInt(start);
			start += ring.length;
		}
		for (Coordinate[] ring : rings) {
			for (Coordinate c : ring) {
				out.putDouble(c.x).putDouble(c.y);
			}
		}
		return out;
	}

	private static Coordinate[] oriented(Coordinate[] ring, boolean counterClockwise) {
		if (CGAlgorithms.isCCW(ring) == counterClockwise) {
			return ring;
		}
		Coordinate[] reversed = ring.clone();
		CoordinateArrays.reverse(reversed);
		return reversed;
	}

	private static byte[] dbf(List<String> names, List<Class<?>> bindings, List<List<Object>> rows)
			throws IOException {
		int fields = names.size();
		char[] kinds = new char[fields];
		int[] widths = new int[fields];
		int[] decimals = new int[fields];
		for (int f = 0; f < fields; f++) {
			if (bindings.get(f) == String.class) {
				kinds[f] = 'C';
				widths[f] = 1;
				for (List<Object> row : rows) {
					if (row.get(f) != null) {
						widths[f] = Math.max(widths[f], Math.min(254, row.get(f).toString().length()));
					}
				}
			} else if (bindings.get(f) == Double.class) {
				kinds[f] = 'N';
				widths[f] = DOUBLE_WIDTH;
				decimals[f] = DOUBLE_DECIMALS;
			} else {
				kinds[f] = 'N';
				widths[f] = INTEGER_WIDTH;
			}
		}
		int recordBytes = 1;
		for (int width : widths) {
			recordBytes += width;
		}
		int headerBytes = 32 + 32 * fields + 1;
		ByteBuffer out = ByteBuffer.allocate(headerBytes + recordBytes * rows.size() + 1)
				.order(ByteOrder.LITTLE_ENDIAN);
		LocalDate today = LocalDate.now();
		out.put((byte) 3).put((byte) (today.getYear() - 1900)).put((byte) today.getMonthValue())
				.put((byte) today.getDayOfMonth());
		out.putInt(rows.size()).putShort((short) headerBytes).putShort((short) recordBytes);
		out.put(new byte[20]);
		for (int f = 0; f < fields; f++) {
			byte[] name = Arrays.copyOf(names.get(f).getBytes(StandardCharsets.ISO_8859_1), 11);
			// Names have at most 10 characters and end with a zero byte.
			name[10] = 0;
			out.put(name).put((byte) kinds[f]).put(new byte[4]);
			out.put((byte) widths[f]).put((byte) decimals[f]).put(new byte[14]);
		}
		out.put((byte) 0x0D);
		for (List<Object> row : rows) {
			out.put((byte) ' ');
			for (int f = 0; f < fields; f++) {
				out.put(text(row.get(f), kinds[f], widths[f], decimals[f]).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		out.put((byte) 0x1A);
		return out.array();
	}

	/** A value as field text: characters left-aligned, numbers right-aligned, blank for null. */
	private static String text(Object value, char kind, int width, int decimals) throws IOException {
		if (value == null) {
			return " ".repeat(width);
		}
		String text = value.toString();
		if (kind == 'C') {
			return String.format("%-" + width + "s", text.length() > width ? text.substring(0, width) : text);
		}
		if (decimals > 0) {
			// Fewer decimals where the number is too large for the field.
			int d = decimals;
			text = String.format(Locale.ROOT, "%." + d + "f", value);
			while (text.length() > width && d > 0) {
				d--;
				text = String.format(Locale.ROOT, "%." + d + "f", value);
			}
		}
		if (text.length() > width) {
			throw new IOException(value + " does not fit a numeric field of width " + width);
		}
		return String.format("%" + width + "s", text);
	}
}
