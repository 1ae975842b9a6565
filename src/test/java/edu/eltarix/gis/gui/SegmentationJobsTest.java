package edu.eltarix.gis.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.eltarix.gis.gui.segmentation.events.EdgeEvent;
import edu.eltarix.gis.images.ImageProcessingTest;
import edu.eltarix.gis.processing.SegmentParameter;
import edu.eltarix.gis.segmentation.EdgeDetector;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;
import edu.eltarix.gis.segmentation.SegmentPlayground;
import edu.eltarix.gis.segmentation.TiledSegmentation;
import edu.eltarix.gis.segmentation.events.SegmentationListener;
import edu.eltarix.gis.segmentation.events.TileNeighborhoodEvent;

import java.awt.image.DataBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.media.jai.PlanarImage;

import org.junit.Test;

/**
 * Segmentation > perform as MainFrame runs it: sequential (SegmentPlayground) or parallel
 * (TiledSegmentation), with or without the image of an earlier edge detection.
 */
public class SegmentationJobsTest {

	/** 60 x 40, three bands, three noisy regions: left, top right, bottom right. */
	private static final PlanarImage IMAGE = ImageProcessingTest.image(DataBuffer.TYPE_BYTE, 60, 40, 3,
			(x, y) -> region(x, y) * 90 + 40 + (x * 31 + y * 17) % 7);

	/** Minimum size 5: the parallel run cuts 3 x 2 tiles of 20 x 20. */
	private static final SegmentParameter PARAMETER = new SegmentParameter(true, false, false, false, 5,
			200, new double[] { 1, 1, 0 }, new double[] { 1, 1, 0 }, false, 2);

	private static int region(int x, int y) {
		return x < 25 ? 0 : y < 15 ? 1 : 2;
	}

	private static PlanarImage edges(EdgeDetector detector) {
		BlockingQueue<PlanarImage> result = new ArrayBlockingQueue<PlanarImage>(1);
		detector.addEdgeListener((EdgeEvent e) -> result.add(e.getEdgeImage()));
		detector.run();
		return result.poll();
	}

	/**
	 * Runs the segmentation in its own thread, as MainFrame does. Every pixel must be in exactly
	 * one segment, and all but a few along the borders (under 3 % of the image) in their
	 * segment's main region.
	 */
	private static void assertPartition(Runnable segmentation, Consumer<SegmentationListener> listen)
			throws InterruptedException {
		BlockingQueue<Map<IDPair, Segment>> result = new ArrayBlockingQueue<Map<IDPair, Segment>>(1);
		listen.accept(e -> result.add(e.getSegments()));
		new Thread(segmentation).start();
		Map<IDPair, Segment> segments = result.poll(20, TimeUnit.SECONDS);
		assertNotNull(segments);
		Map<IDPair, Integer> regions = new HashMap<IDPair, Integer>();
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 40; y++)
				regions.put(new IDPair(x, y), region(x, y));
		int stray = 0;
		for (Segment segment : segments.values()) {
			int[] inRegion = new int[3];
			for (IDPair pixel : segment.getMembers()) {
				Integer region = regions.remove(pixel);
				assertNotNull("pixel twice or outside: " + pixel, region);
				inRegion[region]++;
			}
			stray += segment.getMembers().size() - Math.max(inRegion[0], Math.max(inRegion[1], inRegion[2]));
		}
		assertTrue("pixels in no segment: " + regions.keySet(), regions.isEmpty());
		assertTrue("pixels outside their segment's region: " + stray, stray < 60 * 40 * 3 / 100);
		assertTrue(segments.size() >= 3);
	}

	@Test
	public void sequentialWithoutEdges() throws InterruptedException {
		SegmentPlayground sequential = new SegmentPlayground(IMAGE, PARAMETER);
		assertPartition(sequential, sequential::addSegmentationListener);
	}

	@Test
	public void sequentialWithCannyEdges() throws InterruptedException {
		PlanarImage edges = edges(new EdgeDetector(IMAGE, new double[] { 0.1, 0.2 }));
		SegmentPlayground sequential = new SegmentPlayground(IMAGE, edges, PARAMETER);
		assertPartition(sequential, sequential::addSegmentationListener);
	}

	/** Segments as sets of pixels, from a sequential run on this thread. */
	private static Set<Set<IDPair>> segments(PlanarImage image, SegmentParameter parameter) {
		Set<Set<IDPair>> segments = new HashSet<Set<IDPair>>();
		for (Segment segment : new SegmentPlayground(image, parameter).performSegmentation().values())
			segments.add(new HashSet<IDPair>(segment.getMembers()));
		return segments;
	}

	/** The scene in one band at the given contrast, with a bright speck at (0, 0). */
	private static PlanarImage oneBand(int contrast) {
		return ImageProcessingTest.image(DataBuffer.TYPE_BYTE, 60, 40, 1,
				(x, y) -> contrast * (x == 0 && y == 0 ? 120 : region(x, y) * 40 + 20 + (x * 31 + y * 17) % 7));
	}

	/**
	 * Threshold from histogram: the threshold follows the changes between neighbours, so the scene
	 * at twice its contrast gives the same segments, speck and all.
	 */
	@Test
	public void sequentialWithHistogramThreshold() {
		SegmentParameter histogram = new SegmentParameter(true, false, true, false, 5, 200,
				new double[] { 1, 1, 0 }, new double[] { 1, 1, 0 }, false, 2);
		assertTrue("other segments at twice the contrast",
				segments(oneBand(1), histogram).equals(segments(oneBand(2), histogram)));
	}

	/**
	 * With the shape weighted, every segment comes out compact: its outline is less than twice
	 * that of a square of its size.
	 */
	@Test
	public void sequentialWithShapeWeight() {
		SegmentParameter shape = new SegmentParameter(true, false, false, false, 5, 200,
				new double[] { 1, 1, 3 }, new double[] { 1, 1, 3 }, false, 2);
		Map<IDPair, Segment> owner = new HashMap<IDPair, Segment>();
		for (Segment segment : new SegmentPlayground(IMAGE, shape).performSegmentation().values())
			for (IDPair pixel : segment.getMembers())
				owner.put(pixel, segment);
		Map<Segment, Integer> outline = new HashMap<Segment, Integer>();
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 40; y++) {
				Segment segment = owner.get(new IDPair(x, y));
				for (IDPair next : new IDPair[] { new IDPair(x - 1, y), new IDPair(x + 1, y),
						new IDPair(x, y - 1), new IDPair(x, y + 1) })
					if (owner.get(next) != segment)
						outline.merge(segment, 1, Integer::sum);
			}
		for (Segment segment : outline.keySet())
			assertTrue(outline.get(segment) + " around " + segment.getSize(),
					outline.get(segment) < 2 * 4 * Math.sqrt(segment.getSize()));
	}

	@Test
	public void parallelWithoutEdges() throws InterruptedException {
		TiledSegmentation parallel = new TiledSegmentation(IMAGE, PARAMETER, 2);
		assertPartition(parallel, parallel::addSegmentationListener);
	}

	@Test
	public void parallelWithBandCountEdges() throws InterruptedException {
		PlanarImage edges = edges(new EdgeDetector(IMAGE, 3));
		TiledSegmentation parallel = new TiledSegmentation(IMAGE, edges, PARAMETER, 2);
		assertPartition(parallel, parallel::addSegmentationListener);
	}

	/**
	 * With one more tile listener that takes 50 ms per finished job, every neighborhood that a
	 * job makes ready still runs before the global pass, and the neighborhoods around the tile
	 * corners (20,20) and (40,20) segment the squares across them, from (10,10) and (30,10).
	 */
	@Test
	public void parallelRunsEveryNeighborhoodAcrossTheSeams() throws InterruptedException {
		TiledSegmentation parallel = new TiledSegmentation(IMAGE, PARAMETER, 2);
		Set<IDPair> finished = ConcurrentHashMap.newKeySet();
		parallel.addTileListener((TileNeighborhoodEvent e) -> {
			finished.add(e.getTileID());
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				throw new IllegalStateException(ex);
			}
		});
		assertPartition(parallel, parallel::addSegmentationListener);
		assertTrue("neighborhoods left in the queue", parallel.getNeighborHoodQueue().isEmpty());
		assertTrue(finished.contains(new IDPair(10, 10)) && finished.contains(new IDPair(30, 10)));
	}
}
