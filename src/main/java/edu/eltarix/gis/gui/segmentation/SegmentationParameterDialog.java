/*
 * Lays out a two-column form of check boxes and text fields with default values, and on confirm
 * parses them into a SegmentParameter that getParameter then returns. The constructor builds the
 * form and shows it, so when the dialog is modal the caller blocks until confirm hides it and can
 * read getParameter right after construction.
 */
package edu.eltarix.gis.gui.segmentation;

import edu.eltarix.gis.processing.SegmentParameter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Dialog asking for the parameters of a segmentation run.
 */
public class SegmentationParameterDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 4410862371598513208L;

	/**
	 * Weight i is for the mean (0), the variance (1) and the shape (2) change of a merge.
	 */
	private static final String[] WEIGHT_NAMES = { "mean", "variance", "shape" };
	/**
	 * Index i here pairs with WEIGHT_NAMES[i], so the two arrays must stay the same length; the
	 * defaults weight mean and variance equally and ignore shape.
	 */
	private static final String[] DEFAULT_WEIGHTS = { "1", "1", "0" };

	/**
	 * Null until confirm has been pressed with valid input.
	 */
	private SegmentParameter parameter;

	private JCheckBox forceMinimumSizeBox;
	private JCheckBox constantThresholdBox;
	private JCheckBox histogramThresholdBox;
	private JCheckBox enhanceInputImageBox;
	private JCheckBox parallelSegmentationBox;

	private JTextField minimumSizeText;
	private JTextField maximumSizeText;
	private JTextField parallelProcessesText;
	private JTextField[] growingWeightTexts;
	private JTextField[] mergingWeightTexts;

	private JButton confirm;

	/**
	 * Closing the window instead of pressing confirm also ends a modal wait, but then getParameter
	 * still returns null.
	 */
	public SegmentationParameterDialog(Frame owner, boolean isModal) {
		super(owner, isModal);
		setSize(420, 450);
		setPreferredSize(new Dimension(420, 450));
		init();
		setVisible(true);
	}

	private void init() {
		// The 15 rows are 4 check boxes, 2 size fields, 3 growing and 3 merging weights, the
		// parallel check box and its field (14 input rows), plus the button; adding an input needs
		// the row count raised, or GridLayout adds columns instead.
		Container container = getContentPane();
		// Each row holds an input and then its label; the last row holds the button.
		container.setLayout(new GridLayout(15, 2));

		forceMinimumSizeBox = addCheckBox(container, true, "grow to minimum size first");
		constantThresholdBox = addCheckBox(container, false, "constant merging threshold");
		histogramThresholdBox = addCheckBox(container, false, "threshold from histogram");
		enhanceInputImageBox = addCheckBox(container, false, "enhance input image");
		// Parallel segmentation cuts the image into tiles four times the minimum size wide.
		minimumSizeText = addTextField(container, "20", "minimum segment size");
		maximumSizeText = addTextField(container, "200", "maximum segment size");
		growingWeightTexts = addWeightFields(container, "growing");
		mergingWeightTexts = addWeightFields(container, "merging");
		parallelSegmentationBox = addCheckBox(container, false, "parallel segmentation");
		parallelProcessesText = addTextField(container, "4", "no. of parallel processes");

		confirm = new JButton("confirm");
		confirm.addActionListener(this);
		container.add(confirm);
	}

	private JCheckBox addCheckBox(Container container, boolean selected, String label) {
		JCheckBox box = new JCheckBox();
		box.setSelected(selected);
		container.add(box);
		container.add(new JLabel(label));
		return box;
	}

	private JTextField addTextField(Container container, String text, String label) {
		JTextField field = new JTextField(text);
		field.setPreferredSize(new Dimension(50, 15));
		container.add(field);
		container.add(new JLabel(label));
		return field;
	}

	/**
	 * One labelled field per weight name, e.g. "growing weight (mean)" with default "1".
	 */
	private JTextField[] addWeightFields(Container container, String kind) {
		JTextField[] fields = new JTextField[WEIGHT_NAMES.length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = addTextField(container, DEFAULT_WEIGHTS[i],
					kind + " weight (" + WEIGHT_NAMES[i] + ")");
		}
		return fields;
	}

	/**
	 * Any text Double.parseDouble rejects, an empty field included, throws NumberFormatException,
	 * which actionPerformed catches.
	 */
	private double[] parseWeights(JTextField[] fields) {
		double[] weights = new double[fields.length];
		for (int i = 0; i < fields.length; i++) {
			weights[i] = Double.parseDouble(fields[i].getText());
		}
		return weights;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog is hidden only after every field parses; otherwise it stays open, so the user
		// can correct the fields.
		if (e.getSource().equals(confirm)) {
			try {
				// Every field is parsed before the assignment, so a failing field leaves any
				// earlier parameter unchanged; Integer.parseInt also rejects decimals such as
				// "20.0" in the size and process fields.
				parameter = new SegmentParameter(forceMinimumSizeBox.isSelected(),
						constantThresholdBox.isSelected(),
						histogramThresholdBox.isSelected(),
						enhanceInputImageBox.isSelected(),
						Integer.parseInt(minimumSizeText.getText()),
						Integer.parseInt(maximumSizeText.getText()),
						parseWeights(growingWeightTexts),
						parseWeights(mergingWeightTexts),
						parallelSegmentationBox.isSelected(),
						Integer.parseInt(parallelProcessesText.getText()));
				setVisible(false);
			} catch (NumberFormatException NFE) {
				// The message goes to standard error only; the dialog itself shows no hint.
				System.err.println("Only numbers are allowed as input in the text fields!");
			}
		}
	}

	/**
	 * Returns the last successfully confirmed parameters, or null if none were confirmed yet.
	 */
	public SegmentParameter getParameter() {
		return parameter;
	}

}
