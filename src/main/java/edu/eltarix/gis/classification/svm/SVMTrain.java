package edu.eltarix.gis.classification.svm;

import java.util.Iterator;
import java.util.Vector;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;
import edu.eltarix.gis.segmentation.Segment;

/**
 * Trains a C-SVC with RBF kernel on the labelled segments (class id other than -1).
 */
public class SVMTrain {

	private svm_parameter param;
	private svm_problem prob;

	public SVMTrain(double c, double g, Iterator<Segment> segments, double[][] scaling) {
		param = new svm_parameter();
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = svm_parameter.RBF;
		param.degree = 3;
		param.gamma = g;
		param.coef0 = 0;
		param.nu = 0.5;
		param.cache_size = 100;
		param.C = c;
		param.eps = 1e-3;
		param.p = 0.1;
		param.shrinking = 1;
		param.probability = 0;
		param.nr_weight = 0;
		param.weight_label = new int[0];
		param.weight = new double[0];

		Vector<svm_node[]> x = new Vector<svm_node[]>();
		Vector<Double> y = new Vector<Double>();
		while (segments.hasNext()) {
			Segment current = segments.next();
			if (current.getClassID() != -1) {
				x.add(scaleFeatures(current, scaling));
				y.add((double) current.getClassID());
			}
		}
		prob = new svm_problem();
		prob.l = x.size();
		prob.x = x.toArray(new svm_node[prob.l][]);
		prob.y = new double[prob.l];
		for (int i = 0; i < prob.l; i++) {
			prob.y[i] = y.get(i);
		}
	}

	/**
	 * The parameter object itself, so changes to C and gamma apply to the next cross validation.
	 */
	public svm_parameter getParam() {
		return param;
	}

	/**
	 * 5-fold cross validation with the current parameters.
	 * 
	 * @return accuracy in percent
	 */
	public double do_cross_validation() {
		double[] target = new double[prob.l];
		svm.svm_cross_validation(prob, param, 5, target);
		int correct = 0;
		for (int i = 0; i < prob.l; i++) {
			if (target[i] == prob.y[i]) {
				correct++;
			}
		}
		return 100.0 * correct / prob.l;
	}

	public svm_model train() {
		return svm.svm_train(prob, param);
	}

	/**
	 * Features in the order of ShapeWriter's LIBSVM file (mean, then variance of band 0, then
	 * band 1, ...; indices from 1), each mapped linearly from its [min, max] row of scaling to
	 * [0, 1].
	 */
	static svm_node[] scaleFeatures(Segment segment, double[][] scaling) {
		double[] mean = segment.getSpectralMean();
		double[] var = segment.getSpectralVariance();
		svm_node[] nodes = new svm_node[mean.length * 2];
		for (int i = 0; i < nodes.length; i++) {
			double value = (i % 2 == 0) ? mean[i / 2] : var[i / 2];
			nodes[i] = new svm_node();
			nodes[i].index = i + 1;
			nodes[i].value = (value - scaling[i][0]) / (scaling[i][1] - scaling[i][0]);
		}
		return nodes;
	}
}
