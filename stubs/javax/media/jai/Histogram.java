/*
 * Stand-in for JAI's javax.media.jai.Histogram: per band, numBins equal bins from low (inclusive)
 * to high (exclusive).
 */
package javax.media.jai;

public class Histogram {

	final int[] numBins;
	final double[] low, high;
	final int[][] bins;

	Histogram(int[] numBins, double[] low, double[] high) {
		this.numBins = numBins;
		this.low = low;
		this.high = high;
		bins = new int[numBins.length][];
		for (int b = 0; b < numBins.length; b++) bins[b] = new int[numBins[b]];
	}

	/** The bin of the value in the band, or -1 outside [low, high). */
	int binOf(int band, double value) {
		if (value < low[band] || value >= high[band]) return -1;
		return Math.min((int) ((value - low[band]) * numBins[band] / (high[band] - low[band])), numBins[band] - 1);
	}

	public int[] getBins(int band) {
		return bins[band];
	}
}
