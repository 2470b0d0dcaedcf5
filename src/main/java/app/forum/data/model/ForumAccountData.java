package app.forum.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One forum module's account: the forum's config, the signed-in user (null for a guest) and the
 * forums of the board.
 */
public class ForumAccountData {
	public long moduleId;
	public Map<String, Object> config;
	public ForumUser user;
	public List<ForumInfo> forums = new ArrayList<ForumInfo>();

	public ForumAccountData(long moduleId) {
		this.moduleId = moduleId;
	}

	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchEnabled() {
		return isEnabled("guest_search");
	}

	public boolean isReadTrackingEnabled() {
		return isEnabled("read_tracking");
	}

	public boolean isSignUpEnabled() {
		return isEnabled("sign_up");
	}

	public boolean isMessageEnabled() {
		return isEnabled("messages");
	}

	public boolean isConversationEnabled() {
		return isEnabled("conversations");
	}

	public boolean isPeopleEnabled() {
		return isEnabled("people");
	}

	public boolean isStatisticsEnabled() {
		return isEnabled("statistics");
	}

	/**
	 * The board's web address, from its config; empty until the config is loaded.
	 */
	public String getSiteUrl() {
		return config != null && config.get("site_url") != null ? (String) config.get("site_url") : "";
	}

	private boolean isEnabled(String key) {
		return config != null && Boolean.TRUE.equals(config.get(key));
	}
}
