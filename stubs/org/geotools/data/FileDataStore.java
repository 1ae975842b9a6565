/*
 * Stand-in for GeoTools: a data store kept in one file, holding one feature type.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;

public interface FileDataStore {

	SimpleFeatureSource getFeatureSource() throws IOException;

	/** Releases what the store holds; it is not used afterwards. */
	void dispose();
}
