/*
 * Stand-in for GeoTools: thrown when a feature type spec cannot be read.
 */
package org.geotools.feature;

public class SchemaException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaException(String message) {
		super(message);
	}
}
