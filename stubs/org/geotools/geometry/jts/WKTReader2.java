/*
 * Stand-in for GeoTools: reads geometries from WKT text; JTS's WKTReader does the work.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.io.WKTReader;

public class WKTReader2 extends WKTReader {
}
