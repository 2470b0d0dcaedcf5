package app.forum.util;

import android.graphics.Color;

public class ColorUtils {
	/**
	 * Parses "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException otherwise.
	 */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
