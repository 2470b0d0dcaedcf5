/*
 * Turns the forum's XML-RPC methods into account state, model lists and TaskResult values. Most
 * calls send the session token as their first parameter, as an empty string when signed out.
 * Failures are handled in three ways: checked throws XmlRpcException, topicResult and boolResult
 * fold the failure into a TaskResult, and loadAccount and the subscribed-forum fetch cast the
 * answer without reading "result". getAccountData records the module last asked for, which login
 * then sends to; the token is set only by a successful login and cleared only by clearSession.
 */
package app.forum.service;

import com.appyet.manager.ModuleManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.forum.data.model.ForumAccountData;
import app.forum.data.model.ForumInfo;
import app.forum.data.model.ForumTopicData;
import app.forum.data.model.ForumUser;
import app.main.data.forum.Conversation;
import app.main.data.forum.ConversationPage;
import app.main.service.forum.TaskResult;
import app.main.util.ErrorLogger;

/**
 * The app's forum client. Each call is one XML-RPC call to the module's forum address; every
 * struct the server answers carries "result" and, on failure, "result_text". One account is kept
 * per module, and one session token for the module last asked for.
 */
public class ForumService {
	/**
	 * Supplies each module's forumUrl, looked up afresh on every call.
	 */
	private final ModuleManager moduleManager;
	/**
	 * Filled lazily by getAccountData and never emptied here, so a module keeps the same account
	 * object for the service's life.
	 */
	private final Map<Long, ForumAccountData> accounts = new HashMap<Long, ForumAccountData>();
	/**
	 * A missing key means not yet fetched; markSubscribedLoaded fills an entry and
	 * resetSubscriptions drops it.
	 */
	private final Map<Long, List<ForumInfo>> subscribedForums = new HashMap<Long, List<ForumInfo>>();
	/**
	 * Set by every getAccountData call, including those made inside getForumInfo, loadAccount and
	 * refreshAccount; 0 until the first one.
	 */
	private long currentModuleId;
	/**
	 * One token for all modules; null means signed out.
	 */
	private String token;

	public ForumService(ModuleManager moduleManager) {
		this.moduleManager = moduleManager;
	}

	/**
	 * The first request creates an empty account with no config, no user and an empty forum list.
	 */
	public synchronized ForumAccountData getAccountData(long moduleId) {
		currentModuleId = moduleId;
		ForumAccountData account = accounts.get(moduleId);
		if (account == null) {
			account = new ForumAccountData(moduleId);
			accounts.put(moduleId, account);
		}
		return account;
	}

	/**
	 * A linear search of the loaded forums; null when none matches, including when loadAccount has
	 * not filled the list yet.
	 */
	public ForumInfo getForumInfo(long moduleId, String forumId) {
		for (ForumInfo forum : getAccountData(moduleId).forums) {
			if (forum.forumId.equals(forumId)) {
				return forum;
			}
		}
		return null;
	}

	/**
	 * Loads the forum's config and its forums.
	 */
	public void loadAccount(long moduleId) throws XmlRpcException {
		// The config is stored before the forum list is fetched, so if get_forum throws the
		// account keeps the new config with its old forums.
		ForumAccountData account = getAccountData(moduleId);
		account.config = (Map<String, Object>) call(moduleId, "get_config");
		// toForums expects the answer to be an array of forum structs.
		account.forums = toForums(call(moduleId, "get_forum"));
	}

	public boolean isAuthenticated() {
		// True after any successful login, whichever module it was for.
		return token != null;
	}

	/**
	 * Opens a session on the module last asked for. Without a user name or password nothing is
	 * sent and the result fails with no message.
	 */
	public TaskResult<Boolean> login(String userName, String password) throws XmlRpcException {
		if (userName == null || password == null) {
			return new TaskResult<Boolean>(false, false, null);
		}
		// The request goes to currentModuleId, so getAccountData for the intended module has to
		// run first.
		Map<String, Object> response = (Map<String, Object>) call(currentModuleId, "login", userName, password);
		if (isOk(response)) {
			// Only a successful login replaces the token; a failed one leaves any earlier token in
			// place.
			token = (String) response.get("token");
		}
		// The result flag serves as both success and value; the message is result_text as sent,
		// which may be null.
		return new TaskResult<Boolean>(isOk(response), isOk(response), (String) response.get("result_text"));
	}

	/**
	 * Reads the signed-in user; without a session the account's user is null (a guest).
	 */
	public void refreshAccount(long moduleId) throws XmlRpcException {
		ForumAccountData account = getAccountData(moduleId);
		if (token == null) {
			account.user = null;
			return;
		}
		// checked throws on a failed result before account.user is touched, so the previous user
		// stays.
		Map<String, Object> response = checked(call(moduleId, "get_user_info", token));
		// A new user object replaces the old one rather than updating it.
		ForumUser user = new ForumUser();
		user.userId = (String) response.get("user_id");
		user.userName = (String) response.get("username");
		user.avatarUrl = (String) response.get("icon_url");
		account.user = user;
	}

	public List<ForumTopicData> getTopics(long moduleId, String forumId, int page, int size, String mode)
			throws XmlRpcException {
		// page, size and mode go to the server as given; checked throws when the server reports
		// failure.
		return toTopics(checked(call(moduleId, "get_topic", session(), forumId, page, size, mode)));
	}

	public List<ForumTopicData> getSubscribedTopics(long moduleId, int page, int size) throws XmlRpcException {
		return toTopics(checked(call(moduleId, "get_subscribed_topic", session(), page, size)));
	}

	/**
	 * Fetches the subscribed forums once; getForumList returns them until resetSubscriptions.
	 */
	public void markSubscribedLoaded(long moduleId) throws XmlRpcException {
		// A fetch that throws stores nothing, so the next call tries again; a returned list, even
		// an empty one, is kept.
		if (!subscribedForums.containsKey(moduleId)) {
			subscribedForums.put(moduleId, toForums(call(moduleId, "get_subscribed_forum", session())));
		}
	}

	public List<ForumInfo> getForumList(long moduleId) {
		// Null until markSubscribedLoaded has run for the module, or again after
		// resetSubscriptions.
		return subscribedForums.get(moduleId);
	}

	public void resetSubscriptions(long moduleId) {
		// The next markSubscribedLoaded then fetches the list again.
		subscribedForums.remove(moduleId);
	}

	public List<ForumTopicData> getParticipatedTopics(long moduleId, int page, int size, String userName,
			String userId) throws XmlRpcException {
		// A null user name or id is sent as an empty string.
		return toTopics(checked(call(moduleId, "get_participated_topic", session(), page, size, orEmpty(userName),
				orEmpty(userId))));
	}

	public List<ForumTopicData> getUnreadTopics(long moduleId, int page, int size) throws XmlRpcException {
		return toTopics(checked(call(moduleId, "get_unread_topic", session(), page, size)));
	}

	public List<ForumTopicData> getTimelineTopics(long moduleId, int page, int size) throws XmlRpcException {
		return toTopics(checked(call(moduleId, "get_latest_topic", session(), page, size)));
	}

	public TaskResult<List<ForumTopicData>> getStartedByTopics(long moduleId, String userName, String userId)
			throws XmlRpcException {
		// A failure comes back as an unsuccessful TaskResult with the server's message instead of
		// an exception.
		return topicResult(call(moduleId, "get_user_topic", session(), orEmpty(userName), orEmpty(userId)));
	}

	public TaskResult<List<ForumTopicData>> getRepliedByTopics(long moduleId, String userName, String userId)
			throws XmlRpcException {
		return topicResult(call(moduleId, "get_user_reply_post", session(), orEmpty(userName), orEmpty(userId)));
	}

	public List<ForumTopicData> searchTopics(long moduleId, int page, int size, String query) throws XmlRpcException {
		// Here the query comes before page and size, unlike the order of the other list calls.
		return toTopics(checked(call(moduleId, "search_topic", session(), orEmpty(query), page, size)));
	}

	public TaskResult<Boolean> subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
		// Succeeds only when the server's result is true; the message is result_text either way.
		return boolResult(call(moduleId, "subscribe_topic", session(), topicId));
	}

	public TaskResult<Boolean> unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
		return boolResult(call(moduleId, "unsubscribe_topic", session(), topicId));
	}

	public TaskResult<String> newTopic(long moduleId, String forumId, String subject, String text)
			throws XmlRpcException {
		// The value is the new topic's topic_id, read whether or not the call succeeded.
		Map<String, Object> response = (Map<String, Object>) call(moduleId, "new_topic", session(), forumId, subject,
				text);
		return new TaskResult<String>(isOk(response), (String) response.get("topic_id"),
				(String) response.get("result_text"));
	}

	public TaskResult<String> newConversation(long moduleId, String recipient, String subject, String text)
			throws XmlRpcException {
		// The recipient goes as one value; the value returned is the server's conv_id.
		Map<String, Object> response = (Map<String, Object>) call(moduleId, "new_conversation", session(), recipient,
				subject, text);
		return new TaskResult<String>(isOk(response), (String) response.get("conv_id"),
				(String) response.get("result_text"));
	}

	/**
	 * A page of conversations; each one's extras map its participants' user ids to their
	 * "username" (bytes) and "icon_url".
	 */
	public TaskResult<ConversationPage> getConversations(long moduleId, int page, int size) throws XmlRpcException {
		Map<String, Object> response = (Map<String, Object>) call(moduleId, "get_conversations", session(), page, size);
		if (!isOk(response)) {
			return new TaskResult<ConversationPage>(false, null, (String) response.get("result_text"));
		}
		ConversationPage conversationPage = new ConversationPage();
		// The "list" entry must be an array of conversation structs.
		for (Object item : (Object[]) response.get("list")) {
			Map<String, Object> map = (Map<String, Object>) item;
			Conversation conversation = new Conversation();
			conversation.id = (String) map.get("conv_id");
			conversation.title = (String) map.get("conv_title");
			conversation.userKey = (String) map.get("last_user_id");
			// XML-RPC dateTime values arrive as java.util.Date, so the cast holds for a dateTime
			// field.
			conversation.date = (Date) map.get("last_conv_time");
			// Copied into a new HashMap because Conversation.extras is declared as a HashMap; the
			// struct must carry "participants".
			conversation.extras = new HashMap<String, Object>((Map<String, Object>) map.get("participants"));
			conversationPage.conversations.add(conversation);
		}
		// On success the message is null.
		return new TaskResult<ConversationPage>(true, conversationPage, null);
	}

	/**
	 * True when the server ended the session; an unreachable server is a false.
	 */
	public boolean signOut(long moduleId) {
		try {
			// Without a token nothing is sent; the answer must itself be Boolean true, not a
			// struct with "result". The token stays set either way until clearSession.
			return token != null && Boolean.TRUE.equals(call(moduleId, "logout_user", token));
		} catch (XmlRpcException ex) {
			ErrorLogger.logException(ex);
			return false;
		}
	}

	public void clearSession() {
		// Only forgets the token locally; no request is sent.
		token = null;
	}

	/**
	 * The topic's web link on the board.
	 */
	public static String buildShareText(ForumAccountData account, String topicId, String title, String forumId,
			boolean isAnnouncement) {
		// For site url S, forum 12 and topic 34 this gives S/forum/12/topic/34, or
		// S/forum/12/announcement/34 for an announcement; before the config loads S is empty and
		// the link starts with /forum/.
		return account.getSiteUrl() + "/forum/" + forumId + (isAnnouncement ? "/announcement/" : "/topic/") + topicId;
	}

	private String session() {
		// Signed out, the token parameter is an empty string.
		return orEmpty(token);
	}

	private Object call(long moduleId, String method, Object... params) throws XmlRpcException {
		// A new config and client per call, pointed at the module's current forumUrl.
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(moduleManager.getModule(moduleId).forumUrl));
		} catch (MalformedURLException ex) {
			// Wrapped so callers deal with XmlRpcException only.
			throw new XmlRpcException("Bad forum address", ex);
		}
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// The varargs array becomes the method's parameter list in order.
		return client.execute(method, params);
	}

	private static boolean isOk(Map<String, Object> response) {
		// Only Boolean true counts; a missing or non-boolean result is a failure.
		return Boolean.TRUE.equals(response.get("result"));
	}

	private static Map<String, Object> checked(Object response) throws XmlRpcException {
		Map<String, Object> map = (Map<String, Object>) response;
		if (!isOk(map)) {
			// String.valueOf turns a missing result_text into the message "null".
			throw new XmlRpcException(String.valueOf(map.get("result_text")));
		}
		return map;
	}

	private static TaskResult<Boolean> boolResult(Object response) {
		Map<String, Object> map = (Map<String, Object>) response;
		// The result flag is both success and value, as in login.
		return new TaskResult<Boolean>(isOk(map), isOk(map), (String) map.get("result_text"));
	}

	private static TaskResult<List<ForumTopicData>> topicResult(Object response) {
		Map<String, Object> map = (Map<String, Object>) response;
		// On failure the value is null and the message is result_text.
		if (!isOk(map)) {
			return new TaskResult<List<ForumTopicData>>(false, null, (String) map.get("result_text"));
		}
		// On success the message is null and the topics come from the "topics" array.
		return new TaskResult<List<ForumTopicData>>(true, toTopics(map), null);
	}

	private static String orEmpty(String value) {
		// Used for every optional string parameter, including the token.
		return value == null ? "" : value;
	}

	private static List<ForumInfo> toForums(Object response) {
		List<ForumInfo> forums = new ArrayList<ForumInfo>();
		// The answer must be an array of forum structs; an empty array gives an empty list.
		for (Object item : (Object[]) response) {
			Map<String, Object> map = (Map<String, Object>) item;
			ForumInfo forum = new ForumInfo();
			forum.forumId = (String) map.get("forum_id");
			forum.name = (String) map.get("forum_name");
			forum.description = (String) map.get("description");
			forum.hasChildren = Boolean.TRUE.equals(map.get("has_children"));
			// A forum without a true new_post flag counts as read.
			forum.isRead = !Boolean.TRUE.equals(map.get("new_post"));
			forum.isUnread = !forum.isRead;
			forums.add(forum);
		}
		return forums;
	}

	private static List<ForumTopicData> toTopics(Map<String, Object> response) {
		List<ForumTopicData> topics = new ArrayList<ForumTopicData>();
		// The struct must carry a "topics" array.
		for (Object item : (Object[]) response.get("topics")) {
			Map<String, Object> map = (Map<String, Object>) item;
			ForumTopicData topic = new ForumTopicData();
			topic.forumId = (String) map.get("forum_id");
			topic.forumTitle = (String) map.get("forum_name");
			topic.topicId = (String) map.get("topic_id");
			topic.title = (String) map.get("topic_title");
			topic.authorId = (String) map.get("topic_author_id");
			topic.authorName = (String) map.get("topic_author_name");
			topic.avatarUrl = (String) map.get("icon_url");
			topic.shortContent = (String) map.get("short_content");
			topic.createdDate = (Date) map.get("post_time");
			topic.lastPostDate = (Date) map.get("last_reply_time");
			// Unboxing throws NullPointerException when a count is missing from a topic struct.
			topic.replyCount = (Integer) map.get("reply_number");
			topic.viewCount = (Integer) map.get("view_number");
			topic.likeCount = (Integer) map.get("like_number");
			topic.isSubscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
			topic.isClosed = Boolean.TRUE.equals(map.get("is_closed"));
			topic.isStrikeThrough = Boolean.TRUE.equals(map.get("is_deleted"));
			// As for forums, only a true new_post marks a topic unread.
			topic.isRead = !Boolean.TRUE.equals(map.get("new_post"));
			topics.add(topic);
		}
		return topics;
	}
}
