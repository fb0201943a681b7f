/*
 * Serializable bean holding an album's name, item count and first image path, each exposed through
 * a getter and setter pair.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape, and adding or
 * removing a field changes it.
 */
public class Album implements Serializable {

	private String strName;

	private int nCount;

	private String strFirstImagePath;

	public String getStrName() {
		return strName;
	}

	public void setStrName(String strName) {
		this.strName = strName;
	}

	public int getnCount() {
		return nCount;
	}

	public void setnCount(int nCount) {
		this.nCount = nCount;
	}

	public String getStrFirstImagePath() {
		return strFirstImagePath;
	}

	public void setStrFirstImagePath(String strFirstImagePath) {
		this.strFirstImagePath = strFirstImagePath;
	}
	
	

}
