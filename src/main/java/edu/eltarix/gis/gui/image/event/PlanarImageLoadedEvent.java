package edu.eltarix.gis.gui.image.event;

import java.util.EventObject;

import javax.media.jai.PlanarImage;

/**
 * Carries a loaded image to each PlanarImageLoadedListener; the image reference is stored as given,
 * not copied.
 */
public class PlanarImageLoadedEvent extends EventObject {

  private static final long serialVersionUID = 2209713513766423455L;

  private PlanarImage image;

  public PlanarImageLoadedEvent(Object source, PlanarImage image) {
    super(source);
    this.image = image;
  }

  public PlanarImage getImage() {
    return image;
  }

}
