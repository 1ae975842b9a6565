/*
 * Stand-in for GeoTools: makes a shapefile data store for the file named by the "url" parameter.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class ShapefileDataStoreFactory {

	/**
	 * Only "url" (a file URL of the .shp) is read. No spatial index file is written whatever
	 * "create spatial index" says; the .shx index is always written.
	 */
	public ShapefileDataStore createNewDataStore(Map<String, Serializable> params) throws IOException {
		try {
			return new ShapefileDataStore(new File(((URL) params.get("url")).toURI()));
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}
}
