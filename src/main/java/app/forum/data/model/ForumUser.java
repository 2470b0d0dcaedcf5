/*
 * The signed-in user, as refreshAccount reads it from get_user_info.
 */
package app.forum.data.model;

public class ForumUser {
	public String userId;
	public String userName;
	public String avatarUrl;
}
