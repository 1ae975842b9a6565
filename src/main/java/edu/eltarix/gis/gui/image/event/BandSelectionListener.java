package edu.eltarix.gis.gui.image.event;

import java.util.EventListener;

public interface BandSelectionListener extends EventListener {

  /**
   * Called once the user confirmed a band for each channel; read them with getSelectedBands().
   */
  void BandsSelected(BandSelectionEvent evt);

}
