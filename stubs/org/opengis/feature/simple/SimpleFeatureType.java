/*
 * Stand-in for GeoTools (GeoAPI feature model): the attribute names and value classes of a
 * feature type, in order.
 */
package org.opengis.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

public class SimpleFeatureType {

	private final String[] names;
	private final Class<?>[] bindings;

	public SimpleFeatureType(String[] names, Class<?>[] bindings) {
		this.names = names;
		this.bindings = bindings;
	}

	public int getAttributeCount() {
		return names.length;
	}

	public String getAttributeName(int index) {
		return names[index];
	}

	public Class<?> getAttributeBinding(int index) {
		return bindings[index];
	}

	/** Index of the first attribute whose values are geometries, or -1 if there is none. */
	public int getGeometryIndex() {
		for (int i = 0; i < bindings.length; i++) {
			if (Geometry.class.isAssignableFrom(bindings[i])) {
				return i;
			}
		}
		return -1;
	}
}
