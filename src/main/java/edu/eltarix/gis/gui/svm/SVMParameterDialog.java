/*
 * Collects SVM settings in a dialog: a range text for c, one for g, and a free command line.
 * Confirm parses c and g as colon-separated floats, splits the command text on spaces, stores all
 * three and hides the dialog. The constructor shows the dialog itself, so with isModal true it
 * returns only once the dialog is hidden. The getters return null until a confirm succeeds.
 */
package edu.eltarix.gis.gui.svm;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SVMParameterDialog extends JDialog implements ActionListener {

  private static final long serialVersionUID = -2032190815908138951L;

  /**
   * Each entry is one colon-separated part of the c text, so the default -5:15:1 becomes {-5, 15,
   * 1}.
   */
  private float[] c;

  private float[] g;

  private String[] params;

  private JTextField cParameterText;

  private JTextField gParameterText;

  private JTextField cmdParameterText;

  public SVMParameterDialog(Frame owner, boolean isModal) {
    super(owner, isModal);
    setSize(300, 150);
    setPreferredSize(new Dimension(300, 150));
    init();
    setVisible(true);
  }

  private void init() {
    Dimension defDimension = new Dimension(50, 15);

    gParameterText = new JTextField("0:20:1");
    gParameterText.setPreferredSize(defDimension);
    JLabel gParameterLabel = new JLabel("value for g");

    cParameterText = new JTextField("-5:15:1");
    cParameterText.setPreferredSize(defDimension);
    JLabel cParameterLabel = new JLabel("value for c");

    cmdParameterText = new JTextField("");
    cmdParameterText.setPreferredSize(defDimension);
    JLabel cmdParameterLabel = new JLabel("cmd parameter");

    JButton confirm = new JButton("confirm");
    confirm.addActionListener(this);
    
    Container container = getContentPane();
    // Seven components fill the 4x2 grid row by row, so each field sits left of its label and
    // confirm is alone in the last row.
    container.setLayout(new GridLayout(4, 2));

    container.add(gParameterText);
    container.add(gParameterLabel);
    container.add(cParameterText);
    container.add(cParameterLabel);
    container.add(cmdParameterText);
    container.add(cmdParameterLabel);
    container.add(confirm);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      String[] cSetup = cParameterText.getText().split(":");
      float[] c = new float[cSetup.length];
      for (int i = 0; i < cSetup.length; i++) {
        c[i] = Float.parseFloat(cSetup[i]);
      }

      String[] gSetup = gParameterText.getText().split(":");
      float[] g = new float[gSetup.length];
      for (int i = 0; i < gSetup.length; i++) {
        g[i] = Float.parseFloat(gSetup[i]);
      }
      // Stored only once both parse, so the getters never mix a new value with an old one.
      this.c = c;
      this.g = g;

      // An empty field still yields one empty string, not an empty array.
      this.params = cmdParameterText.getText().split(" ");

      this.setVisible(false);
    } catch (NumberFormatException e) {
      System.err
          .println("Only numbers are allowed as input in the text fields!");
    }
  }

  public float[] getG() {
    return g;
  }

  public float[] getC() {
    return c;
  }
  
  public String[] getParams() {
    return this.params;
  }

}
