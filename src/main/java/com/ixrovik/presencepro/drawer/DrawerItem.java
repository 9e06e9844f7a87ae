package com.ixrovik.presencepro.drawer;

import com.ixrovik.presencepro.adapter.NavDrawerItem;

/**
 * A navigation drawer row under the name the main screen uses.
 */
public class DrawerItem extends NavDrawerItem {

	public DrawerItem(String title, String icon) {
		super(title, icon);
	}
}
