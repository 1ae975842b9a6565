/*
 * Panel that lists classes as rows, each a radio button labelled with the class id and description
 * next to a swatch in the class color. The buttons share one ButtonGroup, and getSelectedButton
 * recovers the chosen class id by parsing the button label.
 */
package edu.eltarix.gis.gui;

import edu.eltarix.gis.classification.ClassContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ClassSelector extends JPanel {

    private static final long serialVersionUID = -7186357002929966040L;

	private JRadioButton[] classButtons;
    private ButtonGroup buttonGroup;
    
    public ClassSelector (Vector<ClassContainer> classes) {
        int noOfClasses = classes.size();
        this.classButtons = new JRadioButton[noOfClasses];
        this.buttonGroup = new ButtonGroup();
        
        setSize(100, 300);
        // Two columns per row, the button and then its 20 by 20 color box, so the children
        // alternate between the two kinds.
        setLayout(new GridLayout(noOfClasses, 2));
        setBackground(Color.white);
        
        for(int i=0; i < noOfClasses; i++) {
        	ClassContainer currentClass = classes.get(i);
            classButtons[i] = new JRadioButton((currentClass.getId() + ": " + currentClass.getDescription()));
            classButtons[i].setSize(80,20);
            classButtons[i].setVisible(true);
            JPanel colorBox = new JPanel();
            Dimension colorDim = new Dimension(20, 20);
            colorBox.setPreferredSize(colorDim);
            colorBox.setSize(colorDim);
            colorBox.setBackground(currentClass.getColor());
            add(classButtons[i]);
            add(colorBox);
            buttonGroup.add(classButtons[i]);
        }
    }
    
    /**
     * Returns a class id, not a position: label "4: water" yields 4, the text before the first
     * colon. Children that are not radio buttons fail the cast and are passed over. A result of -1
     * means nothing is selected.
     */
    public int getSelectedButton() {
        Component[] buttons = this.getComponents();
        for(Component button : buttons) {
            try {
            	JRadioButton jrb = (JRadioButton) button;
                if(jrb.isSelected()) {
                    String label = jrb.getText();
                    String id =  label.substring(0,label.indexOf(":"));
                    return Integer.parseInt(id);
                }
            } catch (ClassCastException cce) {
            	// color boxes are not radio buttons; skip them
            }       	
        }
        return -1;
    }
    
}
