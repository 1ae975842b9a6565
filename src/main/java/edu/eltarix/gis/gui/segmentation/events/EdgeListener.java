/*
 * Implementers are handed an EdgeEvent, and through it an edge image, via edgeReady.
 */
package edu.eltarix.gis.gui.segmentation.events;

import java.util.EventListener;

public interface EdgeListener extends EventListener {

  void edgeReady(EdgeEvent evt);

}
