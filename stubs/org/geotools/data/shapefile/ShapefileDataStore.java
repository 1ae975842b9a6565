/*
 * Stand-in for GeoTools: an ESRI shapefile (.shp with its .shx and .dbf beside it) holding
 * polygons and their attributes. Features are written when the transaction they were added in
 * commits; reading takes the files as they are on disk.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DefaultTransaction;
import org.geotools.data.FileDataStore;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeatureType;

public class ShapefileDataStore implements FileDataStore {

	private final File shp;
	private final File shx;
	private final File dbf;
	private SimpleFeatureType schema;
	private final List<Feature> written = new ArrayList<Feature>();

	public ShapefileDataStore(File shp) {
		this.shp = shp;
		String base = shp.getPath().substring(0, shp.getPath().lastIndexOf('.'));
		shx = new File(base + ".shx");
		dbf = new File(base + ".dbf");
	}

	/** Writes the three files with no features in them. */
	public void createSchema(SimpleFeatureType type) throws IOException {
		schema = type;
		written.clear();
		ShapefileWriter.write(shp, shx, dbf, schema, written);
	}

	/** The one type of a shapefile is named after the file. */
	public String[] getTypeNames() {
		String name = shp.getName();
		return new String[] { name.substring(0, name.lastIndexOf('.')) };
	}

	public SimpleFeatureSource getFeatureSource(String typeName) {
		return new Store();
	}

	@Override
	public SimpleFeatureSource getFeatureSource() {
		return new Store();
	}

	/** Reading and writing open the files only for the call, so nothing stays to release. */
	@Override
	public void dispose() {
	}

	private class Store implements SimpleFeatureStore {

		private Transaction transaction;

		@Override
		public FeatureCollection getFeatures() throws IOException {
			return ShapefileReader.readFeatures(shp, dbf);
		}

		@Override
		public ReferencedEnvelope getBounds() throws IOException {
			return ShapefileReader.readBounds(shp);
		}

		@Override
		public void setTransaction(Transaction transaction) {
			this.transaction = transaction;
		}

		@Override
		public void addFeatures(SimpleFeatureCollection features) {
			final List<Feature> added = new ArrayList<Feature>();
			FeatureIterator iterator = features.features();
			while (iterator.hasNext()) {
				added.add(iterator.next());
			}
			iterator.close();
			((DefaultTransaction) transaction).add(new DefaultTransaction.Change() {
				@Override
				public void apply() throws IOException {
					written.addAll(added);
					ShapefileWriter.write(shp, shx, dbf, schema, written);
				}
			});
		}
	}
}
