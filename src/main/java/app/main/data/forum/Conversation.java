package app.main.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
	public String id;
	public String title;
	/**
	 * The user id of the conversation's last poster; its entry in extras holds "username" (bytes)
	 * and "icon_url".
	 */
	public String userKey;
	public HashMap<String, Object> extras;
	public Date date;
}
