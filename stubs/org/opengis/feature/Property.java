/*
 * Stand-in for GeoTools (GeoAPI feature model): one attribute value of a feature.
 */
package org.opengis.feature;

public interface Property {

	Object getValue();
}
