package com.ixrovik.presencepro.adapter;

/**
 * One row of the navigation drawer: a title and an icon glyph (text drawn in the icon font). The
 * counter beside the title stays hidden.
 */
public class NavDrawerItem {

	private String title;
	private String icon;

	public NavDrawerItem(String title, String icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isCounterVisible() {
		return false;
	}

	public String getCounter() {
		return null;
	}
}
