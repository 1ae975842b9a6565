/*
 * Carries an edge image from its source to listeners; the image is set once by the constructor and
 * only read afterwards.
 */
package edu.eltarix.gis.gui.segmentation.events;

import java.util.EventObject;

import javax.media.jai.PlanarImage;

public class EdgeEvent extends EventObject {

  private static final long serialVersionUID = 7046182426679730698L;
  
  private PlanarImage edgeImage;

  public EdgeEvent(Object source, PlanarImage image) {
    super(source);
    this.edgeImage = image;
  }

  public PlanarImage getEdgeImage() {
    return edgeImage;
  }

}
