/*
 * Stand-in for GeoTools: builds a feature type from a spec such as
 * "the_geom:Polygon:srid=4326,id:String,mean:Double" (name:Type pairs; the types this project
 * names are Polygon, String, Double and Integer).
 */
package org.geotools.data;

import java.util.HashMap;
import java.util.Map;

import org.geotools.feature.SchemaException;
import org.opengis.feature.simple.SimpleFeatureType;

import com.vividsolutions.jts.geom.Polygon;

public class DataUtilities {

	private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();
	static {
		TYPES.put("Polygon", Polygon.class);
		TYPES.put("String", String.class);
		TYPES.put("Double", Double.class);
		TYPES.put("Integer", Integer.class);
	}

	/**
	 * The type name is not kept: a shapefile's type is named after its file. Hints after the
	 * type, such as srid=4326, are not kept either: no .prj file is written.
	 */
	public static SimpleFeatureType createType(String typeName, String spec) throws SchemaException {
		String[] attributes = spec.split(",");
		String[] names = new String[attributes.length];
		Class<?>[] bindings = new Class<?>[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			String[] parts = attributes[i].split(":");
			if (parts.length < 2 || !TYPES.containsKey(parts[1])) {
				throw new SchemaException("Cannot read attribute \"" + attributes[i] + "\" of " + spec);
			}
			names[i] = parts[0];
			bindings[i] = TYPES.get(parts[1]);
		}
		return new SimpleFeatureType(names, bindings);
	}
}
