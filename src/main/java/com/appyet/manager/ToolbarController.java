package com.appyet.manager;

import android.view.View;

/**
 * Hides and shows the tab bar that MainActivity registers.
 */
public class ToolbarController {
	private View tabBar;

	public void register(View tabBar) {
		this.tabBar = tabBar;
	}

	public void hide() {
		if (tabBar != null) {
			tabBar.setVisibility(View.GONE);
		}
	}

	public void show() {
		if (tabBar != null) {
			tabBar.setVisibility(View.VISIBLE);
		}
	}
}
