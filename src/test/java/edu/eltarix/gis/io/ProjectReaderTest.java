/*
 * Checks ProjectReader against XML files: one whose element names are arbitrary, so only element
 * order decides each value, and the bundled sample project, whose descriptor must also survive
 * Java serialization intact.
 */
package edu.eltarix.gis.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.eltarix.gis.processing.ProjectProcessDescriptor;
import edu.eltarix.gis.processing.SegmentParameter;

public class ProjectReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two projects whose elements all bear meaningless names: each value is taken from its
	 * position (info, paths, then image, edge, segment and class parameters).
	 */
	@Test
	public void readsEveryProjectByPosition() throws IOException {
		// %1$d puts the project number into each copy, so %1$d.5 becomes 1.5 or 2.5; the last path
		// is empty and the booleans are written TRUE, no and true.
		String project = "<p> <i> <a>title %1$d</a> <a>about %1$d</a> </i>"
				+ " <i> <a>image%1$d.tif</a> <a>train.shp</a> <a>classes.txt</a> <a>out%1$d.shp</a> <a></a> </i>"
				+ " <i> <i> <a>true</a> </i> <i> <a>false</a> <a>%1$d.5</a> <a>0.2</a> </i>"
				+ " <i> <a>TRUE</a> <a>no</a> <a>true</a> <a>20</a> <a>200</a> <i> <a>1</a> <a>2</a> <a>0</a> </i>"
				+ " <i> <a>0.5</a> </i> </i> <i> <i> <a>-5</a> <a>15</a> <a>2</a> </i> <i> <a>0.25</a> </i> </i> </i> </p>";
		File file = folder.newFile("projects.xml");
		// Two copies under a root element, with blanks between elements and none around text.
		Files.write(file.toPath(),
				("<x> " + String.format(project, 1) + " " + String.format(project, 2) + " </x>").getBytes("UTF-8"));

		Vector<ProjectProcessDescriptor> projects = new ProjectReader(file.getPath()).read();

		// Both projects are read, in file order.
		assertEquals(2, projects.size());
		assertEquals("out1.shp", projects.get(0).getOutputSegmentPath());
		ProjectProcessDescriptor p = projects.get(1);
		assertEquals("title 2", p.getTitle());
		assertEquals("about 2", p.getDescription());
		assertEquals("image2.tif", p.getInputImagePath());
		assertEquals("train.shp", p.getTrainingSamplePath());
		assertEquals("classes.txt", p.getClassDesciptionPath());
		assertEquals("out2.shp", p.getOutputSegmentPath());
		// The empty fifth path comes back as an empty string.
		assertEquals("", p.getInputSegmentPath());
		assertTrue(p.getImageParameter().isEnhanceImage());
		assertFalse(p.getEdgeParameter().isUseCanny());
		assertEquals(2.5, p.getEdgeParameter().getLowThreshold(), 0);
		assertEquals(0.2, p.getEdgeParameter().getHighThreshold(), 0);
		SegmentParameter s = p.getSegmentParameter();
		// Case is ignored for TRUE, and no reads as false.
		assertTrue(s.isForceMinimumSize());
		assertFalse(s.isConstantThreshold());
		assertTrue(s.isHistogramThreshold());
		assertEquals(20, s.getMinimumSegmentSize());
		assertEquals(200, s.getMaximumSegmentSize());
		// A nested element of values becomes an array in its order.
		assertArrayEquals(new double[] { 1, 2, 0 }, s.getGrowingWeights(), 0);
		assertArrayEquals(new double[] { 0.5 }, s.getMergingWeights(), 0);
		// not in the file: no enhancement here, sequential, 8 processes
		assertFalse(s.isEnhanceInputImage());
		assertFalse(s.isParallelSegmentation());
		assertEquals(8, s.getNoOfParallelProcesses());
		// The last two groups come back as float arrays.
		assertArrayEquals(new float[] { -5, 15, 2 }, p.getClassParameter().getC(), 0);
		assertArrayEquals(new float[] { 0.25f }, p.getClassParameter().getG(), 0);
	}

	/** The sample project's descriptor, with its image and class parameters, is saved and read back whole. */
	@Test
	public void descriptorIsSerializable() throws Exception {
		// The path is relative, so the test must run from the project root.
		ProjectProcessDescriptor read = new ProjectReader("data/sample_project.xml").read().get(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before the bytes are read.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(read);
		}
		// Reading back builds a new object graph, so the checks below cover the nested parameter
		// objects too.
		ProjectProcessDescriptor p = (ProjectProcessDescriptor) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("data/sample.tif", p.getInputImagePath());
		assertFalse(p.getImageParameter().isEnhanceImage());
		assertArrayEquals(new float[] { -5, 15, 2 }, p.getClassParameter().getC(), 0);
		assertArrayEquals(new float[] { -15, 3, 2 }, p.getClassParameter().getG(), 0);
	}
}
