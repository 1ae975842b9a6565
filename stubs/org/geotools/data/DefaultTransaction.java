/*
 * Stand-in for GeoTools: a transaction that keeps the changes the stores hand it and carries
 * them out in order on commit.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DefaultTransaction implements Transaction {

	/** A change a store hands to the transaction. */
	public interface Change {
		void apply() throws IOException;
	}

	private final List<Change> changes = new ArrayList<Change>();

	/** The handle only names the transaction. */
	public DefaultTransaction(String handle) {
	}

	public void add(Change change) {
		changes.add(change);
	}

	@Override
	public void commit() throws IOException {
		while (!changes.isEmpty()) {
			changes.remove(0).apply();
		}
	}

	@Override
	public void rollback() {
		changes.clear();
	}

	@Override
	public void close() {
		changes.clear();
	}
}
