/*
 * Reads the theme settings object. The dark flag and the two bar colours are read once at
 * construction; the tag and badge colours are read on each call.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.data.ThemeConfig;

import org.json.JSONObject;

public class ThemeManager {
	public boolean dark;
	private final ThemeConfig theme = new ThemeConfig();
	private final JSONObject settings;

	public ThemeManager(JSONObject settings) {
		this.settings = settings;
		// A public field, so it can be changed after construction; isDarkTheme reports its current
		// value.
		this.dark = settings.optBoolean("dark");
		theme.ActionBarBgColor = settings.optString("actionBarBgColor");
		theme.FloatActionButtonBgColor = settings.optString("floatActionButtonBgColor");
	}

	public boolean isDarkTheme() {
		return dark;
	}

	public ThemeConfig getTheme() {
		return theme;
	}

	public int getGroupTagColor() {
		// Parsed on every call; Color.parseColor throws IllegalArgumentException on text it cannot
		// read.
		return Color.parseColor(settings.optString("groupTagColor"));
	}

	public int getBadgeBackground() {
		return Color.parseColor(settings.optString("badgeBackground"));
	}

	public int getBadgeTextColor() {
		return Color.parseColor(settings.optString("badgeTextColor"));
	}
}
