/*
 * Launches the forum activities under Robolectric with intents from forModule and checks what they
 * show and start. It covers search results, sign-in refusal and success, and a new topic reaching
 * the forum tab. It also covers conversation lists with paging and compose, a guest sent to sign
 * in, and a profile's started and replied topics. Results arrive after the click or launch, so
 * each check first waits with waitUntil on a toast, a list count or the finishing state. Results
 * handed back are delivered to the caller through its shadow with receiveResult.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.quran.app.ramadan_kareem.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.AppTestBase;
import app.forum.account.ForumTopicFragment2;
import app.forum.common.ForumEnums.DisplayMode;
import app.forum.data.model.ForumAccountData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The forum screens the fragments open.
 */
public class ForumScreensTest extends AppTestBase {
	private static Intent forModule(Class<?> screen, String... extras) {
		// Targets the screen by explicit class name in the app's package and always sets module id
		// 1 as a long.
		Intent intent = new Intent().setClassName("com.quran.app.ramadan_kareem", screen.getName());
		intent.putExtra("ARG_MODULE_ID", 1L);
		// Extras are read as key then value, two at a time, so the count has to be even.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void searchListsTheMatchingTopics() {
		ForumSearchActivity search = Robolectric
				.buildActivity(ForumSearchActivity.class, forModule(ForumSearchActivity.class, "ARG_SEARCH_QUERY", "IFTAR"))
				.setup().get();
		// The query is upper case while the expected titles use lower case, so search ignores
		// case; the results are expected in exactly this order.
		ForumTopicFragment2 topics = topics(search, page -> page.displayMode == DisplayMode.Search);
		assertEquals(Arrays.asList("Sharing the first iftar", "Best dates for iftar", "Community iftar photos"),
				titles(topics));
	}

	@Test
	public void signInShowsARefusalAndKeepsTheCredentialsOfASuccess() {
		ForumSignInActivity signIn = Robolectric
				.buildActivity(ForumSignInActivity.class, forModule(ForumSignInActivity.class)).setup().get();
		fill(signIn, R.id.user_name, "amina");
		fill(signIn, R.id.password, "dates");
		signIn.findViewById(R.id.submit).performClick();
		// The refusal appears as a toast with the server's message, and the screen stays open for
		// another try.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Incorrect user name or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isFinishing());

		fill(signIn, R.id.password, "secret");
		signIn.findViewById(R.id.submit).performClick();
		// A success finishes the screen with RESULT_OK, keeps the entered name and password in the
		// credentials store, and leaves the account with a user.
		waitUntil(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		ForumAccountData account = app.forumService.getAccountData(1);
		assertEquals("amina", app.forumCredentials.getUserName(account));
		assertEquals("secret", app.forumCredentials.getPassword(account));
		assertEquals("amina", account.user.userName);
	}

	@Test
	public void aNewTopicFromTheFabAppearsInTheForumAfterResultOne() {
		// Credentials are stored before launch, so the forum tab starts with a saved account.
		storeCredentials();
		MainActivity main = launch();
		// Pager position 2 holds the forum page, found below by its Browse display mode.
		main.pager.setCurrentItem(2, false);
		ForumTopicFragment2 topics = topics(main, page -> page.displayMode == DisplayMode.Browse);
		topics.fabButton.performClick();
		// The add button starts the new topic screen for a result and passes forum id 1 as a
		// string extra.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("1", started.intent.getStringExtra("ARG_FORUM_ID"));
		ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent)
				.setup().get();
		// Submitting with an empty subject is refused by toast and the screen does not finish.
		newTopic.findViewById(R.id.submit).performClick();
		waitUntil(() -> "The subject is empty.".equals(ShadowToast.getTextOfLatestToast()));
		fill(newTopic, R.id.subject, "Iftar tent opening");
		fill(newTopic, R.id.body, "Doors open at sunset.");
		newTopic.findViewById(R.id.submit).performClick();
		waitUntil(newTopic::isFinishing);
		// The screen finishes with result code 1, and handing that code back to the main activity
		// makes the topic list reload and show the new topic at index 4.
		assertEquals(1, shadowOf(newTopic).getResultCode());
		shadowOf(main).receiveResult(started.intent, 1, null);
		waitUntil(() -> loaded(topics) && titles(topics).contains("Iftar tent opening"));
		assertEquals("Iftar tent opening", titles(topics).get(4));
	}

	@Test
	public void conversationsShowTheByteUserNameAndANewConversationReloadsThem() throws Exception {
		// Load, login and refresh run in this order, so the conversation screen opens signed in.
		app.forumService.loadAccount(1);
		app.forumService.login("amina", "secret");
		app.forumService.refreshAccount(1);
		ForumConversationActivity conversations = Robolectric.buildActivity(ForumConversationActivity.class,
				forModule(ForumConversationActivity.class)).setup().visible().get();
		ListView list = conversations.findViewById(R.id.list);
		// Three conversations fill less than a page, so no footer is kept.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(0, list.getFooterViewsCount());
		// The author shown is the byte-array username from the conversation data, turned into
		// text.
		TextView author = list.getChildAt(1).findViewById(R.id.conversationauthor);
		assertEquals("yusuf", author.getText().toString());
		// Clicking a row starts an activity whose data is the conversation's address.
		list.performItemClick(null, 2, 0);
		assertEquals("http://forum.example/conversation/c2",
				shadowOf(conversations).getNextStartedActivity().getDataString());

		Fragment box = conversations.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The menu item is delivered straight to the list fragment, bypassing the options menu.
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		ShadowActivity.IntentForResult started = shadowOf(conversations).getNextStartedActivityForResult();
		ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class,
				started.intent).setup().get();
		fill(compose, R.id.recipient, "yusuf");
		fill(compose, R.id.subject, "Eid visit");
		compose.findViewById(R.id.submit).performClick();
		waitUntil(compose::isFinishing);
		// The compose screen finishes with RESULT_FIRST_USER, and handing that code back reloads
		// the list to four rows with the new subject at child 1.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());
		shadowOf(conversations).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("Eid visit", ((TextView) list.getChildAt(1).findViewById(R.id.conversationtitle)).getText().toString());
	}

	@Test
	public void aGuestsNewConversationOpensSignIn() {
		ForumConversationActivity conversations = Robolectric.buildActivity(ForumConversationActivity.class,
				forModule(ForumConversationActivity.class)).setup().get();
		Fragment box = conversations.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		// With nobody signed in, the new conversation item starts sign-in instead of compose; that
		// start is recorded on the application, not on the activity.
		assertEquals(ForumSignInActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFullPageKeepsItsFooterWhichOpensNothingAndARefreshAfterTheLastPagePagesAgain() throws Exception {
		app.forumService.loadAccount(1);
		app.forumService.login("amina", "secret");
		app.forumService.refreshAccount(1);
		// Eighteen more conversations on top of the three present make the first page full, so the
		// list keeps its footer.
		for (int i = 0; i < 18; i++) {
			app.forumService.newConversation(1, "yusuf", "Note " + i, "Salaam");
		}
		ForumConversationActivity conversations = Robolectric.buildActivity(ForumConversationActivity.class,
				forModule(ForumConversationActivity.class)).setup().visible().get();
		ListView list = conversations.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null && list.getCount() == 22);
		// Tapping the end of the list opens no activity, and the footer goes once the last page is
		// in.
		tapTheEnd(list);
		assertNull(shadowOf(conversations).getNextStartedActivity());
		waitUntil(() -> list.getFooterViewsCount() == 0);

		Fragment box = conversations.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// A refresh after the last page pages again from the start, so a full first page brings
		// the footer back.
		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitUntil(() -> list.getCount() >= 21);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void profileListsStartedAndRepliedTopicsAndShowsAFailure() {
		ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class,
				forModule(ForumProfileActivity.class, "ARG_USER_NAME", "yusuf", "ARG_USER_ID", "2")).setup().visible().get();
		List<String> started = titles(topics(profile, page -> page.displayMode == DisplayMode.StartedBy));
		assertTrue(started.containsAll(Arrays.asList("Welcome to the forum", "Introduce yourself")));
		assertFalse(started.contains("Moon sighting for this year"));
		List<String> replied = titles(topics(profile, page -> page.displayMode == DisplayMode.RepliedBy));
		assertTrue(replied.contains("Moon sighting for this year"));
		assertFalse(replied.contains("Introduce yourself"));

		// An unknown user still builds the screen, and the failure shows as a toast with the
		// server's message.
		Robolectric.buildActivity(ForumProfileActivity.class,
				forModule(ForumProfileActivity.class, "ARG_USER_NAME", "nobody", "ARG_USER_ID", "99")).setup().visible();
		waitUntil(() -> "No such user.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
