/*
 * Names the modes a forum topic list can show, and analytics events.
 */
package app.forum.common;

public class ForumEnums {
	public enum DisplayMode {
		Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
	}

	public enum AnalyticsEvent {
		FeedArticleView
	}
}
