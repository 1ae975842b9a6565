/*
 * Tests SVMTrain and SVMPredict together on segments with two bands. One test trains on well
 * separated labelled clusters and expects every segment, labelled or not, to be predicted back.
 * The other checks that segments with class id -1 add no class to the model.
 */
package edu.eltarix.gis.classification.svm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import libsvm.svm;
import libsvm.svm_model;

import org.junit.Test;

import edu.eltarix.gis.segmentation.IDPair;
import edu.eltarix.gis.segmentation.Segment;

public class SVMTrainPredictTest {

	private static Segment segment(int id, int classID, double mean0, double mean1, double var) {
		Segment s = new Segment(new IDPair(id, id), 2);
		s.setSpectralMean(new double[] { mean0, mean1 });
		s.setSpectralVariance(new double[] { var, var });
		s.setClassID(classID);
		return s;
	}

	/** Min/max per feature over all segments, as the callers' findScalingCoefficients builds it. */
	private static double[][] scaling(List<Segment> segments) {
		// Rows follow the feature order of scaleFeatures: mean and variance of band 0, then mean
		// and variance of band 1.
		double[][] minMax = new double[4][];
		for (int i = 0; i < 4; i++) {
			minMax[i] = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		}
		for (Segment s : segments) {
			for (int b = 0; b < 2; b++) {
				double[] v = { s.getSpectralMean()[b], s.getSpectralVariance()[b] };
				for (int k = 0; k < 2; k++) {
					minMax[2 * b + k][0] = Math.min(minMax[2 * b + k][0], v[k]);
					minMax[2 * b + k][1] = Math.max(minMax[2 * b + k][1], v[k]);
				}
			}
		}
		return minMax;
	}

	@Test
	public void separatedClassesArePredictedBack() {
		// means spread over hundreds, variances over a few units: unscaled, or scaled with the
		// wrong rows, the RBF kernel between neighbours vanishes and the prediction collapses
		double[][] centres = { { 10, 20, 1 }, { 200, 40, 3 }, { 90, 220, 2 } };
		List<Segment> segments = new ArrayList<Segment>();
		List<Integer> expected = new ArrayList<Integer>();
		int id = 0;
		for (int c = 0; c < 3; c++) {
			// 3, 4 and 5 labelled segments per class, two more left to the prediction
			for (int k = 0; k < 5 + c; k++) {
				// Offsets run -16, -8, 0, 8, and so on, so each cluster spreads along a line. With
				// class index c, k below 3 + c gets label c + 1, and the rest get -1 but are still
				// expected as c + 1.
				double d = (k - 2) * 8;
				segments.add(segment(id++, k < 3 + c ? c + 1 : -1, centres[c][0] + d, centres[c][1] - d, centres[c][2] + d / 80));
				expected.add(c + 1);
			}
		}
		double[][] scaling = scaling(segments);
		SVMTrain trainer = new SVMTrain(1, 1, segments.iterator(), scaling);
		// getParam returns the object the trainer itself uses, so these values replace the
		// constructor's C 1 and gamma 1 for both cross validation and training, as the C check
		// after train confirms.
		trainer.getParam().C = 8;
		trainer.getParam().gamma = 2;
		assertEquals(100.0, trainer.do_cross_validation(), 0.0);
		svm_model model = trainer.train();
		assertEquals(8.0, model.param.C, 0.0);

		// predict overwrites every class id, so the loop below also tests the labelled segments.
		new SVMPredict(model, segments.iterator()).predict(scaling);
		for (int i = 0; i < segments.size(); i++) {
			assertEquals(expected.get(i).intValue(), segments.get(i).getClassID());
		}
	}

	@Test
	public void unlabelledSegmentsStayOutOfTraining() {
		List<Segment> segments = new ArrayList<Segment>();
		for (int k = 0; k < 4; k++) {
			segments.add(segment(k, 1, 10 + k, 10, 1));
			segments.add(segment(10 + k, 2, 100 + k, 100, 5));
		}
		// The outlier still widens the scaling rows, but its -1 must not become a class label.
		Segment outlier = segment(99, -1, 5000, 5000, 900);
		segments.add(outlier);
		svm_model model = new SVMTrain(4, 1, segments.iterator(), scaling(segments)).train();

		assertEquals(2, svm.svm_get_nr_class(model));
		int[] labels = new int[2];
		svm.svm_get_labels(model, labels);
		assertEquals(1, Math.min(labels[0], labels[1]));
		assertEquals(2, Math.max(labels[0], labels[1]));
	}
}
