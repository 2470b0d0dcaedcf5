/*
 * A topic row as the forum server's lists describe it. ForumService.toTopics fills it from the
 * server's keys; there isRead is true unless the topic has new posts, and isStrikeThrough follows
 * the server's deleted flag.
 */
package app.forum.data.model;

import java.util.Date;

public class ForumTopicData {
	public String forumId;
	public String topicId;
	public String title;
	public String forumTitle;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isStrikeThrough;
	public boolean isRead;
	public boolean isSubscribed;
	/**
	 * toTopics unboxes these three counts, so each topic struct must carry them.
	 */
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public String authorId;
	public String authorName;
	public String displayName;
	public String fallbackName;
	public String avatarUrl;
	public Date createdDate;
	public Date lastPostDate;
	public String shortContent;
	public String lastReplyUserId;
	public String lastPostId;
	public String lastPostUserName;
	public String forumPath;
	public String forumSlug;
	public String topicUrl;
}
