package com.appyet.data;

/**
 * One module of the app from the settings file; a forum module names its XML-RPC address and the
 * forum it opens on.
 */
public class Module {
	public long id;
	public String name;
	public String type;
	public String forumUrl;
	public String forumId;
}
