package com.ti.msp430.BaseBeans;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of a bean box: a named set of beans.
 */
public class CompositeBean {
	private final String name;
	private List<Object> beans = new ArrayList<Object>();

	public CompositeBean() {
		this("");
	}

	public CompositeBean(String name) {
		this.name = name;
	}

	/**
	 * Never null.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The image bytes of the model's own icon; a composite built here carries none, so the frame
	 * falls back to its standard icons.
	 */
	public byte[] getIconData() {
		return null;
	}

	public void setBeans(List<Object> beans) {
		this.beans = beans;
	}

	public List<Object> getBeans() {
		return beans;
	}
}
