/*
 * Stand-in for GeoTools (GeoAPI feature model): a feature holding one value per attribute of
 * its type.
 */
package org.opengis.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.opengis.feature.Feature;
import org.opengis.feature.Property;

public class SimpleFeature implements Feature {

	private final SimpleFeatureType type;
	private final List<Object> values;

	public SimpleFeature(SimpleFeatureType type, List<Object> values) {
		this.type = type;
		this.values = values;
	}

	@Override
	public Collection<Property> getProperties() {
		List<Property> properties = new ArrayList<Property>(values.size());
		for (Object value : values) {
			properties.add(new Attribute(value));
		}
		return properties;
	}

	@Override
	public Property getDefaultGeometryProperty() {
		// With no geometry attribute the index is -1 and this stub throws, where GeoTools returns
		// null instead.
		return new Attribute(values.get(type.getGeometryIndex()));
	}

	private static class Attribute implements Property {

		private final Object value;

		Attribute(Object value) {
			this.value = value;
		}

		@Override
		public Object getValue() {
			return value;
		}
	}
}
