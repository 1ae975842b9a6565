/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFDecodeParam. Palette images are not decoded by
 * this project, so the setting is only kept.
 */
package com.sun.media.jai.codec;

public class TIFFDecodeParam {

	private boolean decodePaletteAsShorts;

	public void setDecodePaletteAsShorts(boolean decodePaletteAsShorts) {
		this.decodePaletteAsShorts = decodePaletteAsShorts;
	}
}
