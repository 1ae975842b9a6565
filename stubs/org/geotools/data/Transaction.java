/*
 * Stand-in for GeoTools: changes to data stores that are carried out together on commit.
 */
package org.geotools.data;

import java.io.IOException;

public interface Transaction {

	void commit() throws IOException;

	void rollback() throws IOException;

	void close() throws IOException;
}
