/*
 * Checks that SegmentationParameterDialog's confirm button rejects a non-numeric field and parses
 * valid input into a SegmentParameter. Widgets are found by position in the content pane: the
 * confirm button is the last component, and each text field sits just before its label.
 */
package edu.eltarix.gis.gui.segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.eltarix.gis.processing.SegmentParameter;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class SegmentationParameterDialogTest {

	/**
	 * A non-number keeps the dialog open without a parameter; corrected input is parsed into the
	 * parameter and hides the dialog.
	 */
	@Test
	public void confirmParsesFieldsAndRejectsNonNumbers() {
		SegmentationParameterDialog dialog = new SegmentationParameterDialog(null, false);
		try {
			Component[] cells = dialog.getContentPane().getComponents();
			JButton confirm = (JButton) cells[cells.length - 1];
			JTextField minimum = field(cells, "minimum segment size");

			// "ten" does not parse, so confirm leaves the dialog visible and no parameter is set.
			minimum.setText("ten");
			confirm.doClick();
			assertTrue(dialog.isVisible());
			assertNull(dialog.getParameter());

			minimum.setText("30");
			// Only the variance weight changes, so the other two merging weights keep the values 1
			// and 0.
			field(cells, "merging weight (variance)").setText("0.5");
			confirm.doClick();
			assertFalse(dialog.isVisible());
			SegmentParameter parameter = dialog.getParameter();
			assertEquals(30, parameter.getMinimumSegmentSize());
			assertArrayEquals(new double[] { 1, 0.5, 0 }, parameter.getMergingWeights(), 0);
		} finally {
			// Disposed in finally so that a failed assertion still releases the window.
			dialog.dispose();
		}
	}

	private static JTextField field(Component[] cells, String label) {
		// Starts at index 1 because the field is taken from the cell before its label; an unknown
		// label throws an AssertionError naming it.
		for (int i = 1; i < cells.length; i++) {
			if (cells[i] instanceof JLabel && ((JLabel) cells[i]).getText().equals(label)) {
				return (JTextField) cells[i - 1];
			}
		}
		throw new AssertionError(label);
	}
}
