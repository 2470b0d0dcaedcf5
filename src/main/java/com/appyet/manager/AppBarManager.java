package com.appyet.manager;

public class AppBarManager {
	public int searchMode;

	public AppBarManager(int searchMode) {
		this.searchMode = searchMode;
	}

	/**
	 * 1: search from the menu item; 2: from the text field in the app bar.
	 */
	public int getSearchMode() {
		return searchMode;
	}
}
