/*
 * Stand-in for GeoTools: hands out a JTS geometry factory.
 */
package org.geotools.geometry.jts;

import java.awt.RenderingHints;

import com.vividsolutions.jts.geom.GeometryFactory;

public class JTSFactoryFinder {

	/** The hints are not used: the factory has JTS's default precision and no SRID. */
	public static GeometryFactory getGeometryFactory(RenderingHints hints) {
		return new GeometryFactory();
	}
}
