/*
 * Stand-in for GeoTools (GeoAPI feature model): a feature gives its attribute values in the
 * order of its type, and its default geometry.
 */
package org.opengis.feature;

import java.util.Collection;

public interface Feature {

	/** One property per attribute, in the order of the feature type. */
	Collection<Property> getProperties();

	/** The first geometry attribute; its value is a JTS geometry. */
	Property getDefaultGeometryProperty();
}
