/*
 * Opens a frame that shows one BufferedImage in a label inside a scroll pane whose bars are always
 * shown. The frame takes half the screen width and the screen height minus 100 pixels, and closing
 * it ends the application.
 */
package edu.eltarix.gis.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class DisplayFrame extends JFrame {

	private static final long serialVersionUID = -924699517006012122L;


	
	public DisplayFrame(String caption, BufferedImage image) {

		super(caption);
		Container container = getContentPane();

		JLabel label = new JLabel();
		label.setIcon(new ImageIcon(image));
		label.setVisible(true);

		Dimension myScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(myScreenSize.width / 2, myScreenSize.height - 100);
		setVisible(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		
		
		
		JScrollPane scrollPane = new JScrollPane(label);
		scrollPane.setAutoscrolls(true);
		scrollPane.setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBar(new JScrollBar(JScrollBar.VERTICAL));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setEnabled(false);
		container.add(scrollPane);
		scrollPane.setEnabled(true);
		// The frame is made visible before the scroll pane is added, so the layout is redone here
		// to show the pane.
		validate();
		
	}

}
