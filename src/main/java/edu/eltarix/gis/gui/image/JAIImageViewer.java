package edu.eltarix.gis.gui.image;

import edu.eltarix.gis.gui.image.event.PlanarImageLoadedEvent;
import edu.eltarix.gis.gui.image.event.PlanarImageLoadedListener;
import edu.eltarix.gis.images.TiffUtil;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.media.jai.PlanarImage;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Frame base of the image viewers: a Load tab component (flBrowser) whose chosen TIFF the loader
 * reads and hands to its listeners, and a Save tab component (saver) that writes the shown image.
 */
public class JAIImageViewer extends JFrame {

	private static final long serialVersionUID = -6158301729476208350L;

	protected ImageLoader loader;

	protected JFileChooser flBrowser;

	protected ImageSaver saver;

	protected ScrollGUI scroll;

	protected PlanarImage image;

	public JAIImageViewer() {
		super();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * The largest size of the given width/height ratio within three quarters of the screen.
	 */
	public Dimension getViewerSize(double aspect) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int width = screen.width * 3 / 4;
		int height = (int) (width / aspect);
		if (height > screen.height * 3 / 4) {
			height = screen.height * 3 / 4;
			width = (int) (height * aspect);
		}
		return new Dimension(width, height);
	}

	public void createImageLoaderAndSaver() {
		flBrowser = new JFileChooser("./data");
		flBrowser.setFileFilter(new FileNameExtensionFilter("TIFF image", "tif", "tiff"));
		flBrowser.setApproveButtonText("Load");
		loader = new ImageLoader();
		flBrowser.addActionListener(loader);
		saver = new ImageSaver();
	}

	/**
	 * Reads the TIFF approved in flBrowser and hands it to the listeners.
	 */
	public class ImageLoader implements ActionListener {

		protected Vector<PlanarImageLoadedListener> listeners = new Vector<PlanarImageLoadedListener>();

		public void addPlanarImageLoadedListener(PlanarImageLoadedListener listener) {
			listeners.add(listener);
		}

		public void actionPerformed(ActionEvent e) {
			if (!JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()))
				return;
			image = new TiffUtil().getImageFromTiff(flBrowser.getSelectedFile().getPath());
			PlanarImageLoadedEvent evt = new PlanarImageLoadedEvent(this, image);
			for (PlanarImageLoadedListener listener : listeners)
				listener.imageLoaded(evt);
		}
	}

	/**
	 * Writes the display image as TIFF to the file approved here.
	 */
	public class ImageSaver extends JFileChooser implements ActionListener {

		private static final long serialVersionUID = 3046652270716382184L;

		protected PlanarImage displayImage;

		public ImageSaver() {
			super("./data");
			setDialogType(JFileChooser.SAVE_DIALOG);
			setApproveButtonText("Save");
			addActionListener(this);
		}

		public void setDisplayImage(PlanarImage displayImage) {
			this.displayImage = displayImage;
		}

		public void actionPerformed(ActionEvent e) {
			if (!JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) || displayImage == null)
				return;
			new TiffUtil().writeToFile(displayImage, getSelectedFile().getPath());
		}
	}
}
