/*
 * Stand-in for GeoTools: reads the features of a data store and their extent.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;

public interface FeatureSource {

	FeatureCollection getFeatures() throws IOException;

	ReferencedEnvelope getBounds() throws IOException;
}
