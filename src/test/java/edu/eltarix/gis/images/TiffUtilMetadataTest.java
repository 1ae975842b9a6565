/*
 * Writes minimal one-pixel little-endian GeoTIFFs byte by byte through geoTiff and checks that
 * TiffUtil.readMetaDataTest returns the EPSG code, tie points and pixel spacing, including the
 * fallback to key 2048 and a user-defined code giving null.
 */
package edu.eltarix.gis.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TiffUtilMetadataTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int SHORT = 3, LONG = 4, DOUBLE = 12;

	private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
		b.putShort((short) tag).putShort((short) type).putInt(count);
		// A lone SHORT fills the first two bytes of the four-byte value field; anything else is a
		// LONG value or an offset.
		if (type == SHORT && count == 1) {
			b.putShort((short) value).putShort((short) 0);
		} else {
			b.putInt(value);
		}
	}

	/** A 1 x 1 8-bit grey little-endian GeoTIFF; keys holds (keyID, value) pairs. */
	private File geoTiff(double[] scale, double[] tiePoints, int... keys) throws IOException {
		// GeoKey directory: version 1, revision 1, minor 0, key count, then four shorts per key
		// (ID, location 0 for an inline value, count 1, value).
		int[] dir = new int[4 + 2 * keys.length];
		dir[0] = 1;
		dir[1] = 1;
		dir[3] = keys.length / 2;
		for (int k = 0; k < keys.length / 2; k++) {
			dir[4 + 4 * k] = keys[2 * k];
			dir[6 + 4 * k] = 1;
			dir[7 + 4 * k] = keys[2 * k + 1];
		}
		// Header 8, entry count 2, twelve 12-byte entries and next-IFD offset 4 put the arrays at
		// byte 158; with three scale values the tie points start at 182.
		int scaleAt = 8 + 2 + 12 * 12 + 4;
		int tieAt = scaleAt + 8 * scale.length;
		int dirAt = tieAt + 8 * tiePoints.length;
		int pixelAt = dirAt + 2 * dir.length;
		ByteBuffer b = ByteBuffer.allocate(pixelAt + 1).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 12);
		entry(b, 256, SHORT, 1, 1);
		entry(b, 257, SHORT, 1, 1);
		entry(b, 258, SHORT, 1, 8);
		entry(b, 259, SHORT, 1, 1);
		entry(b, 262, SHORT, 1, 1);
		entry(b, 273, LONG, 1, pixelAt);
		entry(b, 277, SHORT, 1, 1);
		entry(b, 278, SHORT, 1, 1);
		entry(b, 279, LONG, 1, 1);
		entry(b, 33550, DOUBLE, scale.length, scaleAt);
		entry(b, 33922, DOUBLE, tiePoints.length, tieAt);
		entry(b, 34735, SHORT, dir.length, dirAt);
		b.putInt(0);
		for (double d : scale) {
			b.putDouble(d);
		}
		for (double d : tiePoints) {
			b.putDouble(d);
		}
		for (int s : dir) {
			b.putShort((short) s);
		}
		File file = folder.newFile();
		Files.write(file.toPath(), b.array());
		return file;
	}

	@Test
	public void readsCodeTiePointsAndSpacing() throws IOException {
		double[] scale = { 15, 20, 0 };
		double[] tiePoints = { 0, 0, 0, 500000, 4000000, 0 };
		// Key 3072 carries 32633, which must come back as that string.
		File file = geoTiff(scale, tiePoints, 1024, 1, 1025, 1, 3072, 32633);

		GeoCode code = new TiffUtil().readMetaDataTest(file.getPath());

		assertEquals("32633", code.getEPSGCode());
		assertArrayEquals(tiePoints, code.getTiePoints(), 0);
		assertArrayEquals(scale, code.getPixelSpacing(), 0);
	}

	@Test
	public void codeOnlyUnderKey2048IsReadThroughIt() throws IOException {
		File file = geoTiff(new double[] { 1, 1, 0 }, new double[6], 1024, 2, 2048, 4326);

		assertEquals("4326", new TiffUtil().readMetaDataTest(file.getPath()).getEPSGCode());
	}

	@Test
	public void userDefinedCodeGivesNoEPSGCode() throws IOException {
		// 32767 under key 3072 must yield no code.
		File file = geoTiff(new double[] { 1, 1, 0 }, new double[6], 1024, 1, 3072, 32767);

		assertNull(new TiffUtil().readMetaDataTest(file.getPath()).getEPSGCode());
	}
}
