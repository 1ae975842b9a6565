/*
 * Stand-in for GeoTools: collects attribute values in the order of a feature type and builds a
 * feature from them.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {

	private final SimpleFeatureType type;
	private List<Object> values = new ArrayList<Object>();

	public SimpleFeatureBuilder(SimpleFeatureType type) {
		this.type = type;
	}

	/** Adds the value of the next attribute. */
	public void add(Object value) {
		values.add(value);
	}

	/**
	 * Builds a feature from the values added since the last build and starts over. Feature ids
	 * are not kept: shapefile records are only numbered.
	 */
	public SimpleFeature buildFeature(String id) {
		SimpleFeature feature = new SimpleFeature(type, values);
		values = new ArrayList<Object>();
		return feature;
	}
}
