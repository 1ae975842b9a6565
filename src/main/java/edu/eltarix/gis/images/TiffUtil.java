package edu.eltarix.gis.images;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.DataBuffer;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

public class TiffUtil
{
  private JAI myJAI;
  
  public TiffUtil(){
	  myJAI = new JAI();
  }

  /**
   * Method to read the filedata of a image.
   * The file reading-part is done with the "tiff" JAI-operation. In the case of
   * a tiff-image with ushort channel datatype (Value range 0-65k), a lookup table operation
   * creates a byte based image
   * @param path
   */
  public PlanarImage getImageFromTiff( String path )
  {

    FileSeekableStream stream = null;
    ParameterBlock params = null;
    TIFFDecodeParam decodeParam = null;

    // Preparation for the JAI-"tiff" operation
    try
    {
      stream = new FileSeekableStream( path );
    } catch ( IOException e )
    {
      throw new UncheckedIOException( e );
    }

    // Setup parameter block
    params = new ParameterBlock();
    params.add( stream );

    // Decode param
    decodeParam = new TIFFDecodeParam();
    decodeParam.setDecodePaletteAsShorts( true );
    params.add( decodeParam );

    // Create the image
    RenderedOp tiffImage = myJAI.createNS( "tiff", params, null );
    int dataType = tiffImage.getSampleModel().getDataType();
    
    // We must convert the image in the case of a ushort
    if ( dataType == DataBuffer.TYPE_BYTE )
    {
    	int bandCount = tiffImage.getSampleModel().getNumBands();
    	System.out.println("TIFF image is type byte. Band count: " + bandCount );
      return tiffImage;
    }
    else if ( dataType == DataBuffer.TYPE_USHORT )
    {
      System.out.println( "TIFF image is type ushort." );
      // The table keeps the high byte of each 16-bit sample. For example, 65535 maps to 255 and
      // 511 maps to 1.
      byte[] tableData = new byte[ ( 1 << 16 ) ];
      for ( int i = 0; i < ( 1 << 16 ); i++ )
        tableData[ i ] = (byte) ( i >> 8 );
      LookupTableJAI table = new LookupTableJAI( tableData );
      ParameterBlock lookupBlock = new ParameterBlock();
      lookupBlock.addSource(tiffImage);
      lookupBlock.add(table);
      RenderedOp lookupImage = myJAI.createNS( "lookup", lookupBlock, null );
      return lookupImage;
    }
    else
    {
      System.out.println( "TIFF image is type " + dataType + ", and will not be displayed." );
      // Unlike the byte and ushort cases, other types are returned unconverted, so callers can
      // receive non-byte samples.
      return tiffImage;
    }
  }
  
  
  public void writeToFile( PlanarImage image, String path ){
	  
	  ParameterBlock pb = new ParameterBlock();
	    pb.addSource(image); 
	    pb.add(path);
	    pb.add("tiff");
	    TIFFEncodeParam tiffparam = new TIFFEncodeParam();
	    pb.add(tiffparam);
	    // Writes the image as TIFF with default encoding parameters.
	    myJAI.createNS("filestore", pb, null);
  }

  /**
   * Open a tiff-meta-data-test file and print some data from the tiff-metadataa
   * @param path
   */
  public  GeoCode readMetaDataTest( String path )
  {
	  GeoCode imageGeoCode = null;
    try ( ImageInputStream input = ImageIO.createImageInputStream( new File( path ) ) )
    {
      // find a TIFF ImageReader
      Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName( "tiff" );
      ImageReader reader = null;

      if ( readers == null || !readers.hasNext() )
      {
        System.out.println( "No readers for " + path );
        return imageGeoCode;
      }
      reader = readers.next();

      reader.setInput( input );
      // Only the metadata of the first image in the file is read.
      IIOMetadata imageMeta = reader.getImageMetadata( 0 );

      if ( imageMeta != null )
      {
        GeoTiffIIOMetadataAdapter geometa = new GeoTiffIIOMetadataAdapter( imageMeta );
        System.out.println( "No of geokeys: " + geometa.getNumGeoKeys() );
        
        // Tie points
        double[] tiePoints = geometa.getModelTiePoints();
        System.out.println( "TiePoints:" );

        for ( int i = 0; i < tiePoints.length; i++ )
        {
          System.out.println( tiePoints[ i ] );
        }
        
        //Pixel Spacing
        double[] pixelSpacing = geometa.getModelPixelScales();
        System.out.println( "Pixel Spacing:" );
        // At least two scale values are expected, X then Y.
        System.out.println( pixelSpacing[0] + "x" + pixelSpacing[1]);
        
        
        // Projection code
        
        //TODO: Somehow this variant of getting the projection code doesn't always work. Sometimes a projected coordinate systems must be accessed via key 2048
       
        GeoTiffIIOMetadataAdapter.GeoKeyRecord geoKey = geometa.getGeoKeyRecord( 3072 );
        if (geoKey == null) geoKey = geometa.getGeoKeyRecord( 2048 );
        
        int EPSGCodeInt = geoKey == null ? 0 : geoKey.getValueOffset();
        String EPSGCode = null;
        
        // Only values from 1 to 32676 become the code string. Other values, or neither key, leave
        // EPSGCode null.
        if ( EPSGCodeInt > 0 && EPSGCodeInt < 32677 ) {
        	EPSGCode = EPSGCodeInt+"";   
        }
        
        //Create the geocode object
        imageGeoCode = new GeoCode(EPSGCode, pixelSpacing, tiePoints);
        
        
      }
      else
      {
        System.out.println( "No meta data in image found!" );
      }
      reader.dispose();
    } catch ( IOException e )
    {
      e.printStackTrace();
    }
    // Stays null when no reader, no metadata or an IOException occurs.
    return imageGeoCode;
  }


  /**
   * Encodes an image to JPEG-format and writes it to the given stream.
   * 
   * @param image
   * @param op
   */
  public void tiffToJPeg( PlanarImage image, OutputStream op )
  {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource( image );
    pb.add( op );
    pb.add( "jpeg" );
    JPEGEncodeParam jpgParams = new JPEGEncodeParam();
    // 1.0 is the highest JPEG quality setting.
    jpgParams.setQuality( 1.0f );
    pb.add( jpgParams );
    // The result is written to op. The stream is not closed here, so the caller owns it.
    myJAI.createNS( "encode", pb, null );
  }

}
