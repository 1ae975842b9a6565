/*
 * Holds an ordered pair of int ids that can serve as a hash key: equals compares both ids in
 * order, hashCode mixes them, and the String constructor parses the text that toString produces.
 */
package edu.eltarix.gis.segmentation;

import java.io.Serializable;

/**
 * A pair of two integer ids. The string form produced by toString can be parsed back
 * with the String constructor.
 */
public class IDPair implements Serializable {

	private static final long serialVersionUID = 788712274013549968L;
	int id1;
	int id2;

	public IDPair ( int id1, int id2 ) {
		this.id1 = id1;
		this.id2 = id2;
	}

	/**
	 * Parses text like IDPair{id1=3|id2=7}: id1 lies between the first '=' and the '|', and id2
	 * lies between the next '=' and the last '}', giving 3 and 7.
	 */
	public IDPair(String fromString) {
		int startId1 = fromString.indexOf("=")+1;
		int endId1 = fromString.indexOf("|");

		id1 = Integer.parseInt(fromString.substring(startId1, endId1));

		int startId2 = fromString.indexOf("=", endId1)+1;
		int endId2 = fromString.lastIndexOf("}");

		id2 = Integer.parseInt(fromString.substring(startId2, endId2));
	}

	@Override
	public boolean equals(Object o){
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;

		IDPair testPair = (IDPair)o;

		if (this.id1 == testPair.id1 && this.id2 == testPair.id2) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {

		StringBuilder output = new StringBuilder();

		output.append("IDPair{id1=");
		output.append(id1);
		output.append("|id2=");
		output.append(id2);
		output.append("}");

		return output.toString();
	}

	@Override
	public int hashCode() {
		// For example, the pair (1,2) hashes to 55933.
		final int prime = 55931;
		int result = id1;
		result = prime * result + id2;
		return result;
	}


}
