package edu.eltarix.gis.segmentation.events;

import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

import java.util.EventObject;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event that carries information on the resulting segments.
 */
public class SegmentationEvent extends EventObject {

	private static final long serialVersionUID = -6713756761425593435L;
	
	// segmentation results as a map with key: ID and item: segment object
	private ConcurrentHashMap<IDPair, Segment> segments;
	// last parallelization level executed
	private int parallelLevel = 1;
	//the unique identifier of the segmentator who posted the result
	private IDPair segmentatorID;

	/**
	 * Without explicit values, the segmentator ID is (0, 0) and the parallel level is 1.
	 */
	public SegmentationEvent(Object source,
			ConcurrentHashMap<IDPair, Segment> segments) {
		super(source);
		this.segmentatorID = new IDPair(0, 0);
		this.segments = segments;
	}
	

	/**
	 * The segments map is kept by reference. Senders and listeners share the same map.
	 */
	public SegmentationEvent(Object source,
			ConcurrentHashMap<IDPair, Segment> segments, IDPair segmentatorID,
			int parallelLevel) {
		this(source, segments);
		setSegmentatorID(segmentatorID);
		this.parallelLevel = parallelLevel;
	}


	/**
	 * Returns the map that was passed in, not a copy.
	 */
	public ConcurrentHashMap<IDPair, Segment> getSegments() {
		return segments;
	}


	public int getParallelLevel() {
		return parallelLevel;
	}


	private void setSegmentatorID(IDPair segmentatorID) {
		this.segmentatorID = segmentatorID;
	}


	public IDPair getSegmentatorID() {
		return segmentatorID;
	}

}
