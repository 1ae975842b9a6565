/*
 * Turns a map of image segments into polygon features and writes them as a shapefile, plus a
 * semicolon-separated .csv attribute file and a LIBSVM training file. The constructor does all the
 * work up front: populateSegmentCollection walks the segment map, turns each segment outline into
 * a JTS polygon through createPolygonFromSegment, adds it to a feature collection and fills the
 * attribute and training string lists. writeToFile only serializes that prepared state. The
 * feature type definition given to the constructor must list its columns in the order the builder
 * fills them: geometry, id, perimeter, area, class id.
 */
package edu.eltarix.gis.io;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.geotools.data.DataUtilities;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.SchemaException;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * ShapeWriter is a data structure that maintains the vector representation of image segments as well as their
 * associated data values, as well as the output of those segments and data into a shapefile. 
 */

public class ShapeWriter {
	/**
	 * Segments keyed by ID; the iteration order of this map fixes both the feature order and the
	 * row order of the attribute output.
	 */
	private ConcurrentHashMap<IDPair,Segment> segmentMap;
	/**
	 * Row 0 is the heading and each later row holds one semicolon-joined record per segment, so
	 * the length is the map size plus one.
	 */
	private String[] attributeList;
	/**
	 * Holds the heading plus the records of segments whose class id is not -1, which are the
	 * labelled ones written as training data.
	 */
	private Vector<String> trainingList;
	private SimpleFeatureType TYPE;
	private SimpleFeatureCollection segmentCollection;
	private GeometryFactory geometryFactory;
	private SimpleFeatureBuilder featureBuilder;
	/**
	 * Applied to each segment outline while it is iterated, before the y flip.
	 */
	private AffineTransform trans;
	/**
	 * Used with min to flip the y axis: stored y = screenTransform - y + min, so 100, 5 and y = 20
	 * give 85.
	 */
	private float screenTransform;
	private float min;
	
	/**
	 * Takes input segment data and prepares the data for output.
	 */
	public ShapeWriter(ConcurrentHashMap<IDPair,Segment> segmentMap, String typeDefinition, AffineTransform trans, float screenTransform,
							float min){
		this.segmentMap = segmentMap;
		try {
			TYPE = DataUtilities.createType("POLYGON", typeDefinition);
		} catch (SchemaException e) {
			e.printStackTrace();
			System.err.println("Declared feature type not applicable!");
		}
		segmentCollection = FeatureCollections.newCollection();
		geometryFactory = JTSFactoryFinder.getGeometryFactory(null);
		featureBuilder = new SimpleFeatureBuilder(TYPE);
		this.trans = trans;
		this.screenTransform = screenTransform;
		this.min = min;
		attributeList = new String[segmentMap.size()+1];
		trainingList = new Vector<String>();
		// Must run last, because it uses the builder, the transform values and both lists set
		// above.
		populateSegmentCollection();
	}
	
	/**
	 * Outputs the segment map to the file, bundling the attributes of each segment as well. Also outputs a
	 * a LIBSVM compatible file with the training data for support vector machine application, and a CSV which can 
	 * be easily read by Excel or another spreadsheet application. 
	 */
	public void writeToFile(File file){
		ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
		ShapefileDataStore newDataStore = null;
		try {
			Map<String,Serializable> params = new HashMap<String,Serializable>();
			// The shapefile location is passed as a URL, and a spatial index is requested
			// alongside it.
			params.put("url",file.toURI().toURL());
			params.put("create spatial index",Boolean.TRUE);
			newDataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
			newDataStore.createSchema(TYPE);
			Transaction transaction = new DefaultTransaction("create");
			// A newly created shapefile store holds a single type, so the first name is the one
			// just created.
			String typeName = newDataStore.getTypeNames()[0];
			SimpleFeatureSource featureSource = newDataStore.getFeatureSource(typeName);
			// Features are added inside a transaction: any failure rolls it back, and it is closed
			// either way.
			if (featureSource instanceof SimpleFeatureStore){
				SimpleFeatureStore featureStore = (SimpleFeatureStore) featureSource;
				featureStore.setTransaction(transaction);
				try{
					featureStore.addFeatures(segmentCollection);
					transaction.commit();
				} catch (Exception problem){
					problem.printStackTrace();
					transaction.rollback();
				} finally{
					transaction.close();
				}
			} else{
				// The CSV and LIBSVM files are still written after this message.
				System.out.println(typeName + " does not support read/write access");
			}
			// Drops the last four characters, taken to be ".shp": "/out/regions.shp" gives
			// "/out/regions", so the extra files become "/out/regions.csv" and
			// "/out/regions_train.libsvm".
			String name = file.getAbsolutePath().substring(0, file.getAbsolutePath().length()-4);
			writeCSVFormat(name, attributeList); // Write attributes of segments to a spreadsheet compatible file
			writeLIBSVMFormat(name, trainingList); // Write training data to a LibSVM compatible file
		} catch (MalformedURLException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// Disposed on every path, so the shapefile files are released even after a failure.
			if (newDataStore != null)
				newDataStore.dispose();
		}
	}
	
	private void writeLIBSVMFormat(String name, Vector<String> trainingList) throws IOException{
		trainingList.trimToSize();
		PrintWriter trainingListWriter = new PrintWriter(new BufferedWriter(new FileWriter(name + "_train.libsvm")));
		// Starts at 1 to skip the heading row.
		for (int i = 1; i < trainingList.size(); i++){
			String[] elements = trainingList.get(i).split(";");
			// Field 1 is the class id, used as the LIBSVM label.
			trainingListWriter.print(elements[1] + " ");
			
			// Fields from index 4 on are mean/variance pairs, numbered from 1, so id, perimeter
			// and area are left out. The record "a;2;40.0;100.0;12.5;1.2" becomes "2 1:12.5 2:1.2
			// ".
			for (int j = 4; j < elements.length; j++){
				trainingListWriter.print((j - 3) + ":" + elements[j] + " ");
			}
			
			trainingListWriter.println();
		}
		trainingListWriter.close();
	}
	
	private void writeCSVFormat(String name, String[] attributeList) throws IOException{
		PrintWriter attributeListWriter = new PrintWriter(new BufferedWriter(new FileWriter(name + ".csv")));
		// One line per row, heading first, with fields still separated by semicolons.
		for (int i = 0; i < attributeList.length; i++){
			attributeListWriter.println(attributeList[i]);
		}
		attributeListWriter.close();
	}
	
	private void populateSegmentCollection(){
		Iterator<IDPair> segIterator = segmentMap.keySet().iterator();
		// The heading names the columns in the same order that buildAttributeString writes the
		// values.
		StringBuilder typeBuilder = new StringBuilder("id");
		
		typeBuilder.append(";class_id");
		typeBuilder.append(";perimeter");
		typeBuilder.append(";area");
		// The heading always names eight bands, while each record has as many pairs as the
		// segment's mean array.
		for (int i = 0; i < 8; i++){
			typeBuilder.append(";mean_b" + i);
			typeBuilder.append(";var_b" + i);
		}

		String heading = typeBuilder.toString();
		attributeList[0] = heading;
		trainingList.add(heading);
		int index = 1;
		while(segIterator.hasNext()){
			IDPair currentID = segIterator.next();
			Segment currentSegment = segmentMap.get(currentID);
			Geometry segmentPolygon = createPolygonFromSegment(currentSegment);
			String id = currentID.toString();
			// Builder values are positional: geometry and id here, then perimeter, area and class
			// id below. buildFeature resets the builder for the next segment.
			featureBuilder.add(segmentPolygon);
			featureBuilder.add(id);
			// buffer(0.0) rebuilds the geometry through the JTS buffer operation, so the text
			// outputs use that result while the shapefile columns use the raw polygon.
			String attributeString = buildAttributeString(currentSegment, segmentPolygon.buffer(0.0));
			attributeList[index] = attributeString;
			index++;
			// A class id of -1 marks an unlabelled segment, which is kept out of the training
			// list.
			if (currentSegment.getClassID() != -1){
				trainingList.add(attributeString);
			}
			featureBuilder.add(segmentPolygon.getLength());
			featureBuilder.add(segmentPolygon.getArea());
			featureBuilder.add(currentSegment.getClassID());
			// A null id lets GeoTools generate the feature id.
			SimpleFeature feature = featureBuilder.buildFeature(null);
			segmentCollection.add(feature);
		}
	}

	private String buildAttributeString(Segment segment, Geometry polygon){
		// Record layout: key, class id, perimeter, area, then each band's mean followed by its
		// variance. The variance array is read at every index of the mean array.
		StringBuilder attributeBuilder = new StringBuilder(segment.getKey().toString());
		double[] mean = segment.getSpectralMean();
		double[] var = segment.getSpectralVariance();
		attributeBuilder.append(";" + segment.getClassID());
		attributeBuilder.append(";" + polygon.getLength());
		attributeBuilder.append(";" + polygon.getArea());
		for (int i = 0; i < mean.length; i++){
			attributeBuilder.append(";" + mean[i]);
			attributeBuilder.append(";" + var[i]);
		}
		
		
		return attributeBuilder.toString();
	}
	
	public Polygon createPolygonFromSegment(Segment segment){
		// The iterator already yields coordinates passed through trans; the y flip is applied
		// below.
		PathIterator outlineIterator = segment.getArea().getPathIterator(trans);
		Vector<Coordinate []> complCoordinatesVector = new Vector<Coordinate []>(5);
		Vector<Coordinate> outerCoordinatesVector = new Vector<Coordinate>(100);
		double[] origin = new double[2];
		double[] coords = new double[6];
		// Starts at -1 so that, after each MOVETO is counted, it equals the subpath count minus
		// one, the number of holes.
		int holeCount = -1;
		// The lastKnown values hold the current corner candidate, and goX/goY say whether the
		// current run is horizontal or vertical.
		double lastKnownXChange = 0.0;
		double lastKnownYChange = 0.0;
		boolean goX = false;
		boolean goY = false;
		while(!outlineIterator.isDone()){
			int type = outlineIterator.currentSegment(coords);
			// Only turns are kept: steps in the same direction move the candidate, and a corner is
			// added when the direction switches. From (0,0), (1,0) starts a horizontal run, (2,0)
			// extends it, and (2,1) adds (2,0) and starts a vertical run, so (1,0) is never
			// stored.
			if(type == PathIterator.SEG_LINETO){
				double newX = coords[0];
				double newY = (screenTransform-coords[1]) + min;
				double xDiff = Math.abs(newX-lastKnownXChange);
				double yDiff = Math.abs(newY-lastKnownYChange);
				// Changes of 0.00001 or less count as no movement on that axis.
				if (xDiff > 0.00001 && goX){
					lastKnownXChange = newX;
					goX = true;
					goY = false;
				} else if (yDiff > 0.00001 && goX){
					outerCoordinatesVector.add(new Coordinate(lastKnownXChange, lastKnownYChange)); // Turning
					lastKnownYChange = newY;
					goY = true;
					goX = false;
				} else if (yDiff > 0.00001 && goY){
					lastKnownYChange = newY;
					goY = true;
					goX = false;					
				} else if (xDiff > 0.00001 && goY){
					outerCoordinatesVector.add(new Coordinate(lastKnownXChange, lastKnownYChange)); // Turning
					lastKnownXChange = newX;
					goX = true;
					goY = false;			
				} else if (xDiff > 0.00001){
					lastKnownXChange = newX;
					goX = true;
					goY = false;
				} else {
					lastKnownYChange = newY;
					goY = true;
					goX = false;
				}
			} else if(type == PathIterator.SEG_MOVETO){
				// Each MOVETO starts a subpath; its point becomes the ring's first coordinate and
				// the origin used when closing.
				holeCount++;
				origin[0] = coords[0];
				origin[1] = (screenTransform-coords[1]) + min;
				lastKnownXChange = origin[0];
				lastKnownYChange = origin[1];
				outerCoordinatesVector.add(new Coordinate(coords[0], screenTransform - coords[1] + min));
			} else if (type == PathIterator.SEG_CLOSE){
				// Adds the pending corner, then the origin, so the ring ends where it began, as a
				// JTS LinearRing needs.
				outerCoordinatesVector.add(new Coordinate(lastKnownXChange, lastKnownYChange)); // Turning
				outerCoordinatesVector.add(new Coordinate(origin[0], origin[1])); // Repeat the first coordinate to create a closed ring
				outerCoordinatesVector.trimToSize();
				Coordinate [] coordinatesArray = new Coordinate[outerCoordinatesVector.size()];
				for(int i = 0; i < outerCoordinatesVector.size(); i++){
					coordinatesArray[i] = outerCoordinatesVector.get(i);
				}
				complCoordinatesVector.add(coordinatesArray);
				// A new vector per subpath keeps the arrays already stored from being changed.
				outerCoordinatesVector = new Vector<Coordinate>(100); // Reset the outerCoordinates vector
			}
			outlineIterator.next();
		}
		
		complCoordinatesVector.trimToSize();
		// The subpath with the largest extent becomes the shell (the Area may give a hole first)
		// and the rest become holes, in path order. An area with no closed subpath throws here.
		int outer = 0;
		// Compares envelope areas against the current best; on a tie the earlier ring is kept.
		for (int i = 1; i < complCoordinatesVector.size(); i++){
			if (geometryFactory.createLinearRing(complCoordinatesVector.get(i)).getEnvelopeInternal().getArea()
					> geometryFactory.createLinearRing(complCoordinatesVector.get(outer)).getEnvelopeInternal().getArea()){
				outer = i;
			}
		}
		// Moves the chosen shell to index 0, and the other rings keep their relative order behind
		// it.
		complCoordinatesVector.add(0, complCoordinatesVector.remove(outer));
		LinearRing outLine = geometryFactory.createLinearRing(complCoordinatesVector.get(0));
		Polygon segmentPolygon = null;
		// Holes are taken from indices 1 to holeCount, right after the shell.
		if (holeCount > 0){
			LinearRing[] holes = new LinearRing[holeCount];
			for (int i = 0; i < holeCount; i++){
				LinearRing hole = geometryFactory.createLinearRing(complCoordinatesVector.get(i+1));
				holes[i] = hole;
			}
			segmentPolygon = geometryFactory.createPolygon(outLine, holes);
		} else {
			segmentPolygon = geometryFactory.createPolygon(outLine, null);
		}
		return segmentPolygon;
	}
	
	/**
	 * Standalone demo that writes one 10 by 10 square, with id "12345" and mean 40.5, to
	 * ./data/out/test.shp, using no instance state.
	 */
	@Deprecated
	public static void main(String[] args) {
		try {
			// Create new feature type
			// First get the type
			SimpleFeatureType TYPE = DataUtilities.createType("POLYGON", "the_geom:Polygon:srid=4326,id:String,mean:Double");

			// Create a place for the features
			SimpleFeatureCollection collection = FeatureCollections.newCollection();
			
			// Create an attempt at a polygon
			GeometryFactory geometryFactory = JTSFactoryFinder.getGeometryFactory(null);
			SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(TYPE);
			String id = "12345";
			double mean = 40.5;
			Coordinate[] coordinates = new Coordinate[5];
			coordinates[0] = new Coordinate(0.0, 0.0);
			coordinates[1] = new Coordinate(0.0, 10.0);
			coordinates[2] = new Coordinate(10.0, 10.0);
			coordinates[3] = new Coordinate(10.0, 0.0);
			coordinates[4] = new Coordinate(0.0, 0.0);
			LinearRing shell = geometryFactory.createLinearRing(coordinates);
			Polygon test = geometryFactory.createPolygon(shell, null);

			// Add the polygon into the feature builder: GEOMETRY, ID, POLYGON ATTRIBUTE 
			featureBuilder.add(test);
			featureBuilder.add(id);
			featureBuilder.add(mean);
			
			// Build the polygon feature
			SimpleFeature feature = featureBuilder.buildFeature(null);
			
			// Add the product to the collection
			collection.add(feature);
			
			// Write the files
			
			File newFile = new File("./data/out/test.shp");
			ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
			ShapefileDataStore newDataStore = null;
			Map<String,Serializable> params = new HashMap<String,Serializable>();
			params.put("url",newFile.toURI().toURL());
			params.put("create spatial index",Boolean.TRUE);
			newDataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
			newDataStore.createSchema(TYPE);
			Transaction transaction = new DefaultTransaction("create");
			String typeName = newDataStore.getTypeNames()[0];
			SimpleFeatureSource featureSource = newDataStore.getFeatureSource(typeName);
			if (featureSource instanceof SimpleFeatureStore){
				SimpleFeatureStore featureStore = (SimpleFeatureStore) featureSource;
				featureStore.setTransaction(transaction);
				try{
					featureStore.addFeatures(collection);
					transaction.commit();
				} catch (Exception problem){
					problem.printStackTrace();
					transaction.rollback();
				} finally{
					transaction.close();
				}
			} else{
				System.out.println(typeName + " does not support read/write access");
				// Ends the process with status 1 when the store cannot be written.
				System.exit(1);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
}
