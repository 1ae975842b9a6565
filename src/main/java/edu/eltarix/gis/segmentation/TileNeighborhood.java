package edu.eltarix.gis.segmentation;

import edu.eltarix.gis.segmentation.events.TileNeighborhoodEvent;
import edu.eltarix.gis.segmentation.events.TileNeighborhoodListener;

import java.util.Iterator;
import java.util.List;

/**
 * Tracks which tiles of one neighborhood are already segmented. Once all of them are, it adds
 * itself to the parent's neighborhood queue.
 */
public class TileNeighborhood implements TileNeighborhoodListener {

	// Neighbors within the neighborhood
	private List<IDPair> neighbors;
	// information on computed (segmented) neighborhoods
	private boolean[] computed;

	// tiled segmentation object to which this neighborhood belongs. Will be
	// informed by fired events
	private TiledSegmentation parent;
	// ID for the neighborhood, based on top-left corner of bounding box
	private IDPair neighborHoodID;
	// coordinates of top-left corner of neighborhood bounding box
	private int xOffset, yOffset;
	// phase to which this neighborhood belongs in the tiled segmentation
	// process
	private int phase;
	// size of the tiles
	private int tileSize;

	public TileNeighborhood(TiledSegmentation parent, List<IDPair> neighbors,
			int xOffset, int yOffset, int phase, int tileSize) {
		this.neighbors = neighbors;
		// One flag per neighbor, indexed like the neighbors list.
		computed = new boolean[neighbors.size()];
		this.parent = parent;
		for (int i = 0; i < neighbors.size(); i++) {
			computed[i] = false;
		}
		// The offsets are shifted by the first neighbor's coordinates, so the list must not be
		// empty. For example, offset (100, 200) with first neighbor (2, 3) gives ID (102, 203).
		this.xOffset = xOffset + neighbors.get(0).id1;
		this.yOffset = yOffset + neighbors.get(0).id2;
		this.phase = phase;
		setNeighborHoodID(new IDPair( this.xOffset, this.yOffset));
		this.tileSize = tileSize;
	}
	
	/**
	 * This variant takes the offsets unchanged and never sets tileSize, which stays 0. autoHood is
	 * not read.
	 */
	public TileNeighborhood(TiledSegmentation parent, List<IDPair> neighbors,
			int xOffset, int yOffset, int phase, boolean autoHood) {
		this.neighbors = neighbors;
		computed = new boolean[neighbors.size()];
		this.parent = parent;
		for (int i = 0; i < neighbors.size(); i++) {
			computed[i] = false;
		}
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.phase = phase;
		setNeighborHoodID(new IDPair( this.xOffset, this.yOffset));
	}

	public List<IDPair> getNeighbors() {
		return neighbors;
	}

	public int getxOffset() {
		return xOffset;
	}

	public int getyOffset() {
		return yOffset;
	}

	public int getPhase() {
		return phase;
	}

	@Override
	public void neighborIsReady(TileNeighborhoodEvent event) {
		// Ready events may arrive from several threads, so flag updates and queueing are done
		// under the parent queue's lock.
		synchronized (parent.getNeighborHoodQueue()) {
			int trueCount = 0;
			int i = 0;
			for (Iterator<IDPair> iter = this.neighbors.iterator(); iter
					.hasNext(); i++) {
				IDPair pair = iter.next();
				// Neighbors are matched with IDPair.equals, so every list entry equal to the
				// event's tile is flagged.
				if (event.getTileID().equals(pair)) {
					this.computed[i] = true;
				}
				if (this.computed[i]) {
					trueCount++;
				}
				// the current neighborhood has all neighbors ready
				if (trueCount >= neighbors.size()) {
					this.parent.addToNeighborHoodQueue(this);
				}
			}
		}
	}

	private void setNeighborHoodID(IDPair neighborHoodID) {
		this.neighborHoodID = neighborHoodID;
	}

	public IDPair getNeighborHoodID() {
		return neighborHoodID;
	}

	public int getTileSize() {
		return tileSize;
	}
}
