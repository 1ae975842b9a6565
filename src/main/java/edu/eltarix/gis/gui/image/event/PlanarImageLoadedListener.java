package edu.eltarix.gis.gui.image.event;

import java.util.EventListener;

public interface PlanarImageLoadedListener extends EventListener {

  /**
   * Called once an image is loaded; read it with getImage().
   */
  void imageLoaded(PlanarImageLoadedEvent evt);

}
