package edu.eltarix.gis.segmentation.events;

import java.util.EventListener;

/**
 * Listens for segmentation events
 *
 */
public interface SegmentationListener extends EventListener {
	
	//called when a segmentation result is ready
	public void segmentationReady(SegmentationEvent event);
}
