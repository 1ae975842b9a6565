package edu.eltarix.gis.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TIFFTestsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What the tool prints on either stream. */
	private String printed(Runnable tool) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setErr(System.out);
		try {
			tool.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	/** The sample band's metadata is printed with its tie point and its three GeoKeys. */
	@Test
	public void printsTheMetadataOfTheSampleBand() {
		String printed = printed(() -> TIFFTests.main(new String[0]));
		assertTrue(printed, printed.contains("TiePoints:"));
		assertTrue(printed, printed.contains("No of geokeys: 3"));
	}

	/** A file that cannot be opened is reported by both readers, not handed on as a missing input. */
	@Test
	public void fileThatCannotBeOpenedIsReported() {
		final String missing = new File(folder.getRoot(), "missing.tif").getPath();
		assertTrue(printed(() -> TIFFTests.readMetaDataTest1(missing)).contains("Cannot open"));
		assertTrue(printed(() -> TIFFTests.readMetaDataTest2(missing)).contains("Cannot open"));
	}
}
