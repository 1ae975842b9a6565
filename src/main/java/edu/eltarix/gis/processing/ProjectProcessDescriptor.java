package edu.eltarix.gis.processing;

import java.io.Serializable;

/**
 * Holds paths and parameter objects. Nothing is checked or copied, so any field may be null.
 */
public class ProjectProcessDescriptor implements Serializable {
	/**
	 * Changing this makes previously serialized descriptors fail to deserialize.
	 */
	private static final long serialVersionUID = -5587264608340736299L;
	
	private String title;
	private String description;
	private String inputImagePath;
	private String outputSegmentPath;
	private String trainingSamplePath;
	/**
	 * Field and accessor names keep this spelling. Renaming changes the bean property and the
	 * serialized field name.
	 */
	private String classDesciptionPath;
	private String inputSegmentPath;
	private ImageParameter imageParameter;
	private EdgeParameter edgeParameter;
	private SegmentParameter segmentParameter;
	private ClassParameter classParameter;

	/**
	 * Leaves imageParameter, classDesciptionPath and inputSegmentPath null. Only their setters
	 * fill them.
	 */
	public ProjectProcessDescriptor(String title, String desciption,
			String inputImagePath, String outputSegmentPath,
			String trainingSamplePath, EdgeParameter edgeParameter, SegmentParameter segmentParameter,
			ClassParameter classParameter) {
		this.title = title;
		this.description = desciption;
		this.inputImagePath = inputImagePath;
		this.outputSegmentPath = outputSegmentPath;
		this.trainingSamplePath = trainingSamplePath;
		this.edgeParameter = edgeParameter;
		this.segmentParameter = segmentParameter;
		this.classParameter = classParameter;		
	}
	
	/**
	 * Every field starts null here, so each value has to come through its setter.
	 */
	public ProjectProcessDescriptor(){}

	/**@return the title*/
	public String getTitle() {
		return title;
	}

	/**@param title the title to set */
	public void setTitle(String title) {
		this.title = title;
	}

	/**@return the description*/
	public String getDescription() {
		return description;
	}

	/**@param description the description to set */
	public void setDescription(String description) {
		this.description = description;
	}

	/**@param inputImagePath the inputImagePath to set */
	public void setInputImagePath(String inputImagePath) {
		this.inputImagePath = inputImagePath;
	}

	/**@param outputSegmentPath the outputSegmentPath to set */
	public void setOutputSegmentPath(String outputSegmentPath) {
		this.outputSegmentPath = outputSegmentPath;
	}

	/**@param trainingSamplePath the trainingSamplePath to set */
	public void setTrainingSamplePath(String trainingSamplePath) {
		this.trainingSamplePath = trainingSamplePath;
	}

	/**@param classDesciptionPath the classDesciptionPath to set */
	public void setClassDesciptionPath(String classDesciptionPath) {
		this.classDesciptionPath = classDesciptionPath;
	}

	/**@return the imageParameter*/
	public ImageParameter getImageParameter() {
		return imageParameter;
	}

	/**@param imageParameter the imageParameter to set */
	public void setImageParameter(ImageParameter imageParameter) {
		this.imageParameter = imageParameter;
	}

	/**@param edgeParameter the edgeParameter to set */
	public void setEdgeParameter(EdgeParameter edgeParameter) {
		this.edgeParameter = edgeParameter;
	}

	/**@param segmentParameter the segmentParameter to set */
	public void setSegmentParameter(SegmentParameter segmentParameter) {
		this.segmentParameter = segmentParameter;
	}

	/**@param classParameter the classParameter to set */
	public void setClassParameter(ClassParameter classParameter) {
		this.classParameter = classParameter;
	}

	/**@return the inputImagePath*/
	public String getInputImagePath() {
		return inputImagePath;
	}

	/**@return the outputSegmentPath*/
	public String getOutputSegmentPath() {
		return outputSegmentPath;
	}

	/**@return the trainingSamplePath*/
	public String getTrainingSamplePath() {
		return trainingSamplePath;
	}

	/**@return the classDesciptionPath*/
	public String getClassDesciptionPath() {
		return classDesciptionPath;
	}
	
	/**@return the edgeParameter*/
	public EdgeParameter getEdgeParameter() {
		return edgeParameter;
	}

	/**@return the segmentParameter*/
	public SegmentParameter getSegmentParameter() {
		return segmentParameter;
	}

	/**@return the inputSegmentPath*/
	public String getInputSegmentPath() {
		return inputSegmentPath;
	}

	/**@param inputSegmentPath the inputSegmentPath to set */
	public void setInputSegmentPath(String inputSegmentPath) {
		this.inputSegmentPath = inputSegmentPath;
	}

	/**@return the classParameter*/
	public ClassParameter getClassParameter() {
		// Returns the stored instance, so changes to its arrays are seen by this descriptor too.
		return classParameter;
	}
	

}
