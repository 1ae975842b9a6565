/*
 * Stand-in for JAI's javax.media.jai.InterpolationNearest: the "scale" operation picks the nearest
 * source pixel.
 */
package javax.media.jai;

public class InterpolationNearest {
}
