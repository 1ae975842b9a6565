/*
 * Carries the ID of a tile that finished. TileNeighborhood listeners match this ID with equals
 * against their neighbor list to mark that neighbor computed.
 */
package edu.eltarix.gis.segmentation.events;

import edu.eltarix.gis.segmentation.IDPair;

import java.util.EventObject;

public class TileNeighborhoodEvent extends EventObject {

	private static final long serialVersionUID = 8966236576024383067L;
	
	//tile ID of this event
	private IDPair tileID;

	public TileNeighborhoodEvent(Object source, IDPair tileID) {
		super(source);
		this.tileID = tileID;
	}

	public IDPair getTileID() {
		return tileID;
	}

}
