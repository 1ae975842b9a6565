package edu.eltarix.gis.segmentation.events;

import java.util.EventListener;

/**
 * 
 * Listener that is informed when a neighboring tile got segmented
 *
 */
public interface TileNeighborhoodListener extends EventListener {
	
	//called when the tile given in the event is ready
	public void neighborIsReady(TileNeighborhoodEvent event);

}
