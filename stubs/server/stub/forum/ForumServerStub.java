/*
 * Stand-in for the forum's XML-RPC server, which can't be had here. It keeps forums, users,
 * topics, subscriptions and conversations in memory, seeded from a JSON file, and answers the
 * calls the app's ForumService makes from that state. Run: ForumServerStub <seed.json> [port].
 */
package stub.forum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumServerStub {
	static class User {
		String id, name, password;
		Set<String> subscribedTopics = new HashSet<String>(), subscribedForums = new HashSet<String>(),
				readTopics = new HashSet<String>();
	}

	static class Topic {
		String id, forumId, title, authorId, mode, content;
		int views, likes;
		boolean closed, deleted;
		Date created, lastReply;
		List<String> replierIds = new ArrayList<String>();
	}

	static class Conversation {
		String id, title, lastUserId;
		List<String> participantIds = new ArrayList<String>();
		Date lastTime;
	}

	private final Map<String, Object> config = new HashMap<String, Object>();
	private final List<JsonObject> forums = new ArrayList<JsonObject>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<Topic> topics = new ArrayList<Topic>();
	private final List<Conversation> conversations = new ArrayList<Conversation>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private WebServer webServer;

	public ForumServerStub(Reader seed) {
		JsonObject root = JsonParser.parseReader(seed).getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("config").entrySet()) {
			JsonElement value = entry.getValue();
			config.put(entry.getKey(), value.getAsJsonPrimitive().isBoolean() ? (Object) value.getAsBoolean()
					: value.getAsString());
		}
		for (JsonElement forum : root.getAsJsonArray("forums")) {
			forums.add(forum.getAsJsonObject());
		}
		for (JsonElement element : root.getAsJsonArray("users")) {
			JsonObject json = element.getAsJsonObject();
			User user = new User();
			user.id = json.get("id").getAsString();
			user.name = json.get("name").getAsString();
			user.password = json.get("password").getAsString();
			addAll(user.subscribedTopics, json.getAsJsonArray("subscribedTopics"));
			addAll(user.subscribedForums, json.getAsJsonArray("subscribedForums"));
			addAll(user.readTopics, json.getAsJsonArray("readTopics"));
			users.put(user.id, user);
		}
		long now = System.currentTimeMillis();
		for (JsonElement element : root.getAsJsonArray("topics")) {
			JsonObject json = element.getAsJsonObject();
			Topic topic = new Topic();
			topic.id = json.get("id").getAsString();
			topic.forumId = json.get("forum").getAsString();
			topic.title = json.get("title").getAsString();
			topic.authorId = json.get("author").getAsString();
			topic.mode = json.has("mode") ? json.get("mode").getAsString() : "";
			topic.content = json.has("content") ? json.get("content").getAsString() : "";
			topic.views = json.has("views") ? json.get("views").getAsInt() : 0;
			topic.likes = json.has("likes") ? json.get("likes").getAsInt() : 0;
			topic.closed = json.has("closed") && json.get("closed").getAsBoolean();
			topic.deleted = json.has("deleted") && json.get("deleted").getAsBoolean();
			topic.created = new Date(now - json.get("hoursAgo").getAsLong() * 3600000L);
			topic.lastReply = topic.created;
			addAll(topic.replierIds, json.getAsJsonArray("repliers"));
			topics.add(topic);
		}
		for (JsonElement element : root.getAsJsonArray("conversations")) {
			JsonObject json = element.getAsJsonObject();
			Conversation conversation = new Conversation();
			conversation.id = json.get("id").getAsString();
			conversation.title = json.get("title").getAsString();
			addAll(conversation.participantIds, json.getAsJsonArray("participants"));
			conversation.lastUserId = json.get("lastUser").getAsString();
			conversation.lastTime = new Date(now - json.get("hoursAgo").getAsLong() * 3600000L);
			conversations.add(conversation);
		}
	}

	private static void addAll(java.util.Collection<String> target, JsonArray values) {
		if (values != null) {
			for (JsonElement value : values) {
				target.add(value.getAsString());
			}
		}
	}

	/**
	 * Serves on the loopback address; port 0 picks a free one, which getPort() then tells.
	 */
	public void start(int port) throws IOException {
		webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
			@Override
			public org.apache.xmlrpc.XmlRpcHandler getHandler(String name) {
				return new org.apache.xmlrpc.XmlRpcHandler() {
					@Override
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						Object[] params = new Object[request.getParameterCount()];
						for (int i = 0; i < params.length; i++) {
							params[i] = request.getParameter(i);
						}
						return handle(request.getMethodName(), params);
					}
				};
			}
		});
		webServer.start();
	}

	public int getPort() {
		return webServer.getPort();
	}

	public void stop() {
		webServer.shutdown();
	}

	synchronized Object handle(String method, Object[] p) throws XmlRpcException {
		if (method.equals("get_config")) {
			return config;
		} else if (method.equals("get_forum")) {
			return forumList(null);
		} else if (method.equals("login")) {
			for (User user : users.values()) {
				if (user.name.equals(p[0]) && user.password.equals(p[1])) {
					String token = UUID.randomUUID().toString();
					sessions.put(token, user);
					Map<String, Object> result = ok();
					result.put("token", token);
					return result;
				}
			}
			return failed("Incorrect user name or password.");
		} else if (method.equals("logout_user")) {
			return sessions.remove(p[0]) != null;
		}
		User user = sessions.get(p[0]);
		if (method.equals("get_topic")) {
			List<Topic> found = new ArrayList<Topic>();
			for (Topic topic : newestFirst()) {
				if (topic.forumId.equals(p[1]) && topic.mode.equals(p[4])) {
					found.add(topic);
				}
			}
			return topicPage(found, user, (Integer) p[2], (Integer) p[3]);
		} else if (method.equals("get_latest_topic")) {
			return topicPage(newestFirst(), user, (Integer) p[1], (Integer) p[2]);
		} else if (method.equals("get_unread_topic")) {
			List<Topic> found = new ArrayList<Topic>();
			for (Topic topic : newestFirst()) {
				if (user == null || !user.readTopics.contains(topic.id)) {
					found.add(topic);
				}
			}
			return topicPage(found, user, (Integer) p[1], (Integer) p[2]);
		} else if (method.equals("search_topic")) {
			List<Topic> found = new ArrayList<Topic>();
			for (Topic topic : newestFirst()) {
				if (topic.title.toLowerCase().contains(((String) p[1]).toLowerCase())) {
					found.add(topic);
				}
			}
			return topicPage(found, user, (Integer) p[2], (Integer) p[3]);
		} else if (method.equals("get_participated_topic")) {
			User who = findUser((String) p[3], (String) p[4]);
			if (who == null) {
				who = user;
			}
			if (who == null) {
				return failed("Please sign in.");
			}
			return topicPage(byUser(who, true, true), user, (Integer) p[1], (Integer) p[2]);
		} else if (method.equals("get_user_topic") || method.equals("get_user_reply_post")) {
			User who = findUser((String) p[1], (String) p[2]);
			if (who == null) {
				return failed("No such user.");
			}
			boolean started = method.equals("get_user_topic");
			return topicPage(byUser(who, started, !started), user, 0, Integer.MAX_VALUE);
		} else if (method.equals("get_subscribed_forum")) {
			return forumList(user);
		}
		if (user == null) {
			return failed("Please sign in.");
		}
		if (method.equals("get_subscribed_topic")) {
			List<Topic> found = new ArrayList<Topic>();
			for (Topic topic : newestFirst()) {
				if (user.subscribedTopics.contains(topic.id)) {
					found.add(topic);
				}
			}
			return topicPage(found, user, (Integer) p[1], (Integer) p[2]);
		} else if (method.equals("get_user_info")) {
			Map<String, Object> result = ok();
			result.put("user_id", user.id);
			result.put("username", user.name);
			result.put("icon_url", "");
			return result;
		} else if (method.equals("subscribe_topic") || method.equals("unsubscribe_topic")) {
			if (findTopic((String) p[1]) == null) {
				return failed("No such topic.");
			}
			if (method.equals("subscribe_topic")) {
				user.subscribedTopics.add((String) p[1]);
			} else {
				user.subscribedTopics.remove(p[1]);
			}
			return ok();
		} else if (method.equals("new_topic")) {
			if (((String) p[2]).trim().isEmpty()) {
				return failed("The subject is empty.");
			}
			Topic topic = new Topic();
			topic.id = "t" + (topics.size() + 1);
			topic.forumId = (String) p[1];
			topic.title = (String) p[2];
			topic.content = (String) p[3];
			topic.authorId = user.id;
			topic.mode = "";
			topic.created = new Date();
			topic.lastReply = topic.created;
			topics.add(topic);
			Map<String, Object> result = ok();
			result.put("topic_id", topic.id);
			return result;
		} else if (method.equals("get_conversations")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Conversation conversation : conversations) {
				if (conversation.participantIds.contains(user.id)) {
					list.add(toStruct(conversation));
				}
			}
			Map<String, Object> result = ok();
			result.put("list", page(list, (Integer) p[1], (Integer) p[2]).toArray());
			return result;
		} else if (method.equals("new_conversation")) {
			User recipient = findUser((String) p[1], "");
			if (recipient == null) {
				return failed("No such user.");
			}
			Conversation conversation = new Conversation();
			conversation.id = "c" + (conversations.size() + 1);
			conversation.title = (String) p[2];
			conversation.participantIds.add(user.id);
			conversation.participantIds.add(recipient.id);
			conversation.lastUserId = user.id;
			conversation.lastTime = new Date();
			conversations.add(0, conversation);
			Map<String, Object> result = ok();
			result.put("conv_id", conversation.id);
			return result;
		}
		throw new XmlRpcException("No such method: " + method);
	}

	private List<Topic> newestFirst() {
		List<Topic> sorted = new ArrayList<Topic>(topics);
		sorted.sort((a, b) -> b.lastReply.compareTo(a.lastReply));
		return sorted;
	}

	private List<Topic> byUser(User who, boolean started, boolean replied) {
		List<Topic> found = new ArrayList<Topic>();
		for (Topic topic : newestFirst()) {
			if ((started && topic.authorId.equals(who.id)) || (replied && topic.replierIds.contains(who.id))) {
				found.add(topic);
			}
		}
		return found;
	}

	private User findUser(String name, String id) {
		for (User user : users.values()) {
			if (user.name.equals(name) || user.id.equals(id)) {
				return user;
			}
		}
		return null;
	}

	private Topic findTopic(String id) {
		for (Topic topic : topics) {
			if (topic.id.equals(id)) {
				return topic;
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> items, int page, int size) {
		long from = Math.min((long) page * size, items.size());
		return items.subList((int) from, (int) Math.min(from + size, items.size()));
	}

	private Map<String, Object> topicPage(List<Topic> found, User user, int page, int size) {
		List<Object> list = new ArrayList<Object>();
		for (Topic topic : page(found, page, size)) {
			Map<String, Object> struct = new HashMap<String, Object>();
			struct.put("forum_id", topic.forumId);
			struct.put("forum_name", forumName(topic.forumId));
			struct.put("topic_id", topic.id);
			struct.put("topic_title", topic.title);
			struct.put("topic_author_id", topic.authorId);
			struct.put("topic_author_name", users.get(topic.authorId).name);
			struct.put("icon_url", "");
			struct.put("short_content", topic.content);
			struct.put("post_time", topic.created);
			struct.put("last_reply_time", topic.lastReply);
			struct.put("reply_number", topic.replierIds.size());
			struct.put("view_number", topic.views);
			struct.put("like_number", topic.likes);
			struct.put("is_subscribed", user != null && user.subscribedTopics.contains(topic.id));
			struct.put("is_closed", topic.closed);
			struct.put("is_deleted", topic.deleted);
			struct.put("new_post", user != null && !user.readTopics.contains(topic.id));
			list.add(struct);
		}
		Map<String, Object> result = ok();
		result.put("topics", list.toArray());
		return result;
	}

	/**
	 * Every forum, or with a user given only the user's subscribed ones (none for a guest).
	 */
	private Object[] forumList(User subscriber) {
		List<Object> list = new ArrayList<Object>();
		for (JsonObject forum : forums) {
			String id = forum.get("id").getAsString();
			if (subscriber != null && !subscriber.subscribedForums.contains(id)) {
				continue;
			}
			boolean hasChildren = false;
			for (JsonObject other : forums) {
				hasChildren |= id.equals(other.get("parent").getAsString());
			}
			Map<String, Object> struct = new HashMap<String, Object>();
			struct.put("forum_id", id);
			struct.put("forum_name", forum.get("name").getAsString());
			struct.put("description", forum.get("description").getAsString());
			struct.put("parent_id", forum.get("parent").getAsString());
			struct.put("has_children", hasChildren);
			struct.put("new_post", false);
			list.add(struct);
		}
		return list.toArray();
	}

	private String forumName(String forumId) {
		for (JsonObject forum : forums) {
			if (forum.get("id").getAsString().equals(forumId)) {
				return forum.get("name").getAsString();
			}
		}
		return "";
	}

	private Map<String, Object> toStruct(Conversation conversation) {
		Map<String, Object> participants = new HashMap<String, Object>();
		for (String id : conversation.participantIds) {
			Map<String, Object> participant = new HashMap<String, Object>();
			participant.put("username", users.get(id).name.getBytes(StandardCharsets.UTF_8));
			participant.put("icon_url", "");
			participants.put(id, participant);
		}
		Map<String, Object> struct = new HashMap<String, Object>();
		struct.put("conv_id", conversation.id);
		struct.put("conv_title", conversation.title);
		struct.put("last_user_id", conversation.lastUserId);
		struct.put("last_conv_time", conversation.lastTime);
		struct.put("participants", participants);
		return struct;
	}

	private static Map<String, Object> ok() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", true);
		return result;
	}

	private static Map<String, Object> failed(String message) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", false);
		result.put("result_text", message);
		return result;
	}

	public static void main(String[] args) throws IOException {
		ForumServerStub server;
		try (Reader seed = new FileReader(args[0], StandardCharsets.UTF_8)) {
			server = new ForumServerStub(seed);
		}
		server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		System.out.println("Forum server stand-in on http://127.0.0.1:" + server.getPort() + "/xmlrpc");
	}
}
