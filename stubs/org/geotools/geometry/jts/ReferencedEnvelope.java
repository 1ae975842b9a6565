/*
 * Stand-in for GeoTools: an extent in map coordinates; JTS's Envelope does the work. No
 * coordinate reference system is kept.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Envelope;

public class ReferencedEnvelope extends Envelope {

	private static final long serialVersionUID = 1L;

	public ReferencedEnvelope(double minX, double maxX, double minY, double maxY) {
		super(minX, maxX, minY, maxY);
	}
}
