package app.forum.data.model;

/**
 * One row of a forum list: a forum or a topic, with the topic's fields copied from
 * ForumTopicData.
 */
public class ForumItem extends ForumTopicData {
	/**
	 * The list adapter uses the ordinals as view types: they must stay 0 and 1.
	 */
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumName;
	public String forumDescription;
	public boolean isUnread;
}
