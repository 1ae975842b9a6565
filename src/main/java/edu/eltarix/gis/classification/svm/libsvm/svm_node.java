/*
 * One sparse feature entry: an index paired with its value.
 */
package edu.eltarix.gis.classification.svm.libsvm;

import java.io.Serializable;

//
// svm_node
//
public class svm_node implements Serializable{
	private static final long serialVersionUID = 8890721678190025348L;
	public int index;
	public double value;
}
