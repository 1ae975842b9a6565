/*
 * Serializable holder for a flag and a low and high threshold, all set once in the constructor and
 * only read afterwards, since no setters exist.
 */
package edu.eltarix.gis.processing;

import java.io.Serializable;

public class EdgeParameter implements Serializable{
	/**
	 * Changing this value stops previously serialized instances from being deserialized.
	 */
	private static final long serialVersionUID = 513738335445659805L;
	
	private boolean useCanny;
	private double lowThreshold;
	private double highThreshold;
	
	public EdgeParameter(boolean useCanny, double lowThreshold, double highThreshold) {
		this.useCanny = useCanny;
		this.lowThreshold = lowThreshold;
		this.highThreshold = highThreshold;
	}
	
	public boolean isUseCanny() {
		return useCanny;
	}
	public double getLowThreshold() {
		return lowThreshold;
	}
	public double getHighThreshold() {
		return highThreshold;
	}
	
	
}
