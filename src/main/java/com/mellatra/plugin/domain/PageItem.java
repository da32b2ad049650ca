package com.mellatra.plugin.domain;

import java.io.Serializable;

/**
 * A tab: its id, title and the URI of its list (fragments keep it in their saved state).
 */
public class PageItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	private String entry;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getEntry() {
		return entry;
	}
}
