/*
 * Training set: l samples, labels in y, feature rows in x.
 */
package edu.eltarix.gis.classification.svm.libsvm;

import java.io.Serializable;

//
// svm_problem
//
public class svm_problem implements Serializable{
	private static final long serialVersionUID = -7240593459638118781L;
	public int l;
	public double[] y;
	public svm_node[][] x;
}
