package com.appyet.manager;

import app.forum.data.model.ForumItem;
import app.main.data.forum.Conversation;

/**
 * The topic row and the conversation last picked, for the screen that opens them.
 */
public class SelectionHolder {
	public ForumItem selectedItem;
	public Conversation conversation;
}
