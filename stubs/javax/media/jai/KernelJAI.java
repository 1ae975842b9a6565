/*
 * Stand-in for JAI's javax.media.jai.KernelJAI: a convolution kernel, row by row, with its key
 * element in the middle.
 */
package javax.media.jai;

public class KernelJAI {

	final int width, height, xOrigin, yOrigin;
	final float[] data;

	public KernelJAI(int width, int height, float[] data) {
		this.width = width;
		this.height = height;
		this.xOrigin = width / 2;
		this.yOrigin = height / 2;
		this.data = data.clone();
	}
}
