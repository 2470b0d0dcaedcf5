package com.appyet.data;

/**
 * The theme's colours as the settings file gives them ("#RRGGBB").
 */
public class ThemeConfig {
	public String ActionBarBgColor;
	public String FloatActionButtonBgColor;
}
