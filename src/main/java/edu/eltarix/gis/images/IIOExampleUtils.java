/*
 * Dumps an IIOMetadata tree in the given format to standard output for inspection, with printNode
 * walking it depth first and printing each node before its children.
 */
package edu.eltarix.gis.images;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class IIOExampleUtils
{
  /**
   * Prints the metadata tree of the given format, one node a line, indented by its depth, with
   * its attributes.
   */
  public static void printMetadata( IIOMetadata metadata, String formatName )
  {
    printNode( metadata.getAsTree( formatName ), 0 );
  }

  private static void printNode( Node node, int depth )
  {
    StringBuilder line = new StringBuilder();
    for ( int i = 0; i < depth; i++ )
      line.append( "  " );
    line.append( node.getNodeName() );
    NamedNodeMap attributes = node.getAttributes();
    // Only element nodes have an attribute map; text and other nodes give null and print just
    // their name.
    if ( attributes != null )
    {
      for ( int i = 0; i < attributes.getLength(); i++ )
      {
        Node attribute = attributes.item( i );
        line.append( ' ' ).append( attribute.getNodeName() ).append( "=\"" )
            .append( attribute.getNodeValue() ).append( '"' );
      }
    }
    System.out.println( line );
    // Each child is printed after its parent, indented by two more spaces.
    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
      printNode( child, depth + 1 );
  }
}
