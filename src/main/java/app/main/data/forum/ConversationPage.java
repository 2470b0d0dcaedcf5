/*
 * One page of conversations, in the order the server listed them.
 */
package app.main.data.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
	public List<Conversation> conversations = new ArrayList<Conversation>();
}
