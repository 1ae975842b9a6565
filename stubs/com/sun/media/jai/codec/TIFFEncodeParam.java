/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFEncodeParam: the "filestore" operation writes
 * uncompressed TIFF with ImageIO's defaults.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {
}
