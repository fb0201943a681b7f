/*
 * Holds one area row: its id, its parent's id, its name, its number of child areas and a combined
 * name. It is Serializable so that AreaChoiceActivity can return it in an Intent extra.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

/**
 * 地区: a row of dztyz_category_area, with its number of children and its "parent-child" name.
 */
public class Area implements Serializable {

	private static final long serialVersionUID = 4021338772946019921L;

	private int id;
	private int topid;
	private int parentid;
	private String name;
	/**
	 * AreaChoiceActivity drills into an area only when this is above zero.
	 */
	private int childCount;
	private String absName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTopid(int topid) {
		this.topid = topid;
	}

	public int getParentid() {
		return parentid;
	}

	public void setParentid(int parentid) {
		this.parentid = parentid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public String getAbsName() {
		return absName;
	}

	public void setAbsName(String absName) {
		this.absName = absName;
	}
}
