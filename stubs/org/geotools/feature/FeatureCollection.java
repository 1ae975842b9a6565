/*
 * Stand-in for GeoTools: a collection of features.
 */
package org.geotools.feature;

public interface FeatureCollection {

	FeatureIterator features();
}
