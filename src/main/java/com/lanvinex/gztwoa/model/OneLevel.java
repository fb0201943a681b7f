/*
 * Holds one row of a single-level lookup table; it is Serializable so that OneLevelChoiceActivity
 * can return it in an Intent extra.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

/**
 * 一级数据: a row of a one-level table such as dztyz_category_national or dztyz_category_degree.
 */
public class OneLevel implements Serializable {

	private static final long serialVersionUID = -2310942174521893317L;

	private int id;
	private String name;
	private int order;
	/**
	 * OneLevelChoiceActivity lists only rows where this is 0.
	 */
	private int isDeleted;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
	}
}
