package edu.eltarix.gis.classification.svm;

import java.util.Iterator;

import libsvm.svm;
import libsvm.svm_model;
import edu.eltarix.gis.segmentation.Segment;

/**
 * Gives every segment the class the model predicts for it.
 */
public class SVMPredict {

	private svm_model model;
	private Iterator<Segment> segments;

	public SVMPredict(svm_model model, Iterator<Segment> segments) {
		this.model = model;
		this.segments = segments;
	}

	/**
	 * @param scaling the same min/max rows the model was trained with
	 */
	public void predict(double[][] scaling) {
		while (segments.hasNext()) {
			Segment current = segments.next();
			double label = svm.svm_predict(model, SVMTrain.scaleFeatures(current, scaling));
			current.setClassID((int) label);
		}
	}
}
