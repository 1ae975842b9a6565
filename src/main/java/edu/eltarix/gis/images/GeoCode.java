/*
 * Serializable holder for a georeference: a code string, pixel spacing and tie points.
 */
package edu.eltarix.gis.images;

import java.io.Serializable;

public class GeoCode implements Serializable {

  private static final long serialVersionUID = 4508105403092834816L;

  private String EPSGCode;

  private double[] pixelSpacing = new double[2];

  /**
   * The lengths 2 and 6 hold only for the no-argument constructor; the other constructor and the
   * setters take arrays of any length.
   */
  private double[] tiePoints = new double[6];

  public GeoCode(String EPSGCode, double[] pixelSpacing, double[] tiePoints) {
    this.EPSGCode = EPSGCode;
    this.pixelSpacing = pixelSpacing;
    this.tiePoints = tiePoints;
  }

  /**
   * Leaves the code null until setEPSGCode is called.
   */
  public GeoCode() {
    super();
  }

  public String getEPSGCode() {
    return EPSGCode;
  }

  public void setEPSGCode(String ePSGCode) {
    EPSGCode = ePSGCode;
  }

  /**
   * Getters and setters pass the array itself, not a copy, so a caller's changes show up here.
   */
  public double[] getPixelSpacing() {
    return pixelSpacing;
  }

  public void setPixelSpacing(double[] pixelSpacing) {
    this.pixelSpacing = pixelSpacing;
  }

  public double[] getTiePoints() {
    return tiePoints;
  }

  public void setTiePoints(double[] tiePoints) {
    this.tiePoints = tiePoints;
  }

}
