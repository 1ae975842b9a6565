/*
 * A Swing window that loads a TIFF image, lets the user pick bands for display, and starts
 * segmentation or edge detection on background threads, showing their results in separate windows.
 * Every menu item routes to actionPerformed, which dispatches on the event source. The
 * segmentation and edge menus stay hidden until an image is shown, and saving stays hidden until a
 * segmentation result has arrived. The frame keeps the raw image, an enhanced band-selected copy
 * for display, an optional edge image and the current segment map, and each import or result
 * replaces that map. Segments can be written as an XStream object stream preceded by their count,
 * or built from a shapefile whose geometries are scaled onto the display image and whose
 * statistics come from a CSV file beside it.
 */
package edu.eltarix.gis.gui;

import com.thoughtworks.xstream.XStream;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Geometry;

import edu.eltarix.gis.gui.segmentation.SegmentationFrame;
import edu.eltarix.gis.gui.segmentation.SegmentationParameterDialog;
import edu.eltarix.gis.gui.segmentation.events.EdgeEvent;
import edu.eltarix.gis.gui.segmentation.events.EdgeListener;
import edu.eltarix.gis.images.GeoCode;
import edu.eltarix.gis.images.ImageProcessing;
import edu.eltarix.gis.images.TiffUtil;
import edu.eltarix.gis.io.AffinPointTransformation;
import edu.eltarix.gis.processing.SegmentParameter;
import edu.eltarix.gis.segmentation.EdgeDetector;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;
import edu.eltarix.gis.segmentation.SegmentPlayground;
import edu.eltarix.gis.segmentation.TiledSegmentation;
import edu.eltarix.gis.segmentation.events.SegmentationEvent;
import edu.eltarix.gis.segmentation.events.SegmentationListener;

import java.awt.Adjustable;
import java.awt.Container;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.media.jai.PlanarImage;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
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
 * Main GUI for Segmentation application.
 */
public class MainFrame extends JFrame implements ActionListener, SegmentationListener, EdgeListener {

	private static final long serialVersionUID = 1476121929737213554L;

	// GUI elements.
	private Container container;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenu segMenu;
	private JMenu edgeMenu;
	/**
	 * Each menu item registers this frame as its ActionListener, and actionPerformed tells the
	 * items apart by the identity of the event source.
	 */
	private JMenuItem openItem;
	private JMenuItem exitItem;
	private JMenuItem segItem;
	private JMenuItem edgeItem;
	private JMenuItem saveItem;
	private JMenuItem openSegmentsItem;

	// Image data.
	private ArrayList<String> imageList;
	/**
	 * Enhanced, band-selected copy of sourceImage that is shown on screen; shape imports also
	 * scale their geometries to its width and height, so an image must be displayed before
	 * segments are read from a shapefile.
	 */
	private PlanarImage displayImage;
	/**
	 * Pixels as read from the TIFF; segmentation, edge detection and the band count of imported
	 * segments all use this rather than the display copy.
	 */
	private PlanarImage sourceImage;
	/**
	 * Result of the latest edge detection; it is only consulted when edgesAvailable is true.
	 */
	private PlanarImage edgeImage;
	private JLabel imageLabel;
	private ImageIcon currentImageIcon;
	/**
	 * Factor by which the display image is widened to the frame; it stays 1 unless
	 * displaySourceImage finds the image narrower than the frame, and it is reused to scale the
	 * edge result window.
	 */
	private float scaleFactor = 1f;

	// Segmentation data.
	private ConcurrentHashMap<IDPair, Segment> segments;

	// Geo reference data.
	private GeoCode imageGeoCode;

	// Data import/export.
	private XStream xStream;
	
	// Optional, cached edge data.
	private boolean edgesAvailable;

	/**
	 * GUI constructor.
	 *
	 * @param caption  Window title.
	 */
	public MainFrame(String caption) {

		super(caption);
		init();
	}

	/**
	 * Menu interaction callback.
	 *
	 * @param  event The fired GUI event, e.g. "open" from the File menu.
	 */
	public void actionPerformed(ActionEvent event) {

		// Each branch runs directly on the Swing event thread; only segmentation and edge
		// detection hand their work off to threads of their own.
		if (event.getSource().equals(openItem)) {
			open();
		} else if (event.getSource().equals(exitItem)) {
			// Exits immediately with status 0, and nothing is saved first.
			System.exit(0);
		} else if (event.getSource().equals(segItem)) {
			performSegmenation();
		} else if (event.getSource().equals(edgeItem)) {
			performEdgeDetection();
		} else if (event.getSource().equals(saveItem)) {
			saveSegments();
		} else if (event.getSource().equals(openSegmentsItem)) {
			openSegments();
		}
	}

	/**
	 * Build the GUI.
	 */
	private void init() {

		// Closing the window ends the whole application, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		imageList = new ArrayList<>(5);
		container = getContentPane();

		menuBar = new JMenuBar();
		xStream = new XStream();
		// setupDefaultSecurity turns on the XStream allow-list, and the wildcards then admit
		// classes from the project packages and the Java 2D geometry packages, where ** also
		// covers subpackages; segments built here hold Area shapes, so reading them back needs
		// those geometry types admitted.
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypesByWildcard(new String[] {
		    "edu.eltarix.gis.**", "java.awt.geom.**", "sun.awt.geom.**"
		});

		setJMenuBar(menuBar);
		
		// The three menus are added in this order, so File, Segmentation and Edge Detection appear
		// left to right.
		buildFileMenu();
		buildSegmentationMenu();
		buildEdgeMenu();

		// A single label with a single icon shows the image; later loads change the icon's image
		// rather than creating a new label.
		imageLabel = new JLabel();
		currentImageIcon = new ImageIcon();
		imageLabel.setIcon(currentImageIcon);

		JScrollPane scrollPane = new JScrollPane(imageLabel);
		scrollPane.setAutoscrolls(true);
		// Both scroll bars are always shown, so the view keeps its size whether or not the image
		// fits.
		scrollPane.setHorizontalScrollBar(new JScrollBar(Adjustable.HORIZONTAL));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBar(new JScrollBar(Adjustable.VERTICAL));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setEnabled(false);
		container.add(scrollPane);
		scrollPane.setEnabled(true);
	}

	/**
	 * Set up file menu.
	 */
	private void buildFileMenu() {

		fileMenu = new JMenu("File");
		openItem = new JMenuItem("open");
		openItem.addActionListener(this);
		fileMenu.add(openItem);
		saveItem = new JMenuItem("save segments");
		saveItem.addActionListener(this);
		// Hidden until segmentationReady supplies segments, so saveSegments always has a map to
		// write.
		saveItem.setVisible(false);
		fileMenu.add(saveItem);
		openSegmentsItem = new JMenuItem("open segments");
		openSegmentsItem.addActionListener(this);
		fileMenu.add(openSegmentsItem);
		exitItem = new JMenuItem("exit");
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);
		menuBar.add(fileMenu);
	}

	/**
	 * Set up segmentation menu.
	 */
	private void buildSegmentationMenu() {

		segItem = new JMenuItem("perform");
		segItem.addActionListener(this);
		segMenu = new JMenu("Segmentation");
		segMenu.add(segItem);
		menuBar.add(segMenu);
		// Hidden until displaySourceImage has loaded an image, so performSegmenation can rely on
		// sourceImage being set.
		segMenu.setVisible(false);
	}

	/**
	 * Set up menu for edge detection process.
	 */
	private void buildEdgeMenu() {

		edgeItem = new JMenuItem("perform");
		edgeItem.addActionListener(this);
		edgeMenu = new JMenu("Edge Detection");
		edgeMenu.add(edgeItem);
		menuBar.add(edgeMenu);
		// Made visible by displaySourceImage together with the segmentation menu.
		edgeMenu.setVisible(false);
	}

	/**
	 * Image opening dialog.
	 */
	private void open() {
		// Starts in ./data relative to the working directory, and several files may be picked at
		// once.
		JFileChooser chooser = new JFileChooser("./data");
		chooser.setMultiSelectionEnabled(true);
		chooser.resetChoosableFileFilters();
		// Turning off the accept-all filter leaves the TIFF filter as the only choice.
		chooser.setAcceptAllFileFilterUsed(false);

		// Filter for TIFF files.
		javax.swing.filechooser.FileFilter tiffFilter =
		    new FileNameExtensionFilter("TIFF file", "tif", "tiff",
		                                "TIFF");
		chooser.addChoosableFileFilter(tiffFilter);
		int option = chooser.showOpenDialog(this);

		if (option == JFileChooser.APPROVE_OPTION) {
			File[] files = chooser.getSelectedFiles();
			imageList.clear();
			for (int i = 0; i < files.length; i++) {
				imageList.add(files[i].getAbsolutePath());
				System.out.println("You opened " + files[i].getName());
			}

			String[] fileNames = imageList.toArray(new String[imageList.size()]);
			// imageList holds only the files chosen now, so index 0 is the first of them. Only that
			// file is displayed and geocoded.
			displaySourceImage(fileNames[0]);
			// The geocode is read after the image is shown, and it is what later goes to each
			// segmentation result window.
			imageGeoCode = new TiffUtil().readMetaDataTest(fileNames[0]);
		} else {
			System.out.println("You canceled");
		}
	}

	/**
	 * Segment export.
	 */
	private void saveSegments() {

		// Takes a single file starting in ./data/out; no extension is appended, so the name is
		// used as typed.
		JFileChooser chooser = new JFileChooser("./data/out");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// Filter for segment files.
		javax.swing.filechooser.FileFilter segFilter =
		    new FileNameExtensionFilter("Segment file", "seg", "SEG");
		chooser.addChoosableFileFilter(segFilter);
		int option = chooser.showSaveDialog(this);

		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			try (FileOutputStream fileOut = new FileOutputStream(file)) {
				System.out.print("Export started... ");
				// The XStream object stream writes objects as XML into fileOut, and
				// readSegmentsFromXML reads this same layout back.
				ObjectOutputStream objOut = xStream.createObjectOutputStream(fileOut);
				Iterator<Segment> segIterator = segments.values().iterator();
				
				// Write number of segments for reading in.
				Integer noOfSegments = segments.size();
				// The count goes first as a boxed Integer so the reader knows how many Segment
				// objects follow; for example, a map of 120 segments gives the Integer 120
				// followed by 120 Segment entries.
				objOut.writeObject(noOfSegments);

				// The iteration order of the ConcurrentHashMap is arbitrary, so the saved order
				// carries no meaning; the reader keys each segment by its own getKey.
				while (segIterator.hasNext()) { objOut.writeObject(segIterator.next()); }
					
				// Closing objOut ends the object stream's output, and try-with-resources then
				// closes fileOut as well, even when a write throws.
				objOut.close();
				System.out.println("finished!");
			} catch (IOException e) {
				// Failures are only printed, and a partly written file may be left behind.
				e.printStackTrace();
			}
		} else {
			System.out.println("You canceled");
		}
	}

	/**
	 * Preimported segment import.
	 */
	private void openSegments() { readSegFromShape(); }

	/**
	 * Perform multiresolution segmentation.
	 */
	private void performSegmenation() {

		// The dialog is built with this frame as owner, and the parameters are read as soon as its
		// constructor returns.
		SegmentationParameterDialog parameterDialog =
		    new SegmentationParameterDialog(this, true);
		// Unless enhancement is requested, segmentation runs on the raw source pixels, not on the
		// band-selected display copy.
		PlanarImage segmentImage = this.sourceImage;
		SegmentParameter parameter = parameterDialog.getParameter();

		if (parameter.isEnhanceInputImage()) {
			// Enhancement uses the same arguments as the display copy in displaySourceImage but
			// skips band selection.
			segmentImage =
			    new ImageProcessing().getEnhancedImage(sourceImage, 256, 0.95, true);
		}

		// Both branches build a Runnable worker, register this frame as its listener and start it;
		// the tiled variant also takes the number of parallel processes from the dialog.
		if (parameter.isParallelSegmentation()) {
			TiledSegmentation tiledSegmentator = null;
			// When an earlier detection left an edge image, it is passed to the worker as an extra
			// input.
			if (edgesAvailable) {
				tiledSegmentator = new TiledSegmentation(segmentImage, edgeImage,
				                                         parameter, parameter.getNoOfParallelProcesses());
			} else {
				tiledSegmentator = new TiledSegmentation(segmentImage, parameter,
				                                         parameter.getNoOfParallelProcesses());
			}
			tiledSegmentator.addSegmentationListener(this);
			// The worker runs on its own thread, so this method returns at once and the segments
			// arrive later through segmentationReady.
			Thread t = new Thread(tiledSegmentator);
			t.start();
		} else {
			SegmentPlayground segmentator = null;
			if (edgesAvailable) {
				segmentator = new SegmentPlayground(segmentImage, edgeImage, parameter);
			} else {
				segmentator = new SegmentPlayground(segmentImage, parameter);
			}
			segmentator.addSegmentationListener(this);
			Thread t = new Thread(segmentator);
			t.start();
		}

	}

	/**
	 * Registered callback function for the segmentation listener interface.
	 * @param event  The fired segmentation event
	 * @see edu.eltarix.gis.segmentation.events.SegmentationEvent
	 */
	public void segmentationReady(SegmentationEvent event) {
		// The event's map replaces any earlier segments, including ones read from a file.
		segments = event.getSegments();
		// Saving is offered only from this point on.
		saveItem.setVisible(true);
		// A new result window opens for each completed segmentation.
		displaySegmentationResult(segments);
	}

	/**
	 * Perform edge detection, either with the Canny algorithm or with a
	 * detector configured by a single count value.
	 */
	private void performEdgeDetection() {

		// The dialog receives the band count of the raw image, and its thresholds feed the
		// detector.
		EdgeDetectionDialog edgeDialog =
		    new EdgeDetectionDialog(this, true, sourceImage.getNumBands());
		boolean useCanny = edgeDialog.useCannyEdgeDetector();
		EdgeDetector edgeDetector = null;

		if (useCanny) {
			// The Canny branch passes the whole threshold array as selected in the dialog.
			edgeDetector =
			    new EdgeDetector(sourceImage, edgeDialog.getSelectedThresholds());
		} else {
			// Rounded to the nearest whole count: 3.7 gives floor(4.2), which is 4. Only the first
			// threshold entry is used.
			int optCount =
			    (int) Math.floor(edgeDialog.getSelectedThresholds()[0] + 0.5);
			edgeDetector = new EdgeDetector(sourceImage, optCount);
		}

		// As with segmentation, the detector runs on its own thread and reports back through
		// edgeReady.
		edgeDetector.addEdgeListener(this);
		Thread t = new Thread(edgeDetector);
		t.start();
	}

 /**
	* Callback function for edge detection.
	*
	*/
	public void edgeReady(EdgeEvent event) {

		// Set before the image is stored; from now on every segmentation request includes
		// edgeImage.
		edgesAvailable = true;
		edgeImage = event.getEdgeImage();
		// The result is shown in a separate window at the main view's scale.
		displayEdgeResult(edgeImage);
	}

	/**
	 * Display edge detection result.
	 */
	private void displayEdgeResult(PlanarImage edgeImage) {

		// A fresh window opens for each result, and earlier edge windows stay open.
		JFrame window = new JFrame("Edge Detection Result");
		window.setSize(400, 400);
		JLabel edgeLabel = new JLabel();
		ImageIcon edgeIcon = new ImageIcon();
		edgeLabel.setIcon(edgeIcon);

		// Scaled with scaleFactor so the edge view matches the main view; for example, a
		// 400-pixel-wide result at factor 2.0 shows 800 pixels wide.
		edgeIcon.setImage(new ImageProcessing().getScaledImage(edgeImage, scaleFactor)
		                          .getAsBufferedImage());
		JScrollPane scrollPane = new JScrollPane(edgeLabel);
		scrollPane.setAutoscrolls(true);
		scrollPane.setHorizontalScrollBar(new JScrollBar(Adjustable.HORIZONTAL));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBar(new JScrollBar(Adjustable.VERTICAL));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		window.getContentPane().add(scrollPane);
		scrollPane.setEnabled(true);
		window.setVisible(true);
		SwingUtilities.updateComponentTreeUI(window);
	}

	/**
	 * Loads the TIFF image and displays it, scaled up to the frame width if smaller.
	 *
	 * @param  path  Path/filename of the TIFF file.
	 */
	private void displaySourceImage(String path) {

		ImageProcessing imageProcessor = new ImageProcessing();
		// The raw TIFF becomes sourceImage; the display copy is enhanced from it and then reduced
		// to the bands the user picks.
		sourceImage = new TiffUtil().getImageFromTiff(path);
		displayImage =
		    imageProcessor.getEnhancedImage(sourceImage, 256, 0.95, true);

		// Select bands to be used for internal processing.
		int bandCount = sourceImage.getSampleModel().getNumBands();
		String[] bandIds = new String[bandCount];
		for (int i = 0; i < bandCount; i++) { bandIds[i] = "" + (i + 1); }
		BandSelectionDialog bandInput = new BandSelectionDialog(this, true, bandIds);
		// The selection is read right after setVisible returns.
		bandInput.setVisible(true);

		// The data type of the raw image is passed along with the chosen bands.
		displayImage =
		    imageProcessor.getSelectedBands(displayImage, bandInput.getSelectedBands(),
		                                    sourceImage.getSampleModel().getDataType());

		// Only a narrower image is widened: a frame 800 pixels wide and an image 400 wide give
		// 800f / 400 = 2.0, and the float cast keeps the fraction, so 1000 / 600 gives about 1.667
		// rather than 1. A wider image is shown at its own size, and scaleFactor keeps its
		// previous value.
		if (displayImage.getWidth() < this.getWidth()) {
			scaleFactor = (float) this.getWidth() / displayImage.getWidth();
			currentImageIcon.setImage(imageProcessor.getScaledImage(displayImage,
			                          scaleFactor).getAsBufferedImage());
		} else {
			currentImageIcon.setImage(displayImage.getAsBufferedImage());
		}

		// Segmentation and edge detection become reachable only now that sourceImage is set.
		segMenu.setVisible(true);
		edgeMenu.setVisible(true);
		// Refreshes the frame's component tree so the new image and menus are shown.
		SwingUtilities.updateComponentTreeUI(this);
	}

	/**
	 * @todo No longer needed, delete if possible.
	 */
	private void displaySourceImageTiled(String path) {

		// GUI.
		sourceImage = new TiffUtil().getImageFromTiff(path);
		displayImage =
		    new ImageProcessing().getEnhancedImage(sourceImage, 256, 0.95, true);

		// Select bands to be used for internal processing.
		int bandCount = sourceImage.getSampleModel().getNumBands();
		String[] bandIds = new String[bandCount];
		for (int i = 0; i < bandCount; i++) { bandIds[i] = "" + (i + 1); }
		BandSelectionDialog bandInput = new BandSelectionDialog(this, true, bandIds);
		bandInput.setVisible(true);

		// scaleFactor is computed as in displaySourceImage, so 800 / 400 gives 2.0; here it is
		// only stored, and an image at least as wide as the frame is shown unscaled.
		if (displayImage.getWidth() < this.getWidth()) {
			scaleFactor = (float) this.getWidth() / displayImage.getWidth();
		} else {
			currentImageIcon.setImage(displayImage.getAsBufferedImage());
		}

		segMenu.setVisible(true);
		edgeMenu.setVisible(true);
		SwingUtilities.updateComponentTreeUI(this);
	}

	/**
	 * Pass segment map to visualization frame.
	 *
	 * @param   segments  The result of the image segmentation process.
	 */
	private void displaySegmentationResult(ConcurrentHashMap<IDPair, Segment> segments) {

		// Hands over the same map the frame keeps, together with the display image, the raw image
		// and the geocode.
		new SegmentationFrame("Segmentation Result", segments, displayImage, sourceImage, imageGeoCode);
	}

	/**
	 * Import of preimported segments from shape file.
	 */
	private void readSegFromShape() {

		// Like the save dialog, this starts in ./data/out and accepts only .shp files.
		JFileChooser chooser = new JFileChooser("./data/out");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// Filter for shape files.
		javax.swing.filechooser.FileFilter shpFilter = new FileNameExtensionFilter("shape file", "shp", "SHP");
		chooser.addChoosableFileFilter(shpFilter);
		int option = chooser.showOpenDialog(this);

		if (option == JFileChooser.APPROVE_OPTION) {
			// The map is replaced only once a file is chosen, so cancelling keeps earlier segments.
			segments = new ConcurrentHashMap<>();
			File file = chooser.getSelectedFile();
			FileDataStore store = null;
			FeatureIterator iterator = null;
			try {
				// The data store is found from the file itself; the finally block releases it and
				// the feature iterator on every exit path, including the early return.
				store = FileDataStoreFinder.getDataStore(file);
				System.out.println("Import of shape file successfully initiated...");
				FeatureSource featureSource = store.getFeatureSource();

				FeatureCollection features = featureSource.getFeatures();
				iterator = features.features();

				AffineTransform transform = new AffineTransform();
				// The bounds of all features fix the mapping from map coordinates to display
				// pixels.
				ReferencedEnvelope bounds = featureSource.getBounds();
				double segHeight = bounds.getHeight();
				double segWidth = bounds.getWidth();

				double left = bounds.getMinX();
				double right = bounds.getMaxX();
				double top = bounds.getMaxY();
				double bottom = bounds.getMinY();

				// The scale is display pixels per map unit, so a 1000-pixel-wide image over bounds
				// 500 units wide gives xScale 2.0; bounds with zero width or height give an
				// infinite scale.
				double xScale = displayImage.getWidth() / segWidth;
				double yScale = displayImage.getHeight() / segHeight;
				System.out.println("transform params: " + xScale + " " + yScale + " " + left + " " + right + " " + top + " " + bottom);
				// setTransform takes m00, m10, m01, m11, m02 and m12 in that order, so this is a
				// scale with no shear or rotation and with translation terms -left and -bottom.
				transform.setTransform(xScale, 0., 0., yScale, -left, -bottom);

				// Counts stored features and excludes skipped geometries; a repeated ID replaces
				// the earlier segment but is counted again.
				int counter = 0;

				while (iterator.hasNext()) {
					Feature current = iterator.next();
					Collection<Property> propList = current.getProperties();
					Iterator<Property> propIt = propList.iterator();

					// Properties are copied into a Vector so they can be addressed by position.
					Vector<Property> propVec = new Vector<>(10);
					while (propIt.hasNext()) {
						Property currentProp = propIt.next();
						propVec.add(currentProp);
					}

					// The default geometry is turned into text and parsed back as WKT; any failure
					// there, including a feature with no default geometry, is printed and leaves
					// geometry null.
					WKTReader2 reader = new WKTReader2();
					Geometry geometry = null;
					try {
						geometry = reader.read(String.valueOf(current.getDefaultGeometryProperty().getValue()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (geometry == null) {
						System.err.println("Null geom found!");
						// Only this feature is skipped; the CSV import passes over its row.
						continue;
					}

					// The transformer also gets the display height, and ShapeWriter applies it to
					// each coordinate while building the Java 2D shape.
					AffinPointTransformation transformer =
					    new AffinPointTransformation(transform, displayImage.getHeight());
					ShapeWriter geomToShape = new ShapeWriter(transformer);
					Shape java2DGeom = geomToShape.toShape(geometry);

					// An Area of the shape is what the Segment stores as its outline.
					Area area = new Area(java2DGeom);
					
					// * Assumption: field 1 holds "text" attribute, field 4 holds
					// class //
					String attributeText = propVec.get(1).getValue().toString();
					IDPair key = new IDPair(attributeText);
					// The band count comes from the raw image and matches the number of statistics
					// importStatsFromCSV reads per segment.
					Segment currentSegment = new Segment(key, sourceImage.getNumBands(), area);
					attributeText = propVec.get(4).getValue().toString();
					// new Integer throws NumberFormatException on a non-integer class value, which
					// stops the import like a read failure below.
					currentSegment.setClassID(new Integer(attributeText));
					segments.put(key, currentSegment);
					counter++;
				}

				System.out.println("import finished! Final # of objects: " + counter);
			} catch (IOException | NumberFormatException e1) {
				// The import stops here; no statistics are read and no result is shown.
				e1.printStackTrace();
				return;
			} finally {
				if (iterator != null)
					iterator.close();
				if (store != null)
					store.dispose();
			}

			// Statistics are read from the csv file with the same base name as the shape file.
			String csvPath =
			    file.getAbsolutePath()
			    .substring(0, file.getAbsolutePath().lastIndexOf("."));
			// The extension is cut at the last dot of the whole path, so seg.shp gives seg.csv in
			// the same folder.
			File csvFile = new File(csvPath.concat(".csv"));
			// A missing or unreadable CSV ends as a printed IOException inside importStatsFromCSV,
			// and the segments are still shown afterwards.
			importStatsFromCSV(csvFile, sourceImage.getNumBands());

			displaySegmentationResult(segments);
		} else {
			System.out.println("You canceled");
		}
	}

	/**
	 * Import of segment statistics from a csv file belonging to an IDL shape file.
	 */
	private void importStatsFromCSV(File file, int noOfBands) {

		// try-with-resources closes the reader; only IOException is handled here, so a missing
		// file is printed and leaves the segments without statistics.
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			System.out.print("Successfully initiated statistics import... ");

			// The first line is read and dropped as the header; an empty file gives null twice,
			// and the loop never runs.
			String line = reader.readLine();
			line = reader.readLine();

			while (line != null) {
				// Columns are split on semicolons; column 0 is the segment ID, and columns 1 to 3
				// are not read.
				String[] elements = line.split(";");
				IDPair key = new IDPair(elements[0]);

				// first column -> segment ID
				// from the fifth column on -> pairs of mean and variance
				// for the corresponding number of bands
				// (b1m b1v b2m b2v ...)
				double[] spectralMean = new double[noOfBands];
				double[] spectralVariance = new double[noOfBands];

				// For band i the mean sits at column 2i + 4 and the variance at 2i + 5, so with
				// three bands the means come from columns 4, 6 and 8 and the variances from 5, 7
				// and 9.
				for (int i = 0; i < noOfBands; i++) {
					spectralMean[i] = Double.parseDouble(elements[i * 2 + 4]);
					spectralVariance[i] = Double.parseDouble(elements[i * 2 + 5]);
				}

				// A row whose ID names no imported segment (e.g. a feature skipped for its
				// geometry) is passed over.
				Segment current = segments.get(key);
				if (current != null) {
					current.setSpectralMean(spectralMean);
					current.setSpectralVariance(spectralVariance);
				}
				line = reader.readLine();
			}

			System.out.println("finished!");
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	* Import of the original eCognition shape or csv files.
	*/
	private void readSegFromECogShape() {

		// The dialog and transform setup match readSegFromShape; only the positions of the ID and
		// class attributes and the CSV layout differ.
		JFileChooser chooser = new JFileChooser("./data/out");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		// Filter for shape files.
		javax.swing.filechooser.FileFilter shpFilter = new FileNameExtensionFilter("shape file", "shp","SHP");
		chooser.addChoosableFileFilter(shpFilter);
		int option = chooser.showOpenDialog(this);

		if (option == JFileChooser.APPROVE_OPTION) {
			// The map is replaced only once a file is chosen, so cancelling keeps earlier segments.
			segments = new ConcurrentHashMap<>();
			File file = chooser.getSelectedFile();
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

				double xScale = displayImage.getWidth() / segWidth;
				double yScale = displayImage.getHeight() / segHeight;
				System.out.println("transform params: " + xScale + " " + yScale + " " + left + " " + right + " " + top + " " + bottom);
				transform.setTransform(xScale, 0., 0., yScale, -left, -bottom);

				int counter = 0;

				while (iterator.hasNext()) {
					Feature current = iterator.next();
					Collection<Property> propList = current.getProperties();
					Iterator<Property> propIt = propList.iterator();

					Vector<Property> propVec = new Vector<>(10);
					while (propIt.hasNext()) {
						Property currentProp = propIt.next();
						propVec.add(currentProp);
					} 

					// last but one => segment ID
					// last => class ID
					propVec.trimToSize();
					// The trailing two properties are used, so seven properties give the ID from
					// index 5 and the class from index 6.
					int propLength = propVec.size();

					WKTReader2 reader = new WKTReader2();
					Geometry geometry = null;
					try {
						geometry = reader.read(String.valueOf(current.getDefaultGeometryProperty().getValue()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A feature without a readable geometry is skipped and not counted.
					if (geometry == null) {
						System.err.println("Null geom found!");
						continue;
					}

					AffinPointTransformation transformer = new AffinPointTransformation(transform, displayImage.getHeight());
					ShapeWriter geomToShape = new ShapeWriter(transformer);

					Shape java2DGeom = geomToShape.toShape(geometry);

					Area area = new Area(java2DGeom);

					String attributeText = propVec.get(propLength - 2).getValue().toString();
					IDPair key = new IDPair(attributeText);
					Segment currentSegment = new Segment(key, sourceImage.getNumBands(), area);

					attributeText = propVec.get(propLength-1).getValue().toString();
					// A class value that is not an integer throws NumberFormatException, and the
					// outer catch then stops the whole import without showing anything.
					currentSegment.setClassID(new Integer(attributeText));
					segments.put(key, currentSegment);
					counter++;

				}

				System.out.println("import finished! Final # of objects: " + counter);
			} catch (IOException | NumberFormatException e1) {
				e1.printStackTrace();
				// Returning here skips the statistics import and the result window, but the
				// finally block still runs.
				return;
			} finally {
				if (iterator != null)
					iterator.close();
				if (store != null)
					store.dispose();
			}

			// Work-around for statistics import (statistics and shape file must coexist in the same path!) 
			String csvPath = file.getAbsolutePath().substring(0,file.getAbsolutePath().lastIndexOf("."));
			File csvFile = new File(csvPath.concat(".csv"));
			// Uses the same CSV name rule as readSegFromShape but reads the file with the other
			// column layout.
			importStatsFromECogCSV(csvFile, sourceImage.getNumBands());

			displaySegmentationResult(segments);
		} else {
			System.out.println("You canceled");
		}

	}

	/**
	 * Import of eCognition statistics.
	 */
	private void importStatsFromECogCSV(File file, int noOfBands) {

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			System.out.print("Successfully initiated statistics import... ");
			String line = reader.readLine();
			line = reader.readLine();

			while (line != null) {
				String[] elements = line.split(";");
				// The ID is taken from the second-to-last column, mirroring the shape attributes,
				// where the ID is the last but one.
				IDPair key = new IDPair(elements[elements.length - 2]);
				// from the third column on -> variance per band,
				// followed by the mean per band
				// (var1, var2, ..., mean1, mean2, ...)

				double[] spectralMean = new double[noOfBands];
				double[] spectralVariance = new double[noOfBands];
				// With three bands, the variances come from columns 2, 3 and 4 and the means from
				// columns 5, 6 and 7.
				for (int i = 0; i < noOfBands; i++) {
					spectralMean[i] = Double.parseDouble(elements[2 + noOfBands + i]);
					spectralVariance[i] = Double.parseDouble(elements[2+ i]);
				}
				// Rows whose IDs are not in the map are ignored.
				Segment current = segments.get(key);
				if (current != null) {
					current.setSpectralMean(spectralMean);
					current.setSpectralVariance(spectralVariance);
				}
				line = reader.readLine();
			}

			System.out.println("finished!");
		} catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Import of pre segmented segments (from an .seg file).
	 */
	private void readSegmentsFromXML() {

		// Reading back expects the layout saveSegments writes: an Integer count, then that many
		// Segment objects.
		JFileChooser chooser = new JFileChooser("./data");
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);

		FileFilter segFilter =
		    new FileNameExtensionFilter("Segment file", "seg", "SEG");
		chooser.addChoosableFileFilter(segFilter);
		int option = chooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			try {
				System.out.print("Import started... ");
				FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream objIn = xStream.createObjectInputStream(fileIn);
				Integer size = (Integer) objIn.readObject();
				// The map is sized from the stored count with load factor 1.0.
				segments = new ConcurrentHashMap<>(size, 1.0f);

				// Each segment is keyed by its own getKey, as it was when saved, so the arbitrary
				// stored order does not matter.
				for (int i = 0; i < size; i++) { 
					Segment current = (Segment) objIn.readObject();
					segments.put(current.getKey(), current); 
				}

				// The result window opens only after all counted segments were read; an
				// IOException, such as a file holding fewer segments than its count, is printed
				// instead and leaves segments partly filled.
				objIn.close();
				System.out.println("finished!");
				displaySegmentationResult(segments);

			} catch (IOException e) 		{	e.printStackTrace();
			} catch (ClassNotFoundException e) 	{	e.printStackTrace();		} 
		} else {
			System.out.println("You canceled");
		}
	}

}
