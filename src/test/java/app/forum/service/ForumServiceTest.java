/*
 * Exercises the forum service through the app's shared test setup. It covers topic pages and the
 * TOP and ANN list kinds, guest and refused logins, topic subscriptions and conversation pages.
 * Two tests call signedIn, which fetches the account for module 1 and then logs in, so their later
 * calls run against an authenticated service. The guest test passes null credentials and refreshes
 * the account to confirm that nobody is signed in.
 */
package app.forum.service;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.AppTestBase;
import app.forum.data.model.ForumTopicData;
import app.main.data.forum.Conversation;
import app.main.data.forum.ConversationPage;
import app.main.service.forum.TaskResult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ForumService against the forum server stand-in.
 */
public class ForumServiceTest extends AppTestBase {
	private ForumService signedIn() throws Exception {
		ForumService service = app.forumService;
		// Fetches module 1's account before logging in, the same order the guest test keeps; the
		// returned data is not used here.
		service.getAccountData(1);
		assertTrue(service.login("amina", "secret").success);
		return service;
	}

	/**
	 * Maps topics to their ids in list order, so the assertions check the order as well as the
	 * content.
	 */
	private static List<String> ids(List<ForumTopicData> topics) {
		List<String> ids = new ArrayList<String>();
		for (ForumTopicData topic : topics) {
			ids.add(topic.topicId);
		}
		return ids;
	}

	@Test
	public void aPageOfTopicsComesWithTheStickyAndAnnouncementListsAndTheLastPageIsShort() throws Exception {
		ForumService service = app.forumService;
		// List kind TOP gives the sticky list and ANN the announcement list, and each is expected
		// in reverse id order; an empty kind gives the ordinary topics.
		assertEquals(List.of("s2", "s1"), ids(service.getTopics(1, "1", 0, 20, "TOP")));
		assertEquals(List.of("a2", "a1"), ids(service.getTopics(1, "1", 0, 20, "ANN")));
		List<ForumTopicData> first = service.getTopics(1, "1", 0, 20, "");
		assertEquals(20, first.size());
		assertEquals("Welcome to the forum", first.get(0).title);
		// Page index 1 with size 20 starts after the first twenty topics, so only t21 to t23
		// remain and the last page is short.
		assertEquals(List.of("t21", "t22", "t23"), ids(service.getTopics(1, "1", 1, 20, "")));
	}

	@Test
	public void aGuestSendsNoLoginAndAWrongPasswordFailsWithTheServersMessage() throws Exception {
		ForumService service = app.forumService;
		service.getAccountData(1);
		// Null credentials mean a guest; the refresh afterward must leave the service
		// unauthenticated and the account without a user.
		service.login(null, null);
		service.refreshAccount(1);
		assertFalse(service.isAuthenticated());
		assertNull(service.getAccountData(1).user);
		// A wrong password comes back as a failed result carrying the server's text, not as an
		// exception.
		TaskResult<Boolean> refused = service.login("amina", "dates");
		assertFalse(refused.success);
		assertEquals("Incorrect user name or password.", refused.message);
		assertFalse(service.isAuthenticated());
	}

	@Test
	public void subscribingPutsTheTopicInTheSubscribedListAndUnsubscribingTakesItOut() throws Exception {
		ForumService service = signedIn();
		// The signed-in account starts with t2 subscribed, and after subscribing t1 the list reads
		// t1, t2, so it is not kept in insertion order.
		assertEquals(List.of("t2"), ids(service.getSubscribedTopics(1, 0, 20)));
		assertTrue(service.subscribeTopic(1, "t1").success);
		assertEquals(List.of("t1", "t2"), ids(service.getSubscribedTopics(1, 0, 20)));
		assertTrue(service.unsubscribeTopic(1, "t2").success);
		assertEquals(List.of("t1"), ids(service.getSubscribedTopics(1, 0, 20)));
		// An unknown topic id fails with the server's message rather than throwing.
		assertEquals("No such topic.", service.subscribeTopic(1, "nope").message);
	}

	@Test
	public void conversationsCarryTheUserNameAsBytes() throws Exception {
		TaskResult<ConversationPage> result = signedIn().getConversations(1, 0, 20);
		assertTrue(result.success);
		Conversation first = result.value.conversations.get(0);
		assertEquals("Iftar at the mosque", first.title);
		// The last poster is looked up in extras under the conversation's userKey, and its
		// username is a raw byte array compared with the UTF-8 bytes.
		Map<String, Object> lastUser = (Map<String, Object>) first.extras.get(first.userKey);
		assertArrayEquals("yusuf".getBytes("UTF-8"), (byte[]) lastUser.get("username"));
		// A second page with page size one holds exactly one conversation.
		assertEquals(1, signedIn().getConversations(1, 1, 1).value.conversations.size());
	}
}
