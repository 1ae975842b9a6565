package edu.eltarix.gis.classification.svm.libsvm;

//
// Q matrices for various formulations
//
abstract class QMatrix {
	/**
	 * Each formulation supplies its own matrix; solvers see only these three operations.
	 */
	abstract float[] get_Q(int column, int len);
	abstract double[] get_QD();
	abstract void swap_index(int i, int j);
}
