/*
 * One forum of the board; toForums sets isUnread as the opposite of isRead.
 */
package app.forum.data.model;

public class ForumInfo {
	public String forumId;
	public String name;
	public String description;
	public boolean hasChildren;
	public boolean isRead;
	public boolean isUnread;
}
