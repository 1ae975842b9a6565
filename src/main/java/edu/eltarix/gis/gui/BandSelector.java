/*
 * Panel with one radio button per band label, all in one ButtonGroup so that at most one is
 * selected. getSelectedButton turns the chosen label into a zero-based band index.
 */
package edu.eltarix.gis.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class BandSelector extends JPanel {

	private static final long serialVersionUID = -8138189557332810972L;
	
	private JRadioButton[] availableBandsButtons;
	private ButtonGroup buttonGroup;
	
	public BandSelector(String[] availableBands) {
		int noOfBands = availableBands.length;
		this.availableBandsButtons = new JRadioButton[noOfBands];
		this.buttonGroup = new ButtonGroup();
		
		setSize(100, 300);
		setLayout(new FlowLayout(FlowLayout.CENTER));
		setBackground(Color.white);
		
		for(int i=0; i < noOfBands; i++) {
			availableBandsButtons[i] = new JRadioButton(""+availableBands[i]);
			availableBandsButtons[i].setSize(80,20);
			availableBandsButtons[i].setVisible(true);
			add(availableBandsButtons[i]);
			buttonGroup.add(availableBandsButtons[i]);
		}
	}
	
	/**
	 * Labels must be one-based integers: label "3" yields 2, and a non-numeric label throws
	 * NumberFormatException. A result of -1 means no button is selected. Every child is cast to
	 * JRadioButton.
	 */
	public int getSelectedButton() {
		Component[] buttons = this.getComponents();
		for(Component button : buttons) {
			JRadioButton jrb = (JRadioButton) button;
			if(jrb.isSelected()) {
				return Integer.parseInt(jrb.getText()) - 1;
			}
		}
		return -1;
	}

}
