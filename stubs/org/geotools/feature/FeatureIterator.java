/*
 * Stand-in for GeoTools: walks the features of a feature collection.
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

public interface FeatureIterator {

	boolean hasNext();

	Feature next();

	void close();
}
