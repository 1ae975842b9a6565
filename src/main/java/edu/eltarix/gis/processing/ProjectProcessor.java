/*
 * Runs each image-analysis job listed in a project: main reads the project through ProjectReader
 * and hands every descriptor to a fresh ProjectProcessor. runProcess loads a GeoTIFF and gets its
 * segments in one of two ways: it imports them from a shapefile plus a matching CSV of band
 * statistics, or it segments the image from an edge map. It then builds a ShapeWriter
 * georeferenced from the image's tie point and pixel spacing. If training samples are given, their
 * class IDs are attached to the best-overlapping segments, an SVM is tuned, trained and used to
 * predict, and the segments are written as polygons. All steps share one IDPair-keyed segment map
 * that is filled first and then changed in place.
 */
package edu.eltarix.gis.processing;

import com.vividsolutions.jts.geom.Geometry;

import edu.eltarix.gis.classification.svm.SVMPredict;
import edu.eltarix.gis.classification.svm.SVMTrain;
import libsvm.svm_model;
import edu.eltarix.gis.images.GeoCode;
import edu.eltarix.gis.images.ImageProcessing;
import edu.eltarix.gis.images.TiffUtil;
import edu.eltarix.gis.io.AffinPointTransformation;
import edu.eltarix.gis.io.ProjectReader;
import edu.eltarix.gis.io.ShapeWriter;
import edu.eltarix.gis.segmentation.EdgeDetector;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;
import edu.eltarix.gis.segmentation.SegmentPlayground;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.media.jai.PlanarImage;

import org.geotools.data.FeatureSource;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.geometry.jts.WKTReader2;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;

public class ProjectProcessor {

	/**
	 * Expects the project file path as args[0]; with no argument this ends in
	 * ArrayIndexOutOfBoundsException. Jobs run one after another, each on a new ProjectProcessor,
	 * so no segment map or writer carries over between them.
	 */
	public static void main(String[] args) {
		String projectPath = args[0];
		System.out.println("Project path: " + projectPath);
		ProjectReader projectReader = new ProjectReader(projectPath);
		Vector<ProjectProcessDescriptor> processes = projectReader.read();
		System.out.println("No of processes: " + processes.size());
		//run processes and collect results
		for (int i = 0; i < processes.size(); i++) {
			ProjectProcessor processor = new ProjectProcessor();
			processor.runProcess(processes.get(i));
			// Between jobs, memory use is printed before and after two garbage-collection
			// requests, then the thread pauses five seconds; an interrupt only prints a stack
			// trace and the next job still runs.
			Runtime r = Runtime.getRuntime();
			System.out.println("Memory used = " + (r.totalMemory() - r.freeMemory()));
			r.gc();
			r.gc();
			System.out.println("Memory used = " + (r.totalMemory() - r.freeMemory()));
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
	}//end main-------------------------------------------------------------------------------
	
	/**
	 * Steps must keep this order: the segment map is built first, the first ShapeWriter is needed
	 * by the training import to turn segments into polygons, and classification only happens when
	 * a training path is set.
	 */
	private void runProcess(ProjectProcessDescriptor processDescriptor) {
		System.out.println("Running: " + processDescriptor.getTitle());
		System.out.println(processDescriptor.getDescription());
		// read input image
		TiffUtil myUtil = new TiffUtil();
		PlanarImage sourceImage = myUtil.getImageFromTiff( processDescriptor.getInputImagePath());
		GeoCode imageGeoCode = myUtil.readMetaDataTest( processDescriptor.getInputImagePath());
		myUtil = null;
		
		//load or generate segments
		ConcurrentHashMap<IDPair, Segment> segments = null;
		// An empty segment path selects segmentation; any non-empty path imports segments, which
		// also needs the CSV file beside that shapefile.
		if (processDescriptor.getInputSegmentPath().length() > 0) {
			//import from shape file
			segments = readSegFromShape(processDescriptor.getInputSegmentPath(), sourceImage);
		} else {
			//do segmentation
			//generate edges
			PlanarImage edgeImage = null;
			if (processDescriptor.getEdgeParameter().isUseCanny()) {
				double[] thresholds = new double[2];
				thresholds[0] = processDescriptor.getEdgeParameter().getLowThreshold();
				thresholds[1] = processDescriptor.getEdgeParameter().getHighThreshold();
				EdgeDetector edgeDetector = new EdgeDetector(sourceImage, thresholds);
				edgeImage = edgeDetector.getCannyEdges(sourceImage, thresholds[0], thresholds[1]);				
			} else {
				// The low threshold doubles as an integer count here; taking the floor, adding 0.5
				// and casting still yields the floor, so 3.7 gives 3.
				int optCount = (int)(Math.floor(processDescriptor.getEdgeParameter().getLowThreshold()) + 0.5 );
				EdgeDetector edgeDetector = new EdgeDetector(sourceImage, optCount);
				edgeImage = edgeDetector.getEdges(sourceImage, optCount);
			}
			//modify input image
			if (processDescriptor.getImageParameter().isEnhanceImage()) {
				ImageProcessing imageProcessor = new ImageProcessing();
				sourceImage = imageProcessor.getEnhancedImage(sourceImage, 256, 0.95, true);
			}
			//segmentation
			SegmentParameter segParam = processDescriptor.getSegmentParameter();
			SegmentPlayground segmentator = new SegmentPlayground(sourceImage, edgeImage, segParam);

			segments = segmentator.performSegmentation();
		}
		
		// The training import uses this writer to build segment polygons in the same frame as the
		// training geometries.
		ShapeWriter writer = initShapeWriter(imageGeoCode, sourceImage, segments);
		
		if (processDescriptor.getTrainingSamplePath().length() > 0) {
			readTrainingSegFromShape(sourceImage, writer, segments, processDescriptor.getTrainingSamplePath());
			System.out.println(processDescriptor.getClassParameter().toString());
			performSVM(processDescriptor.getClassParameter().getC(), processDescriptor.getClassParameter().getG(), segments);
			// A fresh writer is built from the map once prediction has run, and that writer
			// produces the output file.
			writer = initShapeWriter(imageGeoCode, sourceImage, segments); 
		}
		//write segments
		writer.writeToFile(new File(processDescriptor.getOutputSegmentPath()));
		writer = null;
		segments = null;
		sourceImage = null;
		imageGeoCode = null;
	}



	/**
	 * Builds the feature type spec (polygon geometry with the image's EPSG code as SRID, then id,
	 * perimeter, area and class) and a pixel-to-map transform. Tie point entries 3 and 4 give the
	 * left and top map coordinates. Both scale factors use spacing[0], and the y translation is 0;
	 * the top-bottom extent and bottom are passed on separately. Example: top 5000, 100 rows,
	 * spacing[1] 10 gives bottom 6000 and top-bottom -1000.
	 */
	private ShapeWriter initShapeWriter(GeoCode imageGeoCode, PlanarImage backGroundImage, ConcurrentHashMap<IDPair, Segment> segments) {
		String epsg = imageGeoCode.getEPSGCode();
		StringBuilder typeBuilder = new StringBuilder("the_geom:Polygon:srid=" + epsg + ",id:String");
		typeBuilder.append(",perimeter:Double");
		typeBuilder.append(",area:Double");
		typeBuilder.append(",class:Integer");
		String TYPE = typeBuilder.toString();

		double[] tiePoint = imageGeoCode.getTiePoints();
		double[] scaling = imageGeoCode.getPixelSpacing();

		float left, bottom, spacing, top;

		left = (float)tiePoint[3];
		top = (float)tiePoint[4];
		bottom = (float)(tiePoint[4] + (backGroundImage.getHeight()*scaling[1]));
		spacing = (float)(scaling[0]);
		AffineTransform trans = new AffineTransform();

		trans.setTransform(spacing, 0.0, 0.0, spacing, left, 0);
		return new ShapeWriter( segments, TYPE, trans, top-bottom, bottom);
	}
	
	/**
	 * Transfers class labels from a training shapefile onto existing segments; no segment is added
	 * or removed, only class IDs change. Each training polygon is tested against every segment, so
	 * cost grows with features times segments. counter counts labelled segments; exCounter counts
	 * geometry exceptions and training features with no overlapping segment.
	 */
	private void readTrainingSegFromShape(PlanarImage sourceImage, ShapeWriter shapeWriter, ConcurrentHashMap<IDPair, Segment> segments, String trainingSamplePath) {
		File file = new File(trainingSamplePath);

		FileDataStore store = null;
		FeatureIterator iterator = null;
		try {
			store = FileDataStoreFinder.getDataStore(file);
			System.out.println("Import of shape file successfully initiated...");
			FeatureSource featureSource = store.getFeatureSource();
			FeatureCollection features = featureSource.getFeatures();
			iterator = features.features();

			AffineTransform transform = new AffineTransform();
			ReferencedEnvelope bounds = featureSource.getBounds();
			double segHeight = bounds.getHeight();
			double segWidth = bounds.getWidth();
			double left = bounds.getMinX();
			double right = bounds.getMaxX();
			double top = bounds.getMaxY();
			double bottom = bounds.getMinY();
			// Maps the shapefile's bounding box onto the image's pixel size; a zero-width or
			// zero-height extent gives an infinite scale.
			double xScale = sourceImage.getWidth() / segWidth;
			double yScale = sourceImage.getHeight() / segHeight;
			System.out.println("transform params: " + xScale + " " + yScale + " " + left + " " + right + " " + top + " " + bottom);
			transform.setTransform(xScale, 0,0, yScale, -left, -bottom);

			int counter = 0;
			int exCounter = 0;
			while( iterator.hasNext() ) {
				Feature current = iterator.next();

				//extract feature property to IDPair und Class ID
				Collection<Property> propList = current.getProperties();
				Iterator<Property> propIt = propList.iterator();
				Vector<Property> propVec = new Vector<Property>(10);			
				while (propIt.hasNext()) {				
					Property currentProp = propIt.next();								
					propVec.add(currentProp);
				}

				//extract geometry from feature			
				WKTReader2 reader = new WKTReader2();
				Geometry trainGeometry = null;		
				try {
					trainGeometry = reader.read(current.getDefaultGeometryProperty().getValue().toString());
				} catch (Exception e) {
					e.printStackTrace();				
				}
				// An unreadable geometry ends the whole import loop, not just this feature.
				if (trainGeometry == null) {
					System.err.println("Null geom found!" );
					break;
				}

				AffinPointTransformation transformer = new AffinPointTransformation(transform, sourceImage.getHeight());
				com.vividsolutions.jts.awt.ShapeWriter geomToShape = new com.vividsolutions.jts.awt.ShapeWriter(transformer);
				Shape java2DGeom = geomToShape.toShape(trainGeometry);
				Area area = new Area(java2DGeom);
				// Property position 1 supplies the segment key text and position 4 the class ID,
				// so the shapefile's attribute order must match; a non-numeric class text throws
				// NumberFormatException.
				String attributeText = propVec.get(1).getValue().toString();
				IDPair key = new IDPair(attributeText);
				Segment currentTrainSegment = new Segment(key, sourceImage.getNumBands(), area);
				attributeText = propVec.get(4).getValue().toString();
				int classID = new Integer(attributeText);
				currentTrainSegment.setClassID(classID);

				// Features with a negative class ID are read but never matched to a segment.
				if (classID >= 0) {
					//-find corresponding Segment
					ConcurrentHashMap<IDPair, Double> mergeCandidateMap = new ConcurrentHashMap<IDPair, Double>(10);

					Iterator<Segment> segIterator = segments.values().iterator();					
					while (segIterator.hasNext()) {
						Segment currentSegment = segIterator.next();					
						Geometry segGeom = shapeWriter.createPolygonFromSegment(currentSegment);

						// Only segments that overlap, lie inside, or contain the training geometry
						// become candidates. buffer(0.0) is applied to both before intersecting,
						// and an exception there is counted and skips just that segment.
						if (segGeom.overlaps(trainGeometry) || segGeom.coveredBy(trainGeometry) || segGeom.covers(trainGeometry)) {
							try {
								Geometry bufferedSeg = segGeom.buffer(0.0);
								Geometry bufferedTrainSeg = trainGeometry.buffer(0.0);      				   

								Geometry intersection = bufferedSeg.intersection(bufferedTrainSeg);
								double intersectionSize = intersection.getArea();							
								mergeCandidateMap.put(currentSegment.getKey(), new Double(intersectionSize));									
							} catch (Exception e) {
								exCounter++;
								e.printStackTrace();
							}
						}						
					}

					//find matching id with maximum overlap
					Iterator<IDPair> canditateIterator = mergeCandidateMap.keySet().iterator();
					IDPair bestMatchKey = null;
					double bestMatchValue = Double.NEGATIVE_INFINITY;
					while(canditateIterator.hasNext()) {
						IDPair currentKey = canditateIterator.next();
						Double currentValue = mergeCandidateMap.get(currentKey);
						// The strict comparison keeps the first candidate seen in the map's
						// iteration order when overlaps tie, e.g. two areas of 12.0 keep whichever
						// key came first.
						if (currentValue > bestMatchValue) {
							bestMatchValue = currentValue;
							bestMatchKey = currentKey;
						}
					}				

					//-assign class id to corresponding segment
					Segment bestMatchingSegment = (bestMatchKey != null) ? segments.get(bestMatchKey) : null;
					// When no segment overlapped, the training feature is logged and counted as an
					// error.
					if (bestMatchingSegment != null) {
						bestMatchingSegment.setClassID(currentTrainSegment.getClassID());
						segments.put(bestMatchKey, bestMatchingSegment);
						counter++;
					}  else {
						System.out.println("Seg key: " + currentTrainSegment.getKey().toString() + " Class ID: " + currentTrainSegment.getClassID());
						exCounter++;
					}
				}//classID>=0
			}

			System.out.println("import finished! Final # of objects: " + counter);
			System.out.println("no of errors: " + exCounter);
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
		} finally {
			if (iterator != null)
				iterator.close();
			if (store != null)
				store.dispose();
		}
	}
	
	
	
	/**
	 * c and g are either single values, used directly as C and gamma, or {start, end, step}
	 * exponents of two. With a range, a coarse grid cross-validates every pair. A fine grid then
	 * spans ±2 around the best exponents in 0.25 steps, adding 17 × 17 = 289 runs. A step of zero
	 * or less never ends the coarse loop. One min/max scaling table serves both training and
	 * prediction.
	 */
	private void performSVM(float[] c, float[] g, ConcurrentHashMap<IDPair, Segment> segments){
		//find best C and gamma
		SVMTrain trainer = null;	
		// Scale
		double[][] scaling = findScalingCoefficients(segments);

		if (c.length != 1){
			double bestC = 1, bestG = 1;
			double bestRate = Double.NEGATIVE_INFINITY;
			
			// This trainer is reused at every grid point; only C and gamma are overwritten before
			// each cross-validation, e.g. exponent 3 gives C = 2^3 = 8.
			trainer = new SVMTrain(c[0], g[0], segments.values().iterator(), scaling);
			for (float ci = c[0]; ci<=c[1]; ci=ci+c[2]){	
				for (float gi = g[0]; gi<=g[1]; gi=gi+g[2]){
					trainer.getParam().C = Math.pow(2, ci);
					trainer.getParam().gamma = Math.pow(2, gi);
					double rate = trainer.do_cross_validation();
					if (rate > bestRate){
						bestRate = rate;
						bestC = ci;
						bestG = gi;
						System.out.println("best rate: " + bestRate + " best C: " + Math.pow(2, bestC)+ " best gamma: " + Math.pow(2, bestG));
					}
				}
			}

			// The fine search keeps bestRate from the coarse search, so a fine point replaces the
			// choice only when it scores strictly higher.
			double bestCCopy = new Double(bestC);
			double bestGCopy = new Double(bestG);
			for (double ci=bestCCopy-2; ci<=bestCCopy+2; ci+=0.25){	
				for (double gi=bestGCopy-2; gi<=bestGCopy+2; gi+=0.25){					
					trainer.getParam().C = Math.pow(2, ci);
					trainer.getParam().gamma = Math.pow(2, gi);
					double rate = trainer.do_cross_validation();
					if (rate > bestRate){
						bestRate = rate;
						bestC = ci;
						bestG = gi;
						System.out.println("best rate: " + bestRate + " best C: " + Math.pow(2, bestC)+ " best gamma: " + Math.pow(2, bestG));
					}
				}
			}
			// A new trainer is created with the winning exponents turned into actual C and gamma
			// values.
			trainer = new SVMTrain(Math.pow(2, bestC), Math.pow(2, bestG), segments.values().iterator(), scaling);
			System.out.println("best rate: " + bestRate + " best C: " + Math.pow(2, bestC)+ " best gamma: " + Math.pow(2, bestG));
		} else {
			// In this branch c[0] and g[0] are used as they are, without raising two to them.
			System.out.println("c=1");
			trainer = new SVMTrain(c[0], g[0], segments.values().iterator(), scaling);
		}

		// Train
		svm_model model = trainer.train();

		// Predict
		SVMPredict predicter = new SVMPredict(model, segments.values().iterator());
		predicter.predict(scaling);
		
		
	}
	
	/**
	 * Builds the segment map from a shapefile, turning each geometry into an Area in image pixel
	 * space, then fills band statistics from the CSV with the same base name. An IOException from
	 * the data store is rethrown as UncheckedIOException.
	 */
	private ConcurrentHashMap<IDPair, Segment> readSegFromShape(String inputSegmentPath, PlanarImage sourceImage) {
		ConcurrentHashMap<IDPair, Segment> segments = new ConcurrentHashMap<IDPair, Segment>();
		
		File file = new File(inputSegmentPath);

		FileDataStore store = null;
		FeatureIterator iterator = null;
		try {
			store = FileDataStoreFinder.getDataStore(file);
			System.out.println("Import of shape file successfully initiated...");
			FeatureSource featureSource = store.getFeatureSource();
			FeatureCollection features = featureSource.getFeatures();
			iterator = features.features();

			AffineTransform transform = new AffineTransform();
			ReferencedEnvelope bounds = featureSource.getBounds();
			double segHeight = bounds.getHeight();
			double segWidth = bounds.getWidth();
			double left = bounds.getMinX();
			double right = bounds.getMaxX();
			double top = bounds.getMaxY();
			double bottom = bounds.getMinY();
			double xScale = sourceImage.getWidth() / segWidth;
			double yScale = sourceImage.getHeight() / segHeight;
			System.out.println("transform params: " + xScale + " " + yScale + " " + left + " " + right + " " + top + " " + bottom);
			transform.setTransform(xScale, 0,0, yScale, -left, -bottom);

			int counter = 0;
			while( iterator.hasNext() ) {
				Feature current = iterator.next();

				//extract feature property to IDPair und Class ID
				Collection<Property> propList = current.getProperties();
				Iterator<Property> propIt = propList.iterator();
				Vector<Property> propVec = new Vector<Property>(10);			
				while (propIt.hasNext()) {				
					Property currentProp = propIt.next();								
					propVec.add(currentProp);
				}

				//extract geometry from feature
				WKTReader2 reader = new WKTReader2();			
				Geometry geometry = null;		
				try {
					geometry = reader.read(current.getDefaultGeometryProperty().getValue().toString());
				} catch (Exception e) {
					e.printStackTrace();				
				}
				if (geometry == null) {
					System.err.println("Null geom found!" );
					break;
				}

				AffinPointTransformation transformer = new AffinPointTransformation(transform, sourceImage.getHeight());
				com.vividsolutions.jts.awt.ShapeWriter geomToShape = new com.vividsolutions.jts.awt.ShapeWriter(transformer);
				Shape java2DGeom = geomToShape.toShape(geometry);
				Area area = new Area(java2DGeom);
				String attributeText = propVec.get(1).getValue().toString();
				IDPair key = new IDPair(attributeText);
				Segment currentSegment = new Segment(key, sourceImage.getNumBands(), area);
				attributeText = propVec.get(4).getValue().toString();
				currentSegment.setClassID(new Integer(attributeText));
				
				// A repeated key text replaces the earlier segment, while counter still counts
				// both features.
				segments.put(key, currentSegment);
				counter++;
			}

			System.out.println("import finished! Final # of objects: " + counter);
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
		} finally {
			if (iterator != null)
				iterator.close();
			if (store != null)
				store.dispose();
		}
		// import stats from CSV file
		String csvPath = file.getPath().substring(0, file.getPath().lastIndexOf("."));		
		File csvFile = new File(csvPath.concat(".csv"));
		importStatsFromCSV(csvFile, sourceImage.getNumBands(), segments);
		return segments;
		
	}
	
	/**
	 * Returns one [min, max] row per feature: row 2i holds band i's mean range and row 2i+1 its
	 * variance range, so 3 bands give 6 rows. The band count comes from the first segment; an
	 * empty map throws NoSuchElementException at the first next().
	 */
	private double[][] findScalingCoefficients(ConcurrentHashMap<IDPair, Segment> segments) {
		System.out.println("Start scaling");
		Iterator<Segment> segIterator = segments.values().iterator();
		Segment current = segIterator.next();
		int numBands = current.getSpectralMean().length;
		double[][] minMax = new double[numBands*2][2];
		// initialize min and max
		for (int i=0; i<numBands*2; i++){
			minMax[i][0] = Double.POSITIVE_INFINITY; // min
			minMax[i][1] = Double.NEGATIVE_INFINITY; // max
		}

		// find min and max
		while(current != null){
			double[] mean = current.getSpectralMean();
			double[] var = current.getSpectralVariance();			
			for (int i=0; i<numBands; i++){

				// mean
				if (mean[i] < minMax[i*2][0]){
					minMax[i*2][0] = mean[i];					
				}
				if (mean[i] > minMax[i*2][1]){
					minMax[i*2][1] = mean[i];
				}

				// variance
				if (var[i] < minMax[i*2+1][0]){
					minMax[i*2+1][0] = var[i];					
				}
				if (var[i] > minMax[i*2+1][1]){
					minMax[i*2+1][1] = var[i];
				}	
			}
			current = segIterator.hasNext() ? segIterator.next() : null;
		}
		return minMax;

	}
	
	/**
	 * Expects a header line, then semicolon-separated rows. Column 0 is the segment key, and band
	 * i's mean and variance sit at columns 4+2i and 5+2i, so 3 bands use columns 4 to 9. A key
	 * with no matching segment gives a NullPointerException.
	 */
	private void importStatsFromCSV(File file, int noOfBands, ConcurrentHashMap<IDPair, Segment> segments) {
		// open file
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			System.out.print("Successfully initiated statistics import... ");
			// discard first line 
			String line = reader.readLine();		
			// read statistics and assign them to the existing segments
			line = reader.readLine();

			while( line != null){
				String[] elements = line.split(";");
				IDPair key = new IDPair(elements[0]);
				double[] spectralMean = new double[noOfBands];
				double[] spectralVariance = new double[noOfBands];
				for (int i = 0; i < noOfBands; i++){
					spectralMean[i] = Double.parseDouble(elements[4+i*2]);
					spectralVariance[i] = Double.parseDouble(elements[5+i*2]);
				}		
				Segment current = segments.get(key);
				current.setSpectralMean(spectralMean);
				current.setSpectralVariance(spectralVariance);
				segments.put(key, current);				
				line = reader.readLine();
			}
			System.out.println("finished!");
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
	}
}
