package edu.eltarix.gis.images;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the GeoTIFF tags from the native image metadata tree of a TIFF ImageReader (the JDK's
 * "javax_imageio_tiff_image_1.0" or jai-imageio's "com_sun_media_imageio_plugins_tiff_image_1.0",
 * both of the same shape).
 */
public class GeoTiffIIOMetadataAdapter
{
  private static final int MODEL_PIXEL_SCALE_TAG = 33550;

  private static final int MODEL_TIEPOINT_TAG = 33922;

  private static final int GEO_KEY_DIRECTORY_TAG = 34735;

  private IIOMetadataNode rootNode;

  public GeoTiffIIOMetadataAdapter( IIOMetadata imageMetadata )
  {
    rootNode = (IIOMetadataNode) imageMetadata.getAsTree( imageMetadata.getNativeMetadataFormatName() );
  }

  /**
   * The ModelTiepoint values (I, J, K, X, Y, Z per point), or null without that tag.
   */
  public double[] getModelTiePoints()
  {
    return getDoubles( MODEL_TIEPOINT_TAG );
  }

  /**
   * The ModelPixelScale values (X, Y, Z), or null without that tag.
   */
  public double[] getModelPixelScales()
  {
    return getDoubles( MODEL_PIXEL_SCALE_TAG );
  }

  /**
   * The number of keys the GeoKeyDirectory header announces, 0 without a directory.
   */
  public int getNumGeoKeys()
  {
    double[] directory = getDoubles( GEO_KEY_DIRECTORY_TAG );
    if ( directory == null || directory.length < 4 )
      return 0;
    return (int) directory[ 3 ];
  }

  /**
   * The entry of the given key in the GeoKeyDirectory, or null where the key is absent.
   */
  public GeoKeyRecord getGeoKeyRecord( int keyID )
  {
    double[] directory = getDoubles( GEO_KEY_DIRECTORY_TAG );
    if ( directory == null )
      return null;
    for ( int i = 4; i + 3 < directory.length; i += 4 )
    {
      if ( directory[ i ] == keyID )
        return new GeoKeyRecord( (int) directory[ i + 3 ] );
    }
    return null;
  }

  private double[] getDoubles( int tagNumber )
  {
    String[] values = getValues( tagNumber );
    if ( values == null )
      return null;
    double[] result = new double[ values.length ];
    for ( int i = 0; i < values.length; i++ )
      result[ i ] = Double.parseDouble( values[ i ] );
    return result;
  }

  /**
   * The "value" attributes of the entries of a TIFFField, e.g.
   * TIFFField/TIFFDoubles/TIFFDouble or TIFFField/TIFFShorts/TIFFShort.
   */
  private String[] getValues( int tagNumber )
  {
    IIOMetadataNode field = getTIFFField( tagNumber );
    if ( field == null || field.getFirstChild() == null )
      return null;
    NodeList entries = field.getFirstChild().getChildNodes();
    String[] values = new String[ entries.getLength() ];
    for ( int i = 0; i < values.length; i++ )
      values[ i ] = ( (IIOMetadataNode) entries.item( i ) ).getAttribute( "value" );
    return values;
  }

  private IIOMetadataNode getTIFFField( int tagNumber )
  {
    NodeList fields = rootNode.getElementsByTagName( "TIFFField" );
    String number = Integer.toString( tagNumber );
    for ( int i = 0; i < fields.getLength(); i++ )
    {
      IIOMetadataNode field = (IIOMetadataNode) fields.item( i );
      if ( number.equals( field.getAttribute( "number" ) ) && isInFirstIFD( field ) )
        return field;
    }
    return null;
  }

  /** Fields of sub-IFDs (e.g. Exif) are nested deeper and are not GeoTIFF tags. */
  private boolean isInFirstIFD( Node field )
  {
    Node ifd = field.getParentNode();
    return ifd != null && ifd.getParentNode() == rootNode;
  }

  /**
   * One entry of the GeoKeyDirectory.
   */
  public static class GeoKeyRecord
  {
    private int valueOffset;

    private GeoKeyRecord( int valueOffset )
    {
      this.valueOffset = valueOffset;
    }

    /**
     * The key's value where it is held in the directory itself (TIFFTagLocation 0).
     */
    public int getValueOffset()
    {
      return valueOffset;
    }
  }
}
