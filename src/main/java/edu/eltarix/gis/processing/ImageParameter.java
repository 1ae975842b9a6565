package edu.eltarix.gis.processing;

import java.io.Serializable;

/**
 * Parameters to be used on original input image
 *
 */
public class ImageParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The constructor always sets this. setEnhanceImage changes it for everything holding this
	 * instance.
	 */
	private boolean enhanceImage;
	
	/**
	 * Constructor
	 * @param enhanceImage
	 */
	public ImageParameter(boolean enhanceImage) {
		this.enhanceImage = enhanceImage;
	}

	/**@return the enhanceImage*/
	public boolean isEnhanceImage() {
		return enhanceImage;
	}

	/**@param enhanceImage the enhanceImage to set */
	public void setEnhanceImage(boolean enhanceImage) {
		this.enhanceImage = enhanceImage;
	}
}
