/*
 * Holds one classification class: a numeric id, a description, a display color, a sample counter
 * and a set of IDPair samples. Instances are built either from explicit values or from a
 * semicolon-separated definition line. The counter and the set are kept apart: increaseSampleCount
 * does not add to the set, and addSample does not change the counter.
 */
package edu.eltarix.gis.classification;

import edu.eltarix.gis.segmentation.IDPair;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashSet;

public class ClassContainer implements Serializable{
    
    private static final long serialVersionUID = 6617643298611266036L;

    private int id;    
    
    private String description;
    
    private Color color;
    
    private int sampleCount;
    
    private HashSet<IDPair> samples;
    

	public ClassContainer (int id, String description, Color color) {
        
        this.id = id;
        this.description = description;
        this.color = color;        
        sampleCount = 0;
        this.samples = new HashSet<IDPair>(20);
    }
	
	/**
	 * Expects at least five fields. Fewer throws ArrayIndexOutOfBoundsException, and non-numeric
	 * id or color parts throw NumberFormatException. Color values outside 0 to 255 make Color
	 * throw IllegalArgumentException. Example: "3;water;0;0;255" gives id 3 and blue.
	 */
	public ClassContainer(String definitionLine) {
		// Read class information from semicolon-separated string: id;description;red;green;blue
		String[] input = definitionLine.split(";");
		
		int id = Integer.parseInt(input[0]);
		String description = input[1];
		int red = Integer.parseInt(input[2]);
		int green = Integer.parseInt(input[3]);
		int blue = Integer.parseInt(input[4]);
			
		Color color = new Color(red, green, blue);
		
		this.id = id;
        this.description = description;
        this.color = color;        
        sampleCount = 0;
        this.samples = new HashSet<IDPair>(20);
	}
	
	public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Color getColor() {
        return color;
    }
    
    public void increaseSampleCount() {
        sampleCount++;
    }
    
    public int getSampleCount() {
        return sampleCount;
    }    

	public void addSample (IDPair sampleID) {
		samples.add(sampleID);
	}

	/**
	 * Returns the set held by this container itself, so changes made by callers show up here.
	 */
	public HashSet<IDPair> getSamples() {
		return samples;
	}
    
    

}
