package edu.eltarix.gis.gui.image.event;

import java.util.EventObject;

/**
 * Carries the bands chosen in a BandSelectionDialog to each BandSelectionListener; the array is
 * stored as given, not copied.
 */
public class BandSelectionEvent extends EventObject {

  private static final long serialVersionUID = -3518046342287761504L;

  private int[] selectedBands;

  public BandSelectionEvent(Object source, int[] selectedBands) {
    super(source);
    this.selectedBands = selectedBands;
  }

  public int[] getSelectedBands() {
    return selectedBands;
  }

}
