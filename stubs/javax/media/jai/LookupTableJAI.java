/*
 * Stand-in for JAI's javax.media.jai.LookupTableJAI: one byte table, indexed by the sample value,
 * for all bands.
 */
package javax.media.jai;

public class LookupTableJAI {

	final byte[] table;

	public LookupTableJAI(byte[] table) {
		this.table = table;
	}
}
