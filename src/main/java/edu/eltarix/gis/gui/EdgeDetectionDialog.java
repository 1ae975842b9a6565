/*
 * Dialog that collects two numbers for edge detection, in one of two modes chosen by a checkbox.
 * With the box ticked, both text fields hold double thresholds, 0.1 and 0.2 by default. With it
 * cleared, the first field holds an integer count and a document listener derives the second as
 * numBands minus that count, while the second field is disabled. Confirm parses both fields into
 * selectedThresholds and hides the dialog; callers then read getSelectedThresholds and
 * useCannyEdgeDetector.
 */
package edu.eltarix.gis.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EdgeDetectionDialog extends JDialog implements ActionListener, ItemListener, DocumentListener {

	private static final long serialVersionUID = 3622209632435650335L;

	/**
	 * Index 0 holds the low threshold or the count, and index 1 the high threshold or the derived
	 * remainder. The array itself is returned to callers.
	 */
	private double[] selectedThresholds;
	
	private JTextField lowThresholdText;
	private JTextField highThresholdText;
	
	private JCheckBox useCannyBox;
	
	private JLabel useCannyLabel;
	private JLabel lowThresholdLabel;
	private JLabel highThresholdLabel;
	
	private JButton confirm;
	
	private int numBands;
	
	public EdgeDetectionDialog (Frame owner, boolean isModal, int numBands) {
		
		super(owner, isModal);
		this.numBands = numBands;
		this.selectedThresholds = new double[2];
		
		setSize(300, 150);
		setPreferredSize(new Dimension(300,150));
		init();
		// For a modal dialog this call blocks until confirm hides it, so the constructor returns
		// with the values already chosen.
		setVisible(true);
	}
	
	public void init() {
		useCannyBox = new JCheckBox();
		useCannyBox.setEnabled(true);
		// The box is ticked before the listener is attached, so start-up fires no mode switch.
		useCannyBox.setSelected(true);
		useCannyBox.addItemListener(this);
		useCannyLabel = new JLabel("use canny edge detection");
		
		Dimension defDimension = new Dimension(50,15);
		
		selectedThresholds[0] = 0.1;
		lowThresholdText = new JTextField("0.1");
		lowThresholdText.setPreferredSize(defDimension);
		lowThresholdLabel = new JLabel("lower threshold");
		
		selectedThresholds[1] = 0.2;
		highThresholdText = new JTextField("0.2");
		highThresholdText.setPreferredSize(defDimension);
		highThresholdLabel = new JLabel("upper threshold");
		
		confirm = new JButton("confirm");
		confirm.addActionListener(this);
		
		Container container = this.getContentPane();
		container.setLayout(new GridLayout(5,2));
		container.add(useCannyBox);
		container.add(useCannyLabel);
		container.add(lowThresholdText);
		container.add(lowThresholdLabel);
		container.add(highThresholdText);
		container.add(highThresholdLabel);
		container.add(confirm);
		SwingUtilities.updateComponentTreeUI(this.getContentPane());
	}
	
	public void updateToOldEdge() {
		
		useCannyBox.setSelected(false);
		// The listener exists only outside Canny mode, where typing a count derives the second
		// field. Added before setText so the count 0 already sets the second value to numBands.
		lowThresholdText.getDocument().addDocumentListener(this);
		lowThresholdText.setText("0");
		lowThresholdLabel = new JLabel("lower threshold");
		highThresholdText.setEnabled(false);
		SwingUtilities.updateComponentTreeUI(this.getContentPane());
	}

	public void updateToCannyEdge () {
		
		// The listener is removed first so the setText calls below do not run the count
		// derivation. Removing it also keeps repeated toggles from stacking listeners, since
		// updateToOldEdge adds one each time.
		lowThresholdText.getDocument().removeDocumentListener(this);
		useCannyBox.setSelected(true);
		selectedThresholds[0] = 0;
		lowThresholdText.setText("0.1");
		lowThresholdLabel = new JLabel("No. of optical bands");
		selectedThresholds[1] = 0;
		highThresholdText.setText("0.2");
		highThresholdText.setEnabled(true);
		highThresholdLabel = new JLabel("No. of SAR bands");
		SwingUtilities.updateComponentTreeUI(this.getContentPane());
	}
	
	public double[] getSelectedThresholds () {
		return selectedThresholds;
	}
	
	public boolean useCannyEdgeDetector() {
		return useCannyBox.isSelected();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {

		if(e.getSource().equals(confirm)) {
			try {
				// Both fields must parse. On a failure the dialog stays open and the array keeps
				// its earlier values.
				double lowThreshold = Double.parseDouble(lowThresholdText.getText());
				double highThreshold = Double.parseDouble(highThresholdText.getText());
				selectedThresholds[0] = lowThreshold;
				selectedThresholds[1] = highThreshold;
				setVisible(false);
			} catch (NumberFormatException NFE) {
				System.err.println("Only numbers are allowed as input in the text fields!");
			}
		}
		
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource().equals(useCannyBox)) {
			if(useCannyBox.isSelected()) {
				updateToCannyEdge();
			} else {
				updateToOldEdge();
			}
		}
		
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		
		try {
			// Example: numBands 5 and text "2" give 2 and 3, and the disabled second field shows
			// "3". Text that is not an integer, such as "0.1", resets the pair to 0 and numBands.
			selectedThresholds[0] = Integer.parseInt(lowThresholdText.getText());
			selectedThresholds[1] = numBands - selectedThresholds[0];
			highThresholdText.setText(""+(int)(Math.floor(selectedThresholds[1])+0.5));
			highThresholdLabel = new JLabel("higher threshold");
		} catch (NumberFormatException NFE) {
			selectedThresholds[0] = 0;
			selectedThresholds[1] = numBands;
		}

	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	
		// Deleting text resets the pair to no count; a following insert recomputes it.
		selectedThresholds[0] = 0;
		selectedThresholds[1] = numBands;
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// Plain text fields report attribute changes here, not typed text. The derivation matches
		// insertUpdate.
		try {
			selectedThresholds[0] = Integer.parseInt(lowThresholdText.getText());
			selectedThresholds[1] = numBands - selectedThresholds[0];
			highThresholdText.setText(""+(int)(Math.floor(selectedThresholds[1])+0.5));
			highThresholdLabel = new JLabel("higher threshold");
		} catch (NumberFormatException NFE) {
			selectedThresholds[0] = 0;
			selectedThresholds[1] = numBands;
		}
	}

}
