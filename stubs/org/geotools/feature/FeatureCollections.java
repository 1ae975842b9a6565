/*
 * Stand-in for GeoTools: makes feature collections, kept in memory.
 */
package org.geotools.feature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeature;

public class FeatureCollections {

	public static SimpleFeatureCollection newCollection() {
		return new ListCollection();
	}

	private static class ListCollection implements SimpleFeatureCollection {

		/**
		 * Features keep insertion order, duplicates included, whereas GeoTools'
		 * DefaultFeatureCollection keys them by feature id.
		 */
		private final List<SimpleFeature> features = new ArrayList<SimpleFeature>();

		@Override
		public boolean add(SimpleFeature feature) {
			return features.add(feature);
		}

		@Override
		public FeatureIterator features() {
			final Iterator<SimpleFeature> iterator = features.iterator();
			return new FeatureIterator() {

				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public Feature next() {
					return iterator.next();
				}

				/** Nothing to release: the features are in memory. */
				@Override
				public void close() {
				}
			};
		}
	}
}
