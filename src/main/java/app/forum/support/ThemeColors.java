package app.forum.support;

import android.graphics.Color;

public class ThemeColors {
	/**
	 * The colour with its alpha replaced by alpha (0 to 1).
	 */
	public static int withAlpha(int color, double alpha) {
		return Color.argb((int) Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}
}
