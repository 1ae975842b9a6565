/*
 * Stand-in for GeoTools: opens a file as a data store. Shapefiles are the only kind known here.
 */
package org.geotools.data;

import java.io.File;
import java.io.IOException;

import org.geotools.data.shapefile.ShapefileDataStore;

public class FileDataStoreFinder {

	public static FileDataStore getDataStore(File file) throws IOException {
		return new ShapefileDataStore(file);
	}
}
