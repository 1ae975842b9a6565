/*
 * Stand-in for JAI's javax.media.jai.operator.MedianFilterDescriptor: the mask shapes of the
 * "medianfilter" operation, of which the square one is supported.
 */
package javax.media.jai.operator;

public class MedianFilterDescriptor {

	public static final Object MEDIAN_MASK_SQUARE = "square";
}
