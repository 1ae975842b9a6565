package edu.eltarix.gis.segmentation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orders segment IDs by the seed order of the segments they map to in the shared map. An ID with
 * no segment sorts below one that has a segment.
 */
public class SegmentSeedComparator implements Comparator<IDPair>, Serializable {

	private static final long serialVersionUID = -900533359090766116L;
	
	//access to sorted segments data
	private ConcurrentHashMap<IDPair, Segment> segments;

	SegmentSeedComparator(ConcurrentHashMap<IDPair, Segment> segments) {
		super();
		this.segments = segments;
	}

	@Override
	public int compare(IDPair pair1, IDPair pair2) {
		// Both directions are computed so that compare(a, b) and compare(b, a) can be checked for
		// opposite signs.
		int result = getCompare(pair1, pair2);
		int result2 = getCompare(pair2, pair1);
		
		// inconsistent ordering: print the offending pairs and stop
		if(result != 0 && result == result2) {
			System.out.println(pair1.toString());
			System.out.println(pair2.toString());
			System.out.println();
			System.exit(0);
		}
		
		return result;
	}
	
	/**
	 * Two IDs with no segment compare as equal, and so do two segments with the same seed order.
	 */
	private int getCompare(IDPair pair1, IDPair pair2) {
		Segment seg1 = segments.get(pair1);
		Segment seg2 = segments.get(pair2);
		if (seg1 != null && seg2 != null) {
			// higher seed order becomes the greater object
			if (seg1.getSeedOrder() > seg2.getSeedOrder()) {
				return 1;
			} else if (seg1.getSeedOrder() < seg2.getSeedOrder()) {
				return -1;
			} else {
				return 0;
			}
		} else if (seg1 != null && seg2 == null) {
			// the existing instance becomes the greater object
			return 1;
		} else if (seg1 == null && seg2 != null) {
			// the existing instance becomes the greater object
			return -1;
		} else { // both are null
			return 0;
		}
	}
}
