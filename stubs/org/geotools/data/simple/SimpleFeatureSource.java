/*
 * Stand-in for GeoTools: a feature source of simple features.
 */
package org.geotools.data.simple;

import org.geotools.data.FeatureSource;

public interface SimpleFeatureSource extends FeatureSource {
}
