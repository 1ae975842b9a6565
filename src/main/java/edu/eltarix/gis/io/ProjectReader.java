/*
 * Parses an XML project description into one ProjectProcessDescriptor per element under the root,
 * reading each section at a fixed child position. Every level assumes each element is preceded by
 * a text node such as whitespace, so elements sit at odd child indices (1, 3, 5 …) and the count
 * of elements is the child count divided by two. read drives parsing and appends to a single list
 * field, so each further call appends to the entries already collected.
 */
package edu.eltarix.gis.io;

import edu.eltarix.gis.processing.ClassParameter;
import edu.eltarix.gis.processing.EdgeParameter;
import edu.eltarix.gis.processing.ImageParameter;
import edu.eltarix.gis.processing.ProjectProcessDescriptor;
import edu.eltarix.gis.processing.SegmentParameter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProjectReader
{

  private String descriptionPath;
  private Vector< ProjectProcessDescriptor > projectList;

  public ProjectReader( String projectProcessDesciptionPath )
  {
    this.descriptionPath = projectProcessDesciptionPath;
    projectList = new Vector< ProjectProcessDescriptor >();
  }

  public Vector< ProjectProcessDescriptor > read()
  {
    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    try
    {
      // Do not resolve external entities
      builderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      builderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      builder = builderFactory.newDocumentBuilder();
    } catch ( ParserConfigurationException e )
    {
      e.printStackTrace();
    }

    try
    {
      File file = new File( descriptionPath );
      Document document = builder.parse( file );
      Element rootElement = document.getDocumentElement();

      NodeList nodes = rootElement.getChildNodes();
      // Root children alternate text and element, so two projects give five children (text,
      // element, text, element, text); 5 / 2 is 2, and items 1 and 3 are read.
      for ( int i = 0; i < nodes.getLength() / 2; i++ )
      {
        Node currentProject = nodes.item( ( i * 2 ) + 1 );
        projectList.add( parseProject( currentProject ) );
      }
    } catch ( SAXException e )
    {
      // A malformed document is reported with the description path as the message, keeping the
      // parser error as its cause.
      throw new IllegalArgumentException( descriptionPath, e );
    } catch ( IOException e )
    {
      throw new UncheckedIOException( e );
    }
    projectList.trimToSize();
    return projectList;
  }

  private ProjectProcessDescriptor parseProject( Node node )
  {
    // Sections are expected in this order: info at child 1, paths at child 3, parameters at child
    // 5.
    ProjectProcessDescriptor processDescriptor = new ProjectProcessDescriptor();

    NodeList projectNodes = node.getChildNodes();

    //Title and Description
    Node infoNode = projectNodes.item( 1 );
    String[] info = parseInfo( infoNode );
    processDescriptor.setTitle( info[ 0 ] );
    processDescriptor.setDescription( info[ 1 ] );

    //Paths
    Node pathNode = projectNodes.item( 3 );
    // At least five path elements are needed; fewer makes the lookups below throw
    // ArrayIndexOutOfBoundsException.
    String[] path = parsePath( pathNode );
    processDescriptor.setInputImagePath( path[ 0 ] );
    processDescriptor.setTrainingSamplePath( path[ 1 ] );
    processDescriptor.setClassDesciptionPath( path[ 2 ] );
    processDescriptor.setOutputSegmentPath( path[ 3 ] );
    processDescriptor.setInputSegmentPath( path[ 4 ] );
    
    //Parameters
    Node parameterNode = projectNodes.item( 5 );
    NodeList parameterNodes = parameterNode.getChildNodes();
    // Parameter groups must appear in the order image, edge, segment, class, at children 1, 3, 5
    // and 7.
    processDescriptor.setImageParameter( parseImageNode( parameterNodes.item( 1 ) ) );
    processDescriptor.setEdgeParameter( parseEdgeNode( parameterNodes.item( 3 ) ) );
    processDescriptor.setSegmentParameter( parseSegmentNode( parameterNodes.item( 5 ) ) );
    processDescriptor.setClassParameter( parseClassNode( parameterNodes.item( 7 ) ) );
    
    return processDescriptor;
  }

  private String[] parseInfo( Node infoNode )
  {
    String[] info = new String[ 2 ];
    NodeList infoNodes = infoNode.getChildNodes();
    // The info node holds the title at child 1 and the description at child 3.
    info[ 0 ] = infoNodes.item( 1 ).getTextContent();
    info[ 1 ] = infoNodes.item( 3 ).getTextContent();
    return info;
  }
  
  private String[] parsePath(Node pathNode){
    NodeList pathNodes = pathNode.getChildNodes();
    // As in read, only odd-indexed children are elements, so seven children yield three paths
    // taken from items 1, 3 and 5.
    int length = pathNodes.getLength()/2;
    String[] path = new String[length];
    for (int i = 0; i < length; i++){
      path[i] = pathNodes.item( (i*2) + 1 ).getTextContent();
    }
    return path;
  }
  
  private ImageParameter parseImageNode(Node imageNode){
    NodeList imageNodes = imageNode.getChildNodes();
    // Boolean.parseBoolean gives true only for "true" in any case; other text, including typos,
    // becomes false without an error.
    boolean enhanceImage = Boolean.parseBoolean( imageNodes.item( 1 ).getTextContent() );
    return new ImageParameter(enhanceImage);
  }
  
  private EdgeParameter parseEdgeNode(Node edgeNode){
    NodeList edgeParamNodes = edgeNode.getChildNodes();
    boolean useCanny = Boolean.parseBoolean( edgeParamNodes.item( 1 ).getTextContent() );
    // Double.parseDouble throws NumberFormatException on text that is not a number, which ends the
    // whole read.
    double lowThreshold = Double.parseDouble( edgeParamNodes.item( 3 ).getTextContent() );
    double highThreshold = Double.parseDouble( edgeParamNodes.item( 5 ).getTextContent() );
    return new EdgeParameter( useCanny, lowThreshold, highThreshold );
  }
  
  private SegmentParameter parseSegmentNode(Node segmentNode){
    NodeList segmentParamNodes = segmentNode.getChildNodes();
    boolean forceMinimumSize = Boolean.parseBoolean( segmentParamNodes.item( 1 ).getTextContent() );
    boolean constantThreshold = Boolean.parseBoolean( segmentParamNodes.item( 3 ).getTextContent() );
    boolean histogramThreshold = Boolean.parseBoolean( segmentParamNodes.item( 5 ).getTextContent() );
    // Integer.parseInt rejects decimals and surrounding text, so sizes must be plain whole
    // numbers.
    int minimumSegmentSize = Integer.parseInt( segmentParamNodes.item( 7 ).getTextContent() );
    int maximumSegmentSize = Integer.parseInt( segmentParamNodes.item( 9 ).getTextContent() );
    double[] growingWeights = parseWeights( segmentParamNodes.item( 11 ) );
    double[] mergingWeights = parseWeights( segmentParamNodes.item( 13 ) );

    // The fourth and ninth arguments are always false and the last always 8; none of them comes
    // from the file.
    return new SegmentParameter( forceMinimumSize, constantThreshold, histogramThreshold, false, minimumSegmentSize,
        maximumSegmentSize, growingWeights, mergingWeights, false, 8);
  }
  
  private double[] parseWeights(Node weightNode){
    NodeList weightNodes = weightNode.getChildNodes();
    // The number of weights follows the element count, so the array length is whatever the file
    // lists, possibly zero.
    int length = weightNodes.getLength() / 2;
    double[] weights = new double[length];
    for (int i = 0; i < length; i++){
      weights[i] = Double.parseDouble( weightNodes.item( (i*2) + 1).getTextContent() );
    }
    return weights;
  }
  
  private ClassParameter parseClassNode(Node classNode){
    NodeList classNodes = classNode.getChildNodes();
    // The class node holds two ranges, c at child 1 and g at child 3.
    float[] cRange = parseRange(classNodes.item( 1 ));
    float[] gRange = parseRange(classNodes.item( 3 ));
    return new ClassParameter( cRange, gRange );
  }
  
  private float[] parseRange(Node rangeNode){
    NodeList rangeNodes = rangeNode.getChildNodes();
    // Range length likewise follows the element count; no particular number of bounds is enforced
    // here.
    int length = rangeNodes.getLength() / 2;
    float[] range = new float[length];
    for (int i = 0; i < length; i++){
      range[i] = Float.parseFloat( rangeNodes.item( (i*2) + 1).getTextContent() );
    }
    return range;
    
  }
  
}
