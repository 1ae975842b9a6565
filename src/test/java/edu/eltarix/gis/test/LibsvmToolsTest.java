package edu.eltarix.gis.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The converters write beside their input, named after it without its last four characters. */
public class LibsvmToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	private List<String> read(String name) throws IOException {
		return Files.readAllLines(new File(folder.getRoot(), name).toPath());
	}

	/**
	 * Each of the twelve class names in column 3 becomes its label 1..12 in both files; an
	 * unclassified row goes to the full file only, as 0. Columns 4 on are features 1 on.
	 */
	@Test
	public void eCognitionClassNamesBecomeLabels() throws IOException {
		String[] names = { "airport", "bare field", "crops", "forest", "golf course", "hd built-up",
				"hd built-up blue roofs", "hd built-up high rise", "ld built-up", "park", "road", "water" };
		List<String> rows = new ArrayList<String>();
		List<String> labelled = new ArrayList<String>();
		rows.add("id;x;y;class;f1;f2");
		rows.add("0;5;5;unclassified;0.5;7");
		for (int k = 1; k <= names.length; k++) {
			rows.add(k + ";5;5;" + names[k - 1] + ";" + k + ".5;-" + k);
			labelled.add(k + " 1:" + k + ".5 2:-" + k + " ");
		}
		ECognitionToLIBSVM.main(new String[] { write("objects.csv", rows.toArray(new String[0])).getPath() });

		assertEquals(labelled, read("objects_train.libsvm"));
		labelled.add(0, "0 1:0.5 2:7 ");
		assertEquals(labelled, read("objects.libsvm"));
	}

	/** A segment .csv: class -1 is written as 0, others as they are; area and perimeter are left out. */
	@Test
	public void segmentTableBecomesLibsvm() throws IOException {
		File csv = write("segments.csv", "id;class_id;perimeter;area;mean_b0;var_b0",
				"IDPair{id1=1|id2=2};-1;40.0;100.0;3.5;0.2", "IDPair{id1=3|id2=4};2;80.0;400.0;9.0;1.5");
		FormatConverterToLIBSVM.main(new String[] { csv.getPath() });

		assertEquals(Arrays.asList("0 1:3.5 2:0.2 ", "2 1:9.0 2:1.5 "), read("segments.libsvm"));
	}

	/** Line n of the result replaces column 1 of data row n; the header is kept as it is. */
	@Test
	public void svmResultReplacesTheClassColumn() throws IOException {
		File csv = write("segments.csv", "id;class_id;area", "a;-1;100.0", "b;-1;400.0");
		MergeSVMResultWithData.main(new String[] { csv.getPath(), write("result.txt", "3", "5").getPath() });

		assertEquals(Arrays.asList("id;class_id;area", "a;3;100.0;", "b;5;400.0;"), read("segments_svm.csv"));
	}

	/** What the tool prints to System.err while it runs. */
	private String errorsOf(Runnable tool) {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			tool.run();
		} finally {
			System.setErr(err);
		}
		return buffer.toString();
	}

	/** A row short of its class column, a label that is no number, or a missing result file is reported. */
	@Test
	public void failuresAreReported() throws IOException {
		final String objects = write("objects.csv", "id;x;y;class;f1", "0;5;5;forest;0.5", "1;5;5").getPath();
		assertTrue(errorsOf(() -> ECognitionToLIBSVM.main(new String[] { objects }))
				.contains("ArrayIndexOutOfBoundsException"));

		final String segments = write("segments.csv", "id;class_id;perimeter;area;mean_b0", "a;x;40.0;100.0;3.5").getPath();
		assertTrue(errorsOf(() -> FormatConverterToLIBSVM.main(new String[] { segments }))
				.contains("NumberFormatException"));

		final String missing = new File(folder.getRoot(), "result.txt").getPath();
		assertTrue(errorsOf(() -> MergeSVMResultWithData.main(new String[] { segments, missing }))
				.contains("FileNotFoundException"));
	}
}
