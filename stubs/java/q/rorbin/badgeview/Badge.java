/*
 * Stand-in for the badge library's Badge interface, which no registry serves: the members the
 * home lists call.
 */
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
	Badge setBadgePadding(float padding, boolean isDpValue);

	Badge setBadgeTextSize(float size, boolean isSpValue);

	Badge setBadgeTextColor(int color);

	Badge setBadgeBackgroundColor(int color);

	Badge setShowShadow(boolean showShadow);

	Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

	Badge bindTarget(View targetView);

	Badge setBadgeText(String text);

	void hide(boolean animate);
}
