/*
 * Shows a large image in a tiled canvas beside a tile-grid overview, load and save tabs, tile size
 * fields and a memory readout, and keeps the canvas and the grid in step. When the loader reports
 * an image, an ImagePaint task sets it on the canvas on the Swing event thread. The task keeps
 * requeuing itself until the canvas says the image is drawn, then refreshes the grid and the
 * memory text. Property change listeners copy tile size, tile indices, viewport position and
 * transform from the canvas to the grid, and a viewport move in the grid is scaled into a pan of
 * the canvas. createUI must run first, since it builds every component the listeners use. Segments
 * can also be read from a shape file, with per-band statistics taken from a CSV file of the same
 * base name.
 */
package edu.eltarix.gis.gui.image;

import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Geometry;

import edu.eltarix.gis.gui.RenderGrid;
import edu.eltarix.gis.gui.image.event.PlanarImageLoadedEvent;
import edu.eltarix.gis.gui.image.event.PlanarImageLoadedListener;
import edu.eltarix.gis.io.AffinPointTransformation;
import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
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

public class TiledImageViewer extends JAIImageViewer {

	private static final long serialVersionUID = 4806024422271356537L;

	/**
	 * Canvas that draws the image tile by tile; its tile size, tile indices and viewport are what
	 * the grid and text fields are refreshed from.
	 */
	protected RenderedImageCanvas viewer;
	
	/**
	 * Overview of the canvas tiles; null until createUI creates it, which is why updateRenderGrid
	 * and the tile listeners test it.
	 */
	protected RenderGrid renderGrid;

	/**
	 * Tile width and height fields; pressing Enter in either applies both values to the canvas.
	 */
	protected JTextField twidth, theight;

	/**
	 * Shows total and free JVM memory; rewritten after each mouse release on the canvas and after
	 * an image finishes drawing.
	 */
	protected JTextArea memoryMessageBar;

	/**
	 * Segments read from the shape file, keyed by the ID taken from each feature; a new map
	 * replaces it on each import.
	 */
	protected HashMap<IDPair, Segment> segments;

	public TiledImageViewer() {
		super();
	}

	// ----------------------------------------------------------------
	// Create the GUI
	public void createUI() {

		// The window takes three quarters of the screen each way, e.g. 1920 x 1080 gives 1440 x
		// 810, and the canvas size is derived from that aspect ratio.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int width = (int) (dim.width * 3 / 4.0), height = (int) (dim.height * 3 / 4.0);
		setTitle("Rendring JAI Images");
		viewer = new RenderedImageCanvas();

		Dimension d = getViewerSize((double) width / height);
		viewer.setPreferredSize(new Dimension(d.width, d.height));

		createImageLoaderAndSaver();

		// The listener only sets the wait cursor and queues ImagePaint, so the canvas itself is
		// changed on the event thread.
		this.loader.addPlanarImageLoadedListener(new PlanarImageLoadedListener() {
			
			public void imageLoaded(PlanarImageLoadedEvent e) {
				PlanarImage image = e.getImage();
				if (image == null)
					return;
				setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
				SwingUtilities.invokeLater(new ImagePaint(image, TiledImageViewer.this));
			}
		});

		// The fields start from the canvas tile size, so the canvas must already exist here.
		twidth = new JTextField(5);
		theight = new JTextField(5);
		renderGrid = new RenderGrid();
		renderGrid.setBorder(BorderFactory.createTitledBorder("Tile Grid"));
		theight.setText(Integer.toString(viewer.getTileHeight()));
		twidth.setText(Integer.toString(viewer.getTileWidth()));

		JPanel gridpan = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		gridpan.setLayout(gb);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1.0;
		c.weightx = 1.0;
		gb.setConstraints(renderGrid, c);
		gridpan.add(renderGrid);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0.0;
		c.weightx = 1.0;
		c.gridwidth = 1;
		c.insets = new Insets(1, 1, 1, 1);

		JPanel tilesetpan = createTileSetPanel();
		gb.setConstraints(tilesetpan, c);
		gridpan.add(tilesetpan);
		JTabbedPane jtp = new JTabbedPane();

		jtp.add("Load", flBrowser);
		jtp.add("Save", saver);
		JSplitPane hsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jtp, gridpan);
		JSplitPane vsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, hsp, viewer);

		getContentPane().setLayout(new GridLayout(1, 1));
		getContentPane().add(vsp);

		// The window is packed, sized to the canvas plus room for the side panels, and shown
		// before the divider fractions are set, because JSplitPane turns a fraction into pixels
		// from its current size and has no effect before it is realized.
		pack();
		setSize(new Dimension(d.width + 170, d.height + 20));
		this.setVisible(true);
		hsp.setDividerLocation(0.60);
		vsp.setDividerLocation(0.32);
		hsp.setDividerSize(5);
		vsp.setDividerSize(6);
		
		// Listeners are added only now, when the canvas, the grid and both text fields exist.
		addEventAdapters();
		initializeScroll();
		viewer.repaint();
		
		renderGrid.setTileDimension(viewer.getTileWidth(), viewer.getTileHeight());
		updateRenderGrid();
		flBrowser.revalidate();
	
	}

	protected JTextArea createMemoryMessageBar() {
		JTextArea messageBar = new JTextArea();
		messageBar.setBackground(Color.black);
		messageBar.setForeground(Color.green);
		updateMemoryMessageBar(messageBar);
		return messageBar;
	}

	protected void updateMemoryMessageBar(JTextArea mbar) {
		// Total memory is read before the collection and free memory after it; each call requests
		// a full garbage collection, and this runs on every mouse release over the canvas.
		Runtime rt = Runtime.getRuntime();
		long totalMemory = rt.totalMemory();
		rt.gc();
		long freemem = rt.freeMemory();
		mbar.setText(new StringBuilder("Total = ").append(totalMemory).append("\n").append("Free  = ").append(freemem)
				.toString());
	}

	protected void initializeScroll() {

		// Replaces the scroll field on each call, so a second call would leave the earlier
		// listener still registered on the canvas.
		scroll = new ScrollGUI(viewer);
		viewer.addMouseListener(scroll);
		viewer.addMouseMotionListener(scroll);

	}

	public JPanel createTileSetPanel() {
		// The memory bar takes a whole row; the two labels and fields then share the next row,
		// which the height field ends.
		memoryMessageBar = createMemoryMessageBar();
		memoryMessageBar.setBorder(BorderFactory.createTitledBorder("Memory"));
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		JPanel pan = new JPanel();
		pan.setLayout(gb);
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 0.0;
		c.weightx = 1.0;
		c.gridwidth = 1;
		c.insets = new Insets(1, 1, 1, 1);

		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(memoryMessageBar, c);
		pan.add(memoryMessageBar);
		c.gridwidth = 1;
		JLabel wdl = new JLabel("Tile Width");
		gb.setConstraints(wdl, c);

		pan.add(wdl);
		gb.setConstraints(twidth, c);

		pan.add(twidth);
		JLabel htl = new JLabel("Tile Height");
		gb.setConstraints(htl, c);
		pan.add(htl);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(theight, c);
		pan.add(theight);

		return pan;
	}

	protected void addEventAdapters() {
		addTileParamsEventAdapters();
		addPropertyChangeEventAdapters();
	}

	protected void addTileParamsEventAdapters() {

		twidth.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Both fields are parsed on every change, and applied only when both are
					// numbers; otherwise the fields go back to the tile size in use.
					String str = ((JTextField) e.getSource()).getText();
					int wid = Integer.parseInt(str);
					str = theight.getText();
					int ht = Integer.parseInt(str);
					viewer.setTileWidth(wid);
					viewer.setTileHeight(ht);
					if (renderGrid != null) {
						updateRenderGrid();
					}
				} catch (Exception e1) {
					twidth.setText(Integer.toString(viewer.getTileWidth()));
					theight.setText(Integer.toString(viewer.getTileHeight()));
				}
			}
		});

		// Same as the width handler, with the roles of the two fields swapped.
		theight.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String str = ((JTextField) e.getSource()).getText();
					int ht = Integer.parseInt(str);
					str = twidth.getText();
					int wid = Integer.parseInt(str);
					viewer.setTileHeight(ht);
					viewer.setTileWidth(wid);
					if (renderGrid != null) {
						updateRenderGrid();
					}
				} catch (Exception e1) {
					twidth.setText(Integer.toString(viewer.getTileWidth()));
					theight.setText(Integer.toString(viewer.getTileHeight()));
				}
			}
		});

		viewer.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				updateMemoryMessageBar(memoryMessageBar);
			}
		});

	}

	protected void addPropertyChangeEventAdapters() {

		// Mirrors the canvas into the grid: each property name carries its new value, and a
		// viewport move also refreshes the text fields and the whole grid before the new position
		// is set.
		viewer.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {

				if (e.getPropertyName().equals("viewportPosition")) {
					twidth.setText(Integer.toString(viewer.getTileWidth()));
					theight.setText(Integer.toString(viewer.getTileHeight()));
					if (renderGrid != null) {
						updateRenderGrid();
					}
					Point p = (Point) e.getNewValue();
					renderGrid.setViewportPosition(p);
				}

				if (e.getPropertyName().equals("maxTileIndexX")) {
					renderGrid.setMaxTileIndexX((Integer) e.getNewValue());
				}

				if (e.getPropertyName().equals("maxTileIndexY")) {
					renderGrid.setMaxTileIndexY((Integer) e.getNewValue());
				}

				if (e.getPropertyName().equals("tileWidth")) {
					renderGrid.setTileWidth((Integer) e.getNewValue());
				}

				if (e.getPropertyName().equals("tileHeight")) {
					renderGrid.setTileHeight((Integer) e.getNewValue());
				}

				if (e.getPropertyName().equals("transform")) {
					AffineTransform atx = (AffineTransform) e.getNewValue();
					renderGrid.setTransform(atx);
				}
			}
		});

		// The reverse direction: a viewport move in the grid is turned into a pan of the canvas.
		renderGrid.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {

				if (e.getPropertyName().equals("viewportPosition")) {
					int wid = renderGrid.getViewportDimension().width;
					int ht = renderGrid.getViewportDimension().height;
					// The scale maps grid pixels to image pixels: with an image 4000 wide and a
					// grid viewport 200 wide it is 20, so a point at x = 10 pans the canvas by
					// -200.
					double scaleX = viewer.getImageWidth() / wid;
					double scaleY = viewer.getImageHeight() / ht;

					if (e.getNewValue() instanceof Point) {
						Point p = (Point) e.getNewValue();
						viewer.pan(-p.x * scaleX, -p.y * scaleY);
					}
				}
			}
		});

	}

	/**
	 * Copies tile size and highest tile indices from the canvas to the grid, then sizes the grid
	 * viewport by the canvas-to-image ratio; returns early until createUI has made both
	 * components.
	 */
	protected void updateRenderGrid() {
		if (viewer == null || renderGrid == null) {
			return;
		}

		int tileWidth = viewer.getTileWidth();
		int tileHeight = viewer.getTileHeight();
		int maxTileIndexX = viewer.getMaxTileIndexX();
		int maxTileIndexY = viewer.getMaxTileIndexY();

		renderGrid.setTileDimension(tileWidth, tileHeight);
		renderGrid.setTileIndices(maxTileIndexX, maxTileIndexY);

		int wid = renderGrid.getViewportDimension().width;
		int ht = renderGrid.getViewportDimension().height;

		// With a canvas 800 wide showing an image 400 wide the ratio is 2, so a grid viewport 100
		// wide becomes 200.
		double scaleX = viewer.getSize().width / viewer.getImageWidth();
		double scaleY = viewer.getSize().height / viewer.getImageHeight();

		double scaledVpX = wid * scaleX;
		double scaledVpY = ht * scaleY;

		renderGrid.setViewportSize(new Dimension((int) scaledVpX, (int) scaledVpY));
		renderGrid.repaint();

	}

	/**
	 * Runs on the event thread in two phases: the first run installs the image and queues itself
	 * again; later runs requeue until the canvas reports the image drawn, then finish.
	 */
	class ImagePaint implements Runnable {

		PlanarImage image;
		/**
		 * Makes setImage happen once per task even though the same instance is queued many times.
		 */
		boolean firstTime = true;
		JFrame parent;
		

		public ImagePaint(PlanarImage image, JFrame parent) {
			this.image = image;
			this.parent = parent;
		}

		public void run() {
			if (firstTime) {
				try {							
					firstTime = false;
					setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

					viewer.setImage(image);
					saver.setDisplayImage(viewer.getDisplayImage());
					viewer.repaint();
					SwingUtilities.invokeLater(this);
				} catch (Exception e) {
					e.printStackTrace();
					// Requeued after a failure too, so the second phase polls just as after a
					// success.
					SwingUtilities.invokeLater(this);
				}

			} else {
				// Each poll is a separate event, so other events, painting included, run between
				// checks.
				if (!viewer.isImageDrawn()) {
					SwingUtilities.invokeLater(this);
				} else {
					setCursor(Cursor.getDefaultCursor());
					updateRenderGrid();
					updateMemoryMessageBar(memoryMessageBar);
				}

			}
		}
	}

	/**
	 * Reads segments from a chosen shape file, maps each geometry into image coordinates, then
	 * imports statistics from a CSV of the same base name; image.getWidth() is called, so image
	 * must be non-null.
	 */
	private void readSegFromShape() {
		segments = new HashMap<IDPair, Segment>();
		JFileChooser chooser = new JFileChooser("./data/out");
		// Only shape files can be chosen
		chooser.setMultiSelectionEnabled(false);
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(false);
		FileFilter shpFilter = new FileNameExtensionFilter("shape file", "shp", "SHP");
		chooser.addChoosableFileFilter(shpFilter);
		int option = chooser.showOpenDialog(this);

		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			FileDataStore store = null;
			FeatureIterator iterator = null;
			try {
				store = FileDataStoreFinder.getDataStore(file);
				System.out.println("Import of shape file successfully initiated...");

				FeatureSource featureSource = store.getFeatureSource();

				FeatureCollection features = featureSource.getFeatures();

				iterator = features.features();

				// The transform scales by image size over envelope size and shifts by -left and
				// -bottom; with an envelope 500 wide and an image 1000 wide, xScale is 2.
				AffineTransform transform = new AffineTransform();
				ReferencedEnvelope bounds = featureSource.getBounds();

				double segHeight = bounds.getHeight();
				double segWidth = bounds.getWidth();

				double left = bounds.getMinX();
				double right = bounds.getMaxX();
				double top = bounds.getMaxY();
				double bottom = bounds.getMinY();
				double xScale = image.getWidth() / segWidth;
				double yScale = image.getHeight() / segHeight;
				System.out.println("transform params: " + xScale + " " + yScale + " " + left + " " + right + " " + top
						+ " " + bottom);
				transform.setTransform(xScale, 0.0, 0.0, yScale, -left, -bottom);

				int counter = 0;
				while (iterator.hasNext()) {
					Feature current = iterator.next();

					Collection<Property> propList = current.getProperties();
					Iterator<Property> propIt = propList.iterator();
					Vector<Property> propVec = new Vector<Property>(10);
					while (propIt.hasNext()) {
						Property currentProp = propIt.next();
						propVec.add(currentProp);
					}

					WKTReader2 reader = new WKTReader2();
					Geometry geometry = null;

					try {
						// The geometry is parsed back from the WKT text that its toString gives.
						geometry = reader.read(current.getDefaultGeometryProperty().getValue() + "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (geometry == null) {
						System.err.println("Null geom found!");
						// An unreadable geometry is skipped; the features after it are still
						// loaded.
						continue;
					}
					// Built per feature from the same transform and the image height; ShapeWriter
					// applies it to each coordinate while converting to a Java2D shape.
					AffinPointTransformation transformer = new AffinPointTransformation(transform, image.getHeight());
					ShapeWriter geomToShape = new ShapeWriter(transformer);

					Shape java2DGeom = geomToShape.toShape(geometry);
					Area area = new Area(java2DGeom);
					// The second property (index 1) is the segment ID and the fifth (index 4) the
					// class ID; a feature whose ID was already seen replaces the earlier segment.
					// A non-integer class value throws NumberFormatException, which is not caught
					// here, though the finally block still closes the iterator and store.
					String attributeText = propVec.get(1).getValue().toString();
					IDPair key = new IDPair(attributeText);
					Segment currentSegment = new Segment(key, image.getNumBands(), area);
					attributeText = propVec.get(4).getValue().toString();
					currentSegment.setClassID(new Integer(attributeText));
					segments.put(key, currentSegment);
					counter++;

				}
				System.out.println("import finished! Final # of objects: " + counter);

			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (iterator != null)
					iterator.close();
				if (store != null)
					store.dispose();
			}
			// The CSV path is the shape path with its extension replaced, e.g. seg.shp becomes
			// seg.csv; this also runs after an IOException above.
			String csvPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("."));
			File csvFile = new File(csvPath.concat(".csv"));
			importStatsFromCSV(csvFile, image.getNumBands());
		} else {
			System.out.println("You canceled");
		}
	}

	/**
	 * Fills in per-band mean and variance for segments already in the map; the first line is
	 * skipped as a header, and fields are split on semicolons.
	 */
	private void importStatsFromCSV(File file, int noOfBands) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			System.out.print("Successfully initiated statistics import... ");
			String line = reader.readLine();
			line = reader.readLine();
			while (line != null) {
				String[] elements = line.split(";");
				IDPair key = new IDPair(elements[0]);
				double[] spectralMean = new double[noOfBands];
				double[] spectralVariance = new double[noOfBands];
				// Band i reads its mean from column 2i+4 and its variance from 2i+5, so with three
				// bands columns 4 to 9 are used; columns 1 to 3 are not read.
				for (int i = 0; i < noOfBands; i++) {
					spectralMean[i] = Double.parseDouble(elements[i * 2 + 4]);
					spectralVariance[i] = Double.parseDouble(elements[i * 2 + 5]);
				}
				// An ID that was not loaded from the shape file has no segment to take its values.
				Segment current = segments.get(key);
				if (current != null) {
					current.setSpectralMean(spectralMean);
					current.setSpectralVariance(spectralVariance);
				}
				line = reader.readLine();
			}
			System.out.println("finished!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
