package edu.eltarix.gis.segmentation;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Only segment ids are stored for neighbours and members, never segment objects.
 */
public class Segment implements Serializable{
	
	private static final long serialVersionUID = -4927488514918338402L;
	
	private HashSet<IDPair> neighbors;
	private ArrayList<IDPair> members;
	private double[] spectralMean;
	private double[] spectralVariance;
	private IDPair key;
	private Area segArea;
	private int classID;
	private double seedOrder;
	
	/**
	 * Constructor initializes the members of the segment.
	 * @param key key id of the segment
	 * @param pixelSurface pixel surface of the created segment
	 * @param bandCount number of spectral bands
	 */
	public Segment(IDPair key, Rectangle pixelSurface, int bandCount){
		this.key = key;
		
		neighbors = new HashSet<IDPair>();
		members = new ArrayList<IDPair>(2);
		// The key is always its own first member, so getSize is at least 1 until dropMembers is
		// called.
		addMember(key);	
		
		segArea = new Area(pixelSurface);
		
		spectralMean = new double[bandCount];
		spectralVariance = new double[bandCount];

		classID = -1;
		seedOrder = -1d;
	}
	
	/**
	 * Leaves segArea null until setSegArea is called.
	 */
	public Segment(IDPair key, int bandCount){
		this.key = key;
		
		neighbors = new HashSet<IDPair>();
		members = new ArrayList<IDPair>(2);
		addMember(key);
		
		spectralMean = new double[bandCount];
		spectralVariance = new double[bandCount];

		classID = -1;
		seedOrder = -1d;
	}
	
	public Segment(IDPair key, int bandCount, Area area){
		this.key = key;
		this.segArea = area;
		
		neighbors = new HashSet<IDPair>();
		members = new ArrayList<IDPair>(2);
		addMember(key);
		
		spectralMean = new double[bandCount];
		spectralVariance = new double[bandCount];

		classID = -1;
		seedOrder = -1d;
	}
	
	/**
	 * add an id of the neighboring segment. Only the ids are saved.
	 * @param neighborID id of the neighboring segment
	 */
	public void addNeighbor( IDPair neighborID ){
		neighbors.add( neighborID );
	}
	
	/**
	 * Adds a member id to the segment.
	 * @param member id that is going to add
	 */
	public void addMember ( IDPair member ){
		members.add( member );
	}
	
	/**
	 * Trim the member list to its size.
	 */
	public void trimMembers(){
		members.trimToSize();
	}
	
	/**
	 * Returns the live set, so callers' changes alter this segment.
	 */
	public HashSet<IDPair> getNeighbors() {
		return neighbors;
	}

	public ArrayList<IDPair> getMembers() {
		return members;
	}

	public double[] getSpectralVariance() {
		return spectralVariance;
	}

	public double[] getSpectralMean() {
		return spectralMean;
	}

	public void setSpectralMean(double[] spectralMean) {
		this.spectralMean = spectralMean;
	}

	public void setSpectralVariance(double[] spectralVariance) {
		this.spectralVariance = spectralVariance;
	}
	
	public IDPair getKey() {
		return key;
	}
	
	public Area getArea() {
		return segArea;
	}
	
	/**
	 * getSize and createCopy read members, so neither may be called after dropMembers.
	 */
	public int getSize(){
		return members.size();
	}
	
	/*
	 * The class ID is initialized with -1.
	 */
	public void setClassID(int classID) {
		this.classID = classID;
	}
	
	public int getClassID(){
		return classID;
	}

	public double getSeedOrder() {
		return seedOrder;
	}

	public void setSeedOrder(double seedOrder) {
		this.seedOrder = seedOrder;
	}
	
	public Area getSegArea() {
		return segArea;
	}

	public void setSegArea(Area segArea) {
		this.segArea = segArea;
	}
	
	/**
	 * Drops the member list to reduce memory usage.
	 */
	public void dropMembers() {
		this.members = null;
	}
	
	public Segment createCopy(){
	
		// The copy shares the mean and variance arrays and the Area with this segment, so changes
		// made through one show in the other. The member and neighbour collections are new but
		// hold the same IDPair objects.
		Segment newSegment = new Segment(key, spectralMean.length);
		
		newSegment.setSpectralMean(spectralMean);
		newSegment.setSpectralVariance(spectralVariance);
		newSegment.setSeedOrder(seedOrder);
		newSegment.setSegArea(segArea);
		newSegment.classID = classID;

		// The constructor has already added the key, and the loop copies every member, the key
		// among them, so the copy's list starts empty.
		newSegment.members.clear();
		for(IDPair member : members){
			newSegment.addMember(member);
		}
		for(IDPair neighbor : neighbors){
			newSegment.addNeighbor(neighbor);
		}
		
		return newSegment;
	}
	
}
