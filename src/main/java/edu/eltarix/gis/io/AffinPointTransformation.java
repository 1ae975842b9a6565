/*
 * Maps model coordinates to view points by adding the transform's translation and then multiplying
 * by its scale, with y measured down from the top edge.
 */
package edu.eltarix.gis.io;

import com.vividsolutions.jts.awt.PointTransformation;
import com.vividsolutions.jts.geom.Coordinate;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class AffinPointTransformation implements PointTransformation
{
  private AffineTransform transformation;
  private int height;
  
  public AffinPointTransformation( AffineTransform transformation, int height )
  {
    this.transformation = transformation;
    this.height = height;
  }
  public void transform( Coordinate model, Point2D view )
  {
    double xView = (model.x + transformation.getTranslateX()) * transformation.getScaleX();
    // Y is subtracted from height to flip the axis: height 100, y 20, translateY 0, scaleY 2 gives
    // 60.
    double yView = height - ((model.y + transformation.getTranslateY()) * transformation.getScaleY());
    
    view.setLocation( xView, yView );
  }
}
