package edu.eltarix.gis.gui.segmentation;

import com.vividsolutions.jts.geom.Geometry;

import edu.eltarix.gis.classification.ClassContainer;
import edu.eltarix.gis.classification.svm.SVMPredict;
import edu.eltarix.gis.classification.svm.SVMTrain;
import libsvm.svm_model;
import edu.eltarix.gis.gui.ClassSelector;
import edu.eltarix.gis.gui.svm.SVMParameterDialog;
import edu.eltarix.gis.images.GeoCode;
import edu.eltarix.gis.images.ImageProcessing;
import edu.eltarix.gis.io.AffinPointTransformation;
import edu.eltarix.gis.io.ShapeWriter;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.media.jai.PlanarImage;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.geotools.data.FeatureSource;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.geometry.jts.WKTReader2;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;

/**
 * A frame displaying image segments, offering supervised classification with
 * support vector machine as well as the export of the results to a shape
 * file.
 * 
 */
public class SegmentationFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = -5128168497846679348L;
	private ConcurrentHashMap<IDPair, Segment> segments;
	/**
	 * Null until the first shapefile import; each import replaces it.
	 */
	private ConcurrentHashMap<IDPair, Segment> trainingSegments;
	// the background image to be displayed on the segment panel
	private PlanarImage backGroundImage;
	private PlanarImage sourceImage; // the source image from which data will be collected
	private JMenuBar segmentMenuBar;
	private JMenu fileMenu;
	private JMenu viewMenu; // group of elements to control view
	private JMenu classMenu;
	private JMenu svmMenu; // group of elements for svm classification
	private JMenuItem zoomInItem;
	private JMenuItem zoomOutItem;
	private JMenuItem colorCycleItem;
	private JMenuItem exportItem;
	private JMenuItem classItem;
	private JMenuItem performSVMItem; // triggers SVM classification
	private JMenuItem importClassesItem;
	private JMenuItem importTrainingShape;
	private JMenuItem importClassDefinitions; // allows to import the definitions of classes and their corresp. colors
	private ClassSelector classSelector;
	private int colorIndex = 0; // index of the current segment border color
	private SegmentPanel segmentPanel;
	/**
	 * Set only in init. Zooming reads the scale from the panel, so this field keeps the initial
	 * value.
	 */
	private float scaleFactor; // current scaling of the underlying image
	private ShapeWriter shapeWriter; // used to export segment features to shape file
	private GeoCode imageGeoCode; // geo-code of the image
	private Vector<ClassContainer> classDefinitions;
	/**
	 * Index i belongs to class classes[i] in initClassMenu and is also the cycle order for border
	 * colors.
	 */
	private Color[] colors = new Color[15];
	// used if scaling of the background raster image is needed
	private ImageProcessing imageProcessor = new ImageProcessing();
	

	/**
	 * Creates a new segmentation frame initialized with the given parameters.
	 * @param name frame name
	 * @param segments segments associated with the frame
	 * @param backGroundImage background image
	 * @param sourceImage the source image from which data is collected
	 * @param imageGeoCode the image geo code
	 */
	public SegmentationFrame(String name,
			ConcurrentHashMap<IDPair, Segment> segments,
			PlanarImage backGroundImage, PlanarImage sourceImage, GeoCode imageGeoCode) {
		super(name);
		this.segments = segments;
		this.backGroundImage = backGroundImage;
		this.sourceImage = sourceImage;
		this.imageGeoCode = imageGeoCode;
		init();
	}

	/**
	 * Initializes the segment frame. Setup of menu items and panels take place.
	 */
	private void init() {
		setSize(400, 400);
		// setSize must come first so that getWidth() returns 400. An image 2000 pixels wide then
		// gives 400 / 2000 = 0.2.
		scaleFactor = (float) getWidth() / backGroundImage.getWidth(); // initial scale factor to let the image fill up the width of the frame

		segmentMenuBar = new JMenuBar();
		setJMenuBar(segmentMenuBar);

		// Colors must be filled before initClassMenu, which puts colors[i] into each class
		// definition.
		initColors();
		initFileMenu();
		initViewMenu();
		// Must run before the segment panel is built, because the panel receives classDefinitions.
		initClassMenu();
		initSvmMenu();

		// initialization of the centrally located segment panel
		segmentPanel = new SegmentPanel(segments, scaleFactor,
				backGroundImage.getWidth(), backGroundImage.getHeight(),
				imageProcessor.getScaledImage(backGroundImage, scaleFactor)
						.getAsBufferedImage(), classDefinitions, this);
		initScrollPane();

		SwingUtilities.updateComponentTreeUI(this);
		setVisible(true);
	}

	/**
	 * Initialization of the file menu with its menu items and setting up the
	 * selection events for the respective items.
	 */
	private void initFileMenu() {
		fileMenu = new JMenu("File");
		segmentMenuBar.add(fileMenu);

		importClassDefinitions = new JMenuItem(
				"import class definitions (txt)");
		importClassDefinitions.addActionListener(this);
		fileMenu.add(importClassDefinitions);

		importClassesItem = new JMenuItem("import training samples (csv)");
		importClassesItem.addActionListener(this);
		fileMenu.add(importClassesItem);

		importTrainingShape = new JMenuItem("import training samples (shp)");
		importTrainingShape.addActionListener(this);
		fileMenu.add(importTrainingShape);

		exportItem = new JMenuItem("export segments (shp)");
		exportItem.addActionListener(this);
		fileMenu.add(exportItem);

		// Hidden from the menu, but their listeners stay registered and actionPerformed still
		// handles them.
		importTrainingShape.setVisible(false);
		importClassDefinitions.setVisible(false);
	}

	/**
	 * Initialization of the view menu with its menu items and setting up the
	 * selection events for the respective items.
	 */
	private void initViewMenu() {
		viewMenu = new JMenu("View");

		zoomInItem = new JMenuItem("zoom in");
		zoomOutItem = new JMenuItem("zoom out");
		colorCycleItem = new JMenuItem("switch color");

		zoomInItem.addActionListener(this);
		zoomOutItem.addActionListener(this);
		colorCycleItem.addActionListener(this);

		viewMenu.add(zoomInItem);
		viewMenu.add(zoomOutItem);
		viewMenu.add(colorCycleItem);

		viewMenu.setVisible(true);
		segmentMenuBar.add(viewMenu);
	}

	/**
	 * Initializes the class menu which is situated between View and "SVM" in
	 * the top of the frame. If the user triggers a click event in the panel, he
	 * will label the currently selected segment with the class ID that is
	 * currently chosen in the class menu. In order to maintain a manual set of
	 * segments as training data for the SVM, a button selection in the menu has
	 * to be performed.
	 */
	private void initClassMenu() {
		classMenu = new JMenu("Class");

		// Fifteen IDs, one per entry of colors: ID 1 gets colors[0], ID 14 gets colors[13], and -1
		// gets colors[14].
		int[] classes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
				-1 };
		classDefinitions = new Vector<ClassContainer>(15);
		for (int i = 0; i < classes.length; i++) {
			ClassContainer current = new ClassContainer(classes[i], "",
					colors[i]);
			classDefinitions.add(current);
		}

		classSelector = new ClassSelector(classDefinitions);
		classItem = new JMenuItem("Select Class");
		classItem.addActionListener(this);

		classMenu.add(classSelector);
		classMenu.add(classItem);

		classMenu.setVisible(true);
		segmentMenuBar.add(classMenu);
	}

	/**
	 * Updates the class menu by removing the old one and adding a refreshed one.
	 */
	private void updateClassMenu() {
		// update class menu
		segmentMenuBar.remove(classMenu);
		classMenu = new JMenu("Class");

		classSelector = new ClassSelector(classDefinitions);

		classMenu.add(classSelector);
		classMenu.add(classItem);

		classMenu.setVisible(true);
		// Inserting at count - 1 places the new menu just before the last one, which is SVM, so
		// the order stays File, View, Class, SVM.
		segmentMenuBar
				.add(classMenu, segmentMenuBar.getComponentCount() - 1);
		SwingUtilities.updateComponentTreeUI(this);
	}

	/**
	 * Initialization of the menu grouping functions related to SVM
	 * classification.
	 */
	private void initSvmMenu() {
		svmMenu = new JMenu("SVM");

		performSVMItem = new JMenuItem("perform SVM");
		performSVMItem.addActionListener(this);

		svmMenu.add(performSVMItem);

		svmMenu.setVisible(true);
		segmentMenuBar.add(svmMenu);
	}

	private void initScrollPane() {
		JScrollPane scrollPane = new JScrollPane(segmentPanel);
		scrollPane.setAutoscrolls(true);
		scrollPane.setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL));
		scrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBar(new JScrollBar(JScrollBar.VERTICAL));
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		getContentPane().add(scrollPane);
		scrollPane.setEnabled(true);
	}

	private void initColors() {
		Color darkGreen = new Color(70, 255, 70);
		Color lightGreen = new Color(175, 255, 175);

		colors[0] = Color.magenta;
		colors[1] = Color.green;
		colors[2] = Color.blue;
		colors[3] = Color.lightGray;
		colors[4] = Color.orange;
		colors[5] = Color.cyan;
		colors[6] = Color.black;
		colors[7] = Color.yellow;
		colors[8] = darkGreen;
		colors[9] = lightGreen;
		colors[10] = Color.pink;
		colors[11] = Color.white;
		colors[12] = Color.red;
		colors[13] = Color.gray;
		colors[14] = Color.darkGray;
	}

	/**
	 * Initialization of the shape writer which will be used for the shape export
	 */
	private void initShapeWriter() {
		// SHAPE SPECIFICATION
		String epsg = imageGeoCode.getEPSGCode();
		StringBuilder typeBuilder = new StringBuilder("the_geom:Polygon:srid="
				+ epsg);
		typeBuilder.append(",id:String");
		typeBuilder.append(",perimeter:Double");
		typeBuilder.append(",area:Double");
		typeBuilder.append(",class:Integer");

		// This attribute order fixes the property positions when such a file is read back:
		// the_geom 0, id 1, perimeter 2, area 3, class 4.
		String TYPE = typeBuilder.toString();

		// TRANSFORMATION: pathIterator space to geographic space
		double[] tiePoint = imageGeoCode.getTiePoints();
		double[] scaling = imageGeoCode.getPixelSpacing();

		// Indices 3 and 4 of the tie points are taken as the geographic x and y of the image's tie
		// point.
		float left = (float) tiePoint[3];
		float top = (float) tiePoint[4];
		// Example: top 100, 1000 rows and scaling[1] = 10 give bottom 10100, so top - bottom
		// passed below is -10000.
		float bottom = (float) (tiePoint[4] + backGroundImage.getHeight()
				* scaling[1]);
		// Both axes are scaled by scaling[0]; scaling[1] only enters the bottom value.
		float spacing = (float) scaling[0];

		java.awt.geom.AffineTransform trans = new java.awt.geom.AffineTransform();
		trans.setTransform(spacing, // m00 x direction scaling
				0f, // m10 shearing
				0f, // m01 shearing
				spacing, // m11 y direction scaling
				left, // m02 x translation
				0 // m12 y translation ignored!
		);
		// The vertical placement is handed to ShapeWriter as top - bottom and bottom instead of
		// being part of the transform.
		shapeWriter = new ShapeWriter(segments, TYPE, trans, top - bottom, bottom);
	}

	/**
	 * Responding to menu events.
	 * @param e the action event caused by the user
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// zoom in operation
		if (e.getSource().equals(zoomInItem)) {
			// Zoom moves in whole units, so 0.2 becomes 1.2, then 2.2. The background is rescaled
			// from the original image each time, not from the previous scaled copy.
			float scaleFactor = segmentPanel.getScaleFactor() + 1;
			BufferedImage image = imageProcessor.getScaledImage(backGroundImage,
					scaleFactor).getAsBufferedImage();
			segmentPanel.updateScale(scaleFactor, image.getWidth(), image
					.getHeight(), image);
			SwingUtilities.updateComponentTreeUI(this);
		}
		// zoom out operation
		else if (e.getSource().equals(zoomOutItem)) {
			float scaleFactor = segmentPanel.getScaleFactor() - 1;
			// a step below the smallest positive scale would leave no image to draw
			if (scaleFactor <= 0)
				return;
			BufferedImage image = imageProcessor.getScaledImage(backGroundImage,
					scaleFactor).getAsBufferedImage();
			segmentPanel.updateScale(scaleFactor, image.getWidth(), image
					.getHeight(), image);
			SwingUtilities.updateComponentTreeUI(this);
		}
		// switching of segment color
		else if (e.getSource().equals(colorCycleItem)) {
			// Wraps back to 0 after the last of the 15 colors.
			if (colorIndex < colors.length - 1)
				colorIndex++;
			else
				colorIndex = 0;
			segmentPanel.setSegmentBorderColor(colors[colorIndex]);
			segmentPanel.repaint();
		}
		// export to shape file
		else if (e.getSource().equals(exportItem)) {
			exportToShape();
		}
		// chosen a class ID for segmentation events
		else if (e.getSource().equals(classItem)) {
			int selection = classSelector.getSelectedButton();
			// A positive class ID n is read from classDefinitions index n - 1, for example ID 3
			// from index 2. This matches the default list built in initClassMenu.
			if (selection >= 0) {
				segmentPanel.setClassID(selection);
				System.out.println("Selected class: "
						+ classDefinitions.get(selection - 1).getDescription());
			} else {
				segmentPanel.setClassID(-1);
				System.out.println("Selected class: -1");
			}

		}
		// action started to do SVM classification
		else if (e.getSource().equals(performSVMItem)) {
			// get c and gamma parameter for SVM
			SVMParameterDialog svmDialog = new SVMParameterDialog(this, true);
			float[] c = svmDialog.getC();
			float[] g = svmDialog.getG();
			performSVM(c, g);
		}
		// importing training sample class IDs from .csv file
		else if (e.getSource().equals(importClassesItem)) {
			importClasses();
		}
		// importing training sample instances from .shp file
		else if (e.getSource().equals(importTrainingShape)) {
			readTrainingSegFromShape();
		}
		// importing class definitions from .txt file
		else if (e.getSource().equals(importClassDefinitions)) {
			openClassDefinitions();
		}
	}

	/**
	 * Imports training segments from a shape file and assigns their class IDs
	 * to the segments with the biggest overlapping area.
	 */
	private void readTrainingSegFromShape() {
		// The shape writer is rebuilt first because the matching loop below turns every segment
		// into a polygon with it.
		initShapeWriter();
		// Each import discards the training segments of earlier imports.
		trainingSegments = new ConcurrentHashMap<IDPair, Segment>();
		// take care of the file request dialog
		JFileChooser chooser = new JFileChooser("./data/out");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// only shape file
		FileFilter shpFilter = new FileNameExtensionFilter("shape file", "shp",
				"SHP");
		chooser.addChoosableFileFilter(shpFilter);
		int option = chooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			FileDataStore store = null;
			FeatureIterator iterator = null;
			try {
				store = FileDataStoreFinder.getDataStore(file);
				System.out.println("Import of shape file successfully initiated...");

				// obtain shape file
				FeatureSource featureSource = store.getFeatureSource();
				FeatureCollection features = featureSource.getFeatures();
				iterator = features.features();

				AffineTransform transform = new AffineTransform();
				// build transformation and transformation classes
				ReferencedEnvelope bounds = featureSource.getBounds();
				double segHeight = bounds.getHeight();
				double segWidth = bounds.getWidth();
				double left = bounds.getMinX();
				double right = bounds.getMaxX();
				double top = bounds.getMaxY();
				double bottom = bounds.getMinY();
				// Pixels per map unit across the envelope of all features; for example, 2000
				// pixels across 20000 m gives 0.1.
				double xScale = sourceImage.getWidth() / segWidth;
				double yScale = sourceImage.getHeight() / segHeight;
				System.out.println(new StringBuilder("transform params: ")
						.append(xScale).append(" ").append(yScale).append(" ")
						.append(left).append(" ").append(right).append(" ")
						.append(top).append(" ").append(bottom).toString());
				transform.setTransform(xScale, // m00 x direction scaling
						0f, // m10 shearing
						0f, // m01 shearing
						yScale, // m11 y direction scaling
						-left, // m02 x translation
						-bottom // m12 y translation
				);

				// number of imported objects
				int counter = 0;
				// Counts both failed geometry operations and training shapes that matched no
				// segment.
				int exCounter = 0; // number of exceptions (not necessarily errors!)

				// do until all segments are iterated
				while (iterator.hasNext()) {
					Feature current = iterator.next();
					Collection<Property> propList = current.getProperties();
					Iterator<Property> propIt = propList.iterator();
					Vector<Property> propVec = new Vector<Property>(10);
					while (propIt.hasNext()) {
						Property currentProp = propIt.next();
						propVec.add(currentProp);
					}
					com.vividsolutions.jts.geom.Geometry trainGeometry = null;
					WKTReader2 reader = new WKTReader2();
					// The geometry is parsed again from its WKT text; if parsing fails,
					// trainGeometry stays null.
					try {
						trainGeometry = reader.read(new StringBuilder()
								.append(
										current.getDefaultGeometryProperty()
												.getValue()).toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// check if anything is wrong with the training shape
					if (trainGeometry == null) {
						System.err.println("Null geom found!");
						continue;
					}
					// build the single transformation classes
					AffinPointTransformation transformer = new AffinPointTransformation(
							transform, sourceImage.getHeight());
					com.vividsolutions.jts.awt.ShapeWriter geomToShape = new com.vividsolutions.jts.awt.ShapeWriter(
							transformer);
					Shape java2DGeom = geomToShape.toShape(trainGeometry);
					Area area = new Area(java2DGeom);
					// Position 1 is the id and position 4 the class, matching the attribute order
					// written by initShapeWriter.
					String attributeText = propVec.get(1).getValue().toString();
					IDPair key = new IDPair(attributeText);
					Segment currentTrainSegment = new Segment(key, sourceImage.getNumBands(),
							area);
					// get the class membership of the current training segment
					attributeText = propVec.get(4).getValue().toString();
					// A class value that is not an integer throws NumberFormatException, which the
					// IOException handler below does not catch.
					int classID = new Integer(attributeText).intValue();
					currentTrainSegment.setClassID(classID);
					// training segments with a negative class ID are not considered
					if (classID >= 0) {
						// find the intersecting segment with the biggest
						// overlapping area
						// storing all the candidates in the following hash map
						HashMap<IDPair, Double> mergeCandidateMap = new HashMap<IDPair, Double>(
								10);
						Iterator<Segment> segIterator = segments.values()
								.iterator();
						while (segIterator.hasNext()) {
							Segment currentSegment = segIterator.next();
							Geometry segGeom = shapeWriter
									.createPolygonFromSegment(currentSegment);
							// Segments that only touch the training shape's boundary do not
							// qualify.
							if (segGeom.overlaps(trainGeometry)
									|| segGeom.coveredBy(trainGeometry)
									|| segGeom.covers(trainGeometry)) {
								try {
									// buffer operation to get valid geometry
									Geometry bufferedSeg = segGeom.buffer(0);
									Geometry bufferedTrainSeg = trainGeometry
											.buffer(0);
									// intersection geometry
									Geometry intersection = bufferedSeg
											.intersection(bufferedTrainSeg);
									// specify intersecting area
									double intersectionSize = intersection
											.getArea();
									mergeCandidateMap.put(currentSegment
											.getKey(), new Double(
											intersectionSize));
								} catch (Exception e) {
									// if any geometry operation fails the overlapping/coinciding segment will not be considered as a match
									exCounter++;
									e.printStackTrace();
								}
							}
						}
						// find the biggest intersecting area
						Iterator<IDPair> canditateIterator = mergeCandidateMap
								.keySet().iterator();
						IDPair bestMatchKey = null;
						double bestMatchValue = Double.NEGATIVE_INFINITY;
						// iterate through all candidates and find the one with
						// the biggest intersecting area
						while (canditateIterator.hasNext()) {
							IDPair currentKey = canditateIterator.next();
							Double currentValue = mergeCandidateMap
									.get(currentKey);
							// The strict comparison keeps the first of equal areas, and HashMap
							// iteration order is not defined, so ties resolve in no fixed order.
							if (currentValue.doubleValue() > bestMatchValue) {
								bestMatchValue = currentValue.doubleValue();
								bestMatchKey = currentKey;
							}
						}
						// no candidate leaves bestMatchKey null, which the map does not accept
						Segment bestMatchingSegment = bestMatchKey == null ? null
								: segments.get(bestMatchKey);
						// do the assignment of the segment's class membership
						if (bestMatchingSegment != null) {
							bestMatchingSegment.setClassID(currentTrainSegment
									.getClassID());
							segments.put(bestMatchKey, bestMatchingSegment);							
							counter++;
							// Only training shapes that matched a segment are kept, under the key
							// read from the shapefile's id attribute.
							trainingSegments.put(key, currentTrainSegment);
						} else {
							System.out.println(new StringBuilder("Seg key: ")
									.append(currentTrainSegment.getKey()
											.toString())
									.append(" Class ID: ")
									.append(currentTrainSegment.getClassID())
									.toString());
							exCounter++;
						}

					}

				}
				// done with shape file import
				System.out.println(new StringBuilder(
						"import finished! Final # of objects: ").append(counter)
						.toString());
				System.out.println(new StringBuilder("no of errors: ").append(
						exCounter).toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (iterator != null)
					iterator.close();
				if (store != null)
					store.dispose();
			}
			// path of a csv file named like the shape file
			String csvPath = file.getAbsolutePath().substring(0,
					file.getAbsolutePath().indexOf("."));
			new File(csvPath.concat(".csv"));
		} else {
			System.out.println("You canceled");
		}
	}

	/**
	 * Reads attribute data (to be more precise: mean and variance of
	 * the segment's spectral values) from a csv file.
	 * 
	 * @param file
	 *            the Csv file
	 */
	private void importStatsFromCSV(File file, int noOfBands) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			System.out.print("Successfully initiated statistics import... ");
			// do not consider the header line
			String line = reader.readLine();
			line = reader.readLine();
			while (line != null) {
				String[] elements = line.split(";");
				IDPair key = new IDPair(elements[0]);
				int classID = Integer.parseInt(elements[1]);
				if (classID > -1) {
					double[] spectralMean = new double[noOfBands];
					double[] spectralVariance = new double[noOfBands];
					for (int i = 0; i < noOfBands; i++) {
						spectralMean[i] = Double.parseDouble(elements[i * 2 + 4]);
						spectralVariance[i] = Double.parseDouble(elements[i * 2 + 5]);
					}
					Segment current = trainingSegments.get(key);
					// only training shapes that matched a segment were kept
					if (current != null) {
						current.setSpectralMean(spectralMean);
						current.setSpectralVariance(spectralVariance);
						current.setClassID(classID);
					}
				}
				line = reader.readLine();
			}
			System.out.println("finished!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void importClasses() {
		// take care of the file request dialog
		JFileChooser chooser = new JFileChooser("./data/out");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// only csv file
		FileFilter csvFilter = new FileNameExtensionFilter("csv file", "csv",
				"CSV");
		chooser.addChoosableFileFilter(csvFilter);
		int option = chooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			importClassFromCSV(file);
		} else {
			System.out.println("You canceled");
		}
	}

	/**
	 * Lets the user choose an external .txt file and reads in the class
	 * definitions from it.
	 * 
	 */
	private void openClassDefinitions() {
		// take care of the file request dialog
		JFileChooser chooser = new JFileChooser("./data");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// only read txt file
		FileFilter txtFilter = new FileNameExtensionFilter("txt file", "txt",
				"TXT");
		chooser.addChoosableFileFilter(txtFilter);
		int option = chooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			importClassDefinitions(file);
		} else {
			System.out.println("You canceled");
		}
	}

	/**
	 * Imports the class definitions from an external file.
	 * 
	 * @param classDefFile
	 *            the file containing class definitions
	 */
	private void importClassDefinitions(File classDefFile) {
		try (BufferedReader reader = new BufferedReader(new FileReader(
				classDefFile))) {
			// The old definitions are replaced by one per line of the file; an empty file leaves
			// an empty list.
			classDefinitions = new Vector<ClassContainer>();
			String line = reader.readLine();
			while (line != null) {
				ClassContainer currentClass = new ClassContainer(line);
				classDefinitions.add(currentClass);
				line = reader.readLine();
			}
			classDefinitions.trimToSize();
			// Both the menu and the panel are refreshed so that the selector and the segment
			// coloring use the new list.
			updateClassMenu();
			segmentPanel.updateClasses(classDefinitions);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the segment class IDs from a CSV file.
	 * 
	 * @param file
	 *            the file containing segment class IDs
	 */
	private void importClassFromCSV(File file) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			// do not consider the header line
			String line = reader.readLine();
			// The first line is a header and is discarded; an empty file ends the loop at once.
			line = reader.readLine();
			while (line != null) {
				// Lines are separated by semicolons: the segment key comes first and the class ID
				// second, and later columns are ignored.
				String[] elements = line.split(";");
				IDPair key = new IDPair(elements[0]);
				int classID = Integer.parseInt(elements[1]);
				Segment current = segments.get(key);
				// a key of another segmentation names no segment of this window
				if (current != null)
					current.setClassID(classID);
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void exportToShape() {
		// take care of the file request dialog
		JFileChooser chooser = new JFileChooser("./data/out");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// only shape file
		FileFilter shpFilter = new FileNameExtensionFilter("Shape file",
				"shp", "SHP");
		chooser.addChoosableFileFilter(shpFilter);
		int option = chooser.showSaveDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// Rebuilt on each export so the writer takes the current geo code and segment map.
			initShapeWriter();
			shapeWriter.writeToFile(file);

		} else {
			System.out.println("You canceled");
		}
	}

    private void performSVM(float[] c, float[] g) {
		SVMTrain trainer = null;
		// Computed once so that training and prediction share identical min/max ranges.
		double[][] scaling = findScalingCoefficients();
		// performing training with parameters for cost and gamma of SVM delivering best results through cross validation
		if (c.length != 1) {
			double bestRate = Double.NEGATIVE_INFINITY;
			double bestC = 1d;
			double bestG = 1d;
			// The C and gamma passed here are overwritten before every cross validation below, so
			// only the training data and the scaling carry over.
			trainer = new SVMTrain(c[0], g[0], segments.values().iterator(), scaling);
			for (float ci = c[0]; ci <= c[1]; ci += c[2]) {
				for (float gi = g[0]; gi <= g[1]; gi += g[2]) {
					trainer.getParam().C = Math.pow(2, ci);
					trainer.getParam().gamma = Math.pow(2, gi);
					double rate = trainer.do_cross_validation();
					if (rate > bestRate) {
						bestRate = rate;
						bestC = ci;
						bestG = gi;
						System.out.println(new StringBuilder("best rate: ")
								.append(bestRate).append(" best C: ").append(
										Math.pow(2, bestC)).append(
										" best gamma: ")
								.append(Math.pow(2, bestG)).toString());
					}
				}
			}
			// The copies fix the centre of the refined grid; bestC and bestG keep changing inside
			// the loops below, so using them as bounds would move the search window while it runs.
			double bestCCopy = new Double(bestC);
			double bestGCopy = new Double(bestG);
			// intensify search and concentrate on the best result of last search
			for (double ci = bestCCopy - 2; ci <= bestCCopy + 2; ci += .25) {
				for (double gi = bestGCopy - 2; gi <= bestGCopy + 2; gi += .25) {
					trainer.getParam().C = Math.pow(2, ci);
					trainer.getParam().gamma = Math.pow(2, gi);
					double rate = trainer.do_cross_validation();
					if (rate > bestRate) {
						bestRate = rate;
						bestC = ci;
						bestG = gi;
						System.out.println(new StringBuilder("best rate: ")
								.append(bestRate).append(" best C: ").append(
										Math.pow(2, bestC)).append(
										" best gamma: ")
								.append(Math.pow(2, bestG)).toString());
					}
				}
			}
			// bestC and bestG are exponents, so the final model is trained with 2^bestC and
			// 2^bestG.
			trainer = new SVMTrain(Math.pow(2, bestC), Math.pow(2, bestG),segments.values().iterator(), scaling);
			System.out.println(new StringBuilder("best rate: ").append(
					bestRate).append(" best C: ").append(Math.pow(2, bestC))
					.append(" best gamma: ").append(Math.pow(2, bestG))
					.toString());
		} else {
			trainer = new SVMTrain(c[0], g[0], segments.values().iterator(), scaling);
		}
		svm_model model = trainer.train();

		// Prediction runs over every segment, including the labelled ones, with the same scaling
		// that was used for training.
		SVMPredict predicter = new SVMPredict(model, segments.values().iterator());
		predicter.predict(scaling);

		// repainting in order to reflect coloring of segments
		segmentPanel.repaint();
	}
    
	/**
	 * Finds the minimum and maximum of the spectral mean and variance of each
	 * band over all segments.
	 * 
	 * @return in [index][0] is the minimum, in [index][1] the maximum
	 */
	private double[][] findScalingCoefficients() {
		// Needs at least one segment: on an empty map next() throws NoSuchElementException. The
		// band count comes from the first segment, and every other segment must have at least that
		// many bands.
		Iterator<Segment> segIterator = segments.values().iterator();
		Segment current = segIterator.next();
		int numBands = current.getSpectralMean().length;
        // two entries per band: mean and variance
        double[][] minMax = new double[numBands*2][2];
        // Starting at +infinity/-infinity lets the first segment's values replace both bounds. Row
        // 2i holds band i's mean and row 2i+1 its variance, so 4 bands give 8 rows, and row 5 is
        // the variance of band 2 (0-based).
        for (int i = 0; i < numBands*2; i++) {
            minMax[i][0] = Double.POSITIVE_INFINITY;
            minMax[i][1] = Double.NEGATIVE_INFINITY;
        }
        // find min / max
        while (current != null) {
            double[] mean = current.getSpectralMean();
            double[] variance = current.getSpectralVariance();
            for (int i = 0; i < numBands; i++) {
                if (mean[i] < minMax[i*2][0]){
                    minMax[i*2][0] = mean[i];
                }
                if(mean[i] > minMax[i*2][1]){
                	minMax[i*2][1] = mean[i];
                }
                if(variance[i] < minMax[i*2+1][0]){
                    minMax[i*2+1][0] = variance[i];
                }
                if(variance[i] > minMax[i*2+1][1]){
                    minMax[i*2+1][1] = variance[i];
                }             
            }
            current = segIterator.hasNext() ? segIterator.next() : null;
        } // end while (iterator)
		return minMax;
	}

}
