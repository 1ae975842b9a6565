/*
 * Stand-in for GeoTools: a feature source that features can be added to within a transaction.
 */
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.Transaction;

public interface SimpleFeatureStore extends SimpleFeatureSource {

	void setTransaction(Transaction transaction);

	/** The features are written when the transaction set before commits. */
	void addFeatures(SimpleFeatureCollection features) throws IOException;
}
