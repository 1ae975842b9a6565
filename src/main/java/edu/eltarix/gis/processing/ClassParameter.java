/*
 * Keeps two float arrays exactly as passed in, without copying, so later changes to the caller's
 * arrays or to those returned by the getters show up here and in serialized output.
 */
package edu.eltarix.gis.processing;

import java.io.Serializable;

public class ClassParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private float[] c;
	private float[] g;
	
	public ClassParameter(float[] c, float[] g) {
		this.c = c;
		this.g = g;
	}
	
	/**
	 * @return the c
	 */
	public float[] getC() {
		return c;
	}
	/**
	 * @return the g
	 */
	public float[] getG() {
		return g;
	}
	
	/**
	 * Each value is followed by a colon, with no separator before g; for example c={1,2} and g={3}
	 * give "c=1.0:2.0:g=3.0:".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("c=");
		for (int i = 0; i < c.length; i++) {
			sb.append(c[i]+":");
		}
		sb.append("g=");
		for (int i = 0; i < g.length; i++) {
			sb.append(g[i]+":");
		}
		return sb.toString();
	}
	
}
