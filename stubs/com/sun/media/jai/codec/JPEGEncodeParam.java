/*
 * Stand-in for JAI's com.sun.media.jai.codec.JPEGEncodeParam: the quality, from 0 to 1, of the
 * "encode" operation's JPEG.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam {

	private float quality = 0.75f;

	public void setQuality(float quality) {
		this.quality = quality;
	}

	public float getQuality() {
		return quality;
	}
}
