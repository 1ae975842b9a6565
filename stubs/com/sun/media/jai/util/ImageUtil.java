/*
 * Stand-in for JAI's com.sun.media.jai.util.ImageUtil: the colour model that suits a sample model.
 */
package com.sun.media.jai.util;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;
import java.util.Map;

import javax.media.jai.PlanarImage;

public class ImageUtil {

	public static ColorModel getCompatibleColorModel(SampleModel sm, Map<?, ?> config) {
		return PlanarImage.createColorModel(sm);
	}
}
