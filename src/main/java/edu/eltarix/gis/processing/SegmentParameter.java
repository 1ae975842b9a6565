/*
 * Holds the settings runProcess passes to SegmentPlayground for one segmentation: size limits,
 * threshold modes, growing and merging weights, and parallel execution.
 */
package edu.eltarix.gis.processing;

import java.io.Serializable;

public class SegmentParameter implements Serializable{
	private static final long serialVersionUID = -2494543476409755912L;
	private boolean forceMinimumSize;
	private boolean constantThreshold;
	private boolean histogramThreshold;
	private boolean enhanceInputImage;
	private boolean calcGeometry;
	private boolean parallelSegmentation;
	private int noOfParallelProcesses;
	private int minimumSegmentSize;
	private int maximumSegmentSize;
	/**
	 * The weight arrays are stored and returned as the same references, so a caller changing an
	 * array changes this object's weights too.
	 */
	private double[] growingWeights;
	private double[] mergingWeights;

	
	/**
	 * Argument order differs from field order: the two parallel settings come last, after the
	 * weights.
	 */
	public SegmentParameter(boolean forceMinimumSize,
							boolean constantThreshold,
							boolean histogramThreshold,
							boolean enhanceInputImage, 
							int minimumSegmentSize,
							int maximumSegmentSize,
							double[] growingWeights,
							double[] mergingWeights,
							boolean useParallelSegmentation,
							int noOfParallelProcesses) {
		super();
		this.forceMinimumSize = forceMinimumSize;
		this.constantThreshold = constantThreshold;
		this.histogramThreshold = histogramThreshold;
		this.enhanceInputImage = enhanceInputImage;
		this.minimumSegmentSize = minimumSegmentSize;
		this.maximumSegmentSize = maximumSegmentSize;
		this.growingWeights = growingWeights;
		this.mergingWeights = mergingWeights;
		this.calcGeometry = true; //always true
		this.parallelSegmentation = useParallelSegmentation;
		this.noOfParallelProcesses = noOfParallelProcesses;
	}
	
	public boolean isForceMinimumSize() {
		return forceMinimumSize;
	}
	public boolean isConstantThreshold() {
		return constantThreshold;
	}
	public boolean isHistogramThreshold() {
		return histogramThreshold;
	}
	public boolean isEnhanceInputImage() {
		return enhanceInputImage;
	}
	public int getMinimumSegmentSize() {
		return minimumSegmentSize;
	}
	public int getMaximumSegmentSize() {
		return maximumSegmentSize;
	}

	public double[] getGrowingWeights() {
		return growingWeights;
	}

	public double[] getMergingWeights() {
		return mergingWeights;
	}

	public boolean isCalcGeometry() {
		return calcGeometry;
	}

	public boolean isParallelSegmentation() {
		return parallelSegmentation;
	}

	/**
	 * Only the parallel flag and process count have setters, so every other setting stays as the
	 * constructor set it.
	 */
	public void setParallelSegmentation(boolean parallelSegmentation) {
		this.parallelSegmentation = parallelSegmentation;
	}

	public int getNoOfParallelProcesses() {
		return noOfParallelProcesses;
	}

	public void setNoOfParallelProcesses(int noOfParallelProcesses) {
		this.noOfParallelProcesses = noOfParallelProcesses;
	}
	
	
}
