/*
 * Shows three BandSelector rows, tinted red, green and blue, for picking which band feeds each
 * display channel, plus a confirm button. On confirm the chosen zero-based indices are written
 * into selectedBands. If all three rows have a choice, the dialog hides, prints the combination
 * and passes the array to each registered BandSelectionListener in registration order. Otherwise
 * it stays open and reports on standard error.
 */
package edu.eltarix.gis.gui;

import edu.eltarix.gis.gui.image.event.BandSelectionEvent;
import edu.eltarix.gis.gui.image.event.BandSelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class BandSelectionDialog extends JDialog {

	private static final long serialVersionUID = 3622209632435650335L;
	
	private String[] bandIDs;
	private int[] selectedBands;
	private Vector<BandSelectionListener> bandSelectionListenerList;
	
	public BandSelectionDialog(Frame owner, boolean isModal, String[] bandIDs) {
		super(owner, isModal);
		// One slot per channel in red, green, blue order. The same array is filled on each
		// confirm, handed to listeners and returned by getSelectedBands.
		this.selectedBands = new int[3];
		this.bandSelectionListenerList = new Vector<BandSelectionListener>();
		this.bandIDs = bandIDs;
		init();
	}
	
	public void init() {
		// Width grows with the band count: 6 bands give a 300 by 150 dialog.
		setSize(bandIDs.length*50, 150);
		getContentPane().setLayout(new BorderLayout());
	
		final BandSelector channel1, channel2, channel3;
		channel1 = new BandSelector(bandIDs);
		channel2 = new BandSelector(bandIDs);
		channel3 = new BandSelector(bandIDs);
		channel1.setBackground(Color.red);
		channel2.setBackground(Color.green);
		channel3.setBackground(Color.blue);
		
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(channel1, BorderLayout.NORTH);
		northPanel.add(channel2, BorderLayout.CENTER);
		northPanel.add(channel3, BorderLayout.SOUTH);
		getContentPane().add(northPanel, BorderLayout.NORTH);
		JButton confirm = new JButton("confirm");
		confirm.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each row yields -1 when nothing is picked there. The slots are written before
				// the check, so a failed confirm still leaves partial values in the array.
				selectedBands[0] = channel1.getSelectedButton();
				selectedBands[1] = channel2.getSelectedButton();
				selectedBands[2] = channel3.getSelectedButton();
				if(selectedBands[0] > -1 && selectedBands[1] > -1 && selectedBands[2] > -1) {
					setVisible(false);
					System.out.println("Band combo: " + selectedBands[0] + " - " + selectedBands[1] + " - " + selectedBands[2]);
					fireBandSelectedEvent(selectedBands);
				} else {
					System.err.println("Not all channels selected!");
				}
				
			}
		});
		
		getContentPane().add(confirm, BorderLayout.SOUTH);
		
	}
	
	public int[] getSelectedBands() {
		return selectedBands;
	}
	
	public void addBandSelectionListener(BandSelectionListener listener) {
		bandSelectionListenerList.add(listener);
	}
	
	public void removeBandSelectioListener (BandSelectionListener listener) {
		if(!bandSelectionListenerList.isEmpty()) {
			bandSelectionListenerList.remove(listener);
		}
	}
	
	protected void fireBandSelectedEvent(int[] selectedBands) {
		Enumeration<BandSelectionListener> e = bandSelectionListenerList.elements();
		while(e.hasMoreElements()) {
			// A fresh event is built for each listener, but all of them share the one
			// selectedBands array.
			BandSelectionEvent be = new BandSelectionEvent(this, selectedBands);
			BandSelectionListener bl = e.nextElement();
			bl.BandsSelected(be);
		}
	}

}
