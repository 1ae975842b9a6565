/*
 * Stand-in for GeoTools: a feature collection of simple features that can be added to.
 */
package org.geotools.data.simple;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;

public interface SimpleFeatureCollection extends FeatureCollection {

	boolean add(SimpleFeature feature);
}
