/*
 * Tests MainActivity's forum pages end to end against the local server seeded for module 1. It
 * covers the topic list's order, paging and refresh, the personal topic lists, taps and context
 * actions, the account cards and sign-out. It also covers back navigation, scroll-driven hiding of
 * the bars, and the contrast of titles and icons. Private helpers pick pager pages by index,
 * trigger the next page by calling the scroll listener, and build context-menu items. Others find
 * account-card rows, synthesize drags and measure colours.
 */
package app.forum.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.google.android.material.card.MaterialCardView;
import com.quran.app.ramadan_kareem.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import app.AppTestBase;
import app.forum.common.ForumEnums.DisplayMode;
import app.forum.data.model.ForumAccountData;
import app.forum.data.model.ForumItem.ItemType;
import app.main.home.ExploreSection;
import app.main.home.HomeSection;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The forum pages as MainActivity joins them, against the forum server stand-in.
 */
public class ForumPagesTest extends AppTestBase {
	private static ForumTopicFragment2 forumPage(MainActivity activity) {
		// Pager page 2 holds the forum's browse list; waits until it has loaded.
		return showPage(activity, 2, topics -> topics.displayMode == DisplayMode.Browse);
	}

	private static void loadNextPage(ForumTopicFragment2 topics) {
		// ListView.getCount includes header and footer rows as well as the adapter's rows.
		int total = topics.listView.getCount();
		// Calls the list's scroll listener as if the last three of total rows were visible, which
		// is how the end of the list is reached here.
		shadowOf(topics.listView).getOnScrollListener().onScroll(topics.listView, total - 3, 3, total);
		// 27 is the first page's 24 rows plus the 3 of the next page.
		waitUntil(() -> loaded(topics) && topics.topicAdapter.getCount() == 27);
	}

	private static RoboMenuItem contextItem(int id, int listPosition) {
		// The menu info points at listPosition with no target view, as a long press on that row
		// would give.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, listPosition, 0);
			}
		};
	}

	@Test
	public void forumPageListsTopicsWithAnnouncementsAndStickiesFirst() {
		ForumTopicFragment2 topics = forumPage(launch());
		assertEquals(Arrays.asList("Forum rules", "Ramadan timetable", "Introduce yourself",
				"Frequently asked questions", "Welcome to the forum"), titles(topics).subList(0, 5));
		// The adapter count leaves out the header and footer that listView.getCount includes.
		assertEquals(24, topics.topicAdapter.getCount());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndAShortPageRemovesTheFooter() {
		MainActivity activity = launch();
		ForumTopicFragment2 topics = forumPage(activity);
		// One footer while further pages may follow.
		assertEquals(1, topics.listView.getFooterViewsCount());
		tapTheEnd(topics.listView);
		// The tap made while the next page is held back starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		loadNextPage(topics);
		// Index 26 is the last of the 27 rows.
		assertEquals("Eid prayer locations", titles(topics).get(26));
		// The second page came back short, so the footer is gone.
		assertEquals(0, topics.listView.getFooterViewsCount());
	}

	@Test
	public void refreshFromTheMenuAndByPullReloadsFromPageZero() {
		ForumTopicFragment2 topics = forumPage(launch());
		loadNextPage(topics);
		// A menu refresh after a second page has loaded must go back to the first page's 24 rows
		// and an offset of 0.
		topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitUntil(() -> loaded(topics) && topics.topicAdapter.getCount() == 24);
		assertEquals(0, topics.pageOffset);
		// The footer returns after a reload from page zero.
		assertEquals(1, topics.listView.getFooterViewsCount());
		loadNextPage(topics);
		// The pull-to-refresh path, called directly.
		topics.onRefresh();
		waitUntil(() -> loaded(topics) && topics.topicAdapter.getCount() == 24);
		assertEquals("Forum rules", titles(topics).get(0));
	}

	@Test
	public void aFailedLoadLetsTheNextScrollLoadAgain() {
		ForumTopicFragment2 topics = forumPage(launch());
		String forumUrl = app.moduleManager.getModule(1).forumUrl;
		// Nothing is expected to listen on loopback port 1, so the refresh fails to connect.
		app.moduleManager.getModule(1).forumUrl = "http://127.0.0.1:1/xmlrpc";
		topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitUntil(() -> loaded(topics));
		// A failed connection shows the standard error text.
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		// The address is restored before the retry, so the next load can reach the server.
		app.moduleManager.getModule(1).forumUrl = forumUrl;
		int total = topics.listView.getCount();
		// A scroll with every row visible must start a new load, showing the failed load did not
		// leave the fragment stuck.
		shadowOf(topics.listView).getOnScrollListener().onScroll(topics.listView, 0, total, total);
		waitUntil(() -> loaded(topics) && topics.topicAdapter.getCount() == 24);
	}

	@Test
	public void subscribedShowsForumRowsAboveTopicsAndAForumRowOpensTheForum() {
		// Stored before launch, so the personal pages load for a signed-in user.
		storeCredentials();
		MainActivity activity = launch();
		// Pager page 3 holds the subscribed list.
		ForumTopicFragment2 topics = showPage(activity, 3, page -> page.displayMode == DisplayMode.Subscribed);
		assertEquals(ItemType.Forum, topics.topicAdapter.getItem(0).type);
		assertEquals(Arrays.asList("Iftar", "Moon sighting for this year"), titles(topics));
		// List positions run one ahead of adapter positions, so position 1 is adapter item 0, the
		// forum row.
		topics.listView.performItemClick(null, 1, 0);
		// Opening that forum row shows a list whose forumId is 2.
		ForumTopicFragment2 forum = topics(activity, page -> "2".equals(page.forumId));
		assertEquals(Arrays.asList("Sharing the first iftar"), titles(forum));
	}

	@Test
	public void participatedUnreadAndTimelineListTheirTopics() {
		storeCredentials();
		MainActivity activity = launch();
		// Pager pages 4, 5 and 6 hold the participated, unread and timeline lists.
		List<String> participated = titles(showPage(activity, 4, page -> page.displayMode == DisplayMode.Participated));
		assertTrue(participated.contains("Moon sighting for this year"));
		assertFalse(participated.contains("Welcome to the forum"));
		List<String> unread = titles(showPage(activity, 5, page -> page.displayMode == DisplayMode.Unread));
		assertTrue(unread.contains("Moon sighting for this year"));
		assertFalse(unread.contains("Welcome to the forum"));
		List<String> timeline = titles(showPage(activity, 6, page -> page.displayMode == DisplayMode.Timeline));
		assertEquals("Welcome to the forum", timeline.get(0));
	}

	@Test
	public void tappingATopicOpensItsLink() {
		MainActivity activity = launch();
		// Position 1 is the first topic, whose link is opened with ACTION_VIEW.
		forumPage(activity).listView.performItemClick(null, 1, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://forum.example/forum/1/announcement/a1", opened.getDataString());
	}

	@Test
	public void contextMenuTogglesTheSubscriptionAndSharesTitleAndLink() throws Exception {
		storeCredentials();
		MainActivity activity = launch();
		ForumTopicFragment2 topics = forumPage(activity);
		// List position 2 is adapter item 1, the second topic.
		topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 2));
		// The subscribe icon shows at once, before the server has confirmed.
		assertEquals(View.VISIBLE, topics.getChildViewAt(2).findViewById(R.id.subscribe_icon).getVisibility());
		// Then polls the server until it holds two subscribed topics.
		waitUntil(() -> {
			try {
				return app.forumService.getSubscribedTopics(1, 0, 20).size() == 2;
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
		});
		// The newly added subscription comes second in the server's list.
		assertEquals("a2", app.forumService.getSubscribedTopics(1, 0, 20).get(1).topicId);
		assertTrue(topics.topicAdapter.getItem(1).isSubscribed);
		topics.onContextItemSelected(contextItem(R.id.menu_share, 2));
		// Sharing starts a chooser, and the share intent itself travels as the chooser's
		// EXTRA_INTENT.
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, a blank line, then the topic's link.
		assertEquals("Ramadan timetable\n\nhttp://forum.example/forum/1/announcement/a2",
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fabOpensSignInForAGuestAndSearchSubmitOpensTheSearchScreen() {
		ForumTopicFragment2 topics = forumPage(launch());
		// With no stored credentials the button leads to sign-in.
		topics.fabButton.performClick();
		// Started through the application context, so it is read from the application's shadow
		// rather than the activity's.
		assertEquals(ForumSignInActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		topics.onQueryTextSubmit("iftar");
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("iftar", search.getStringExtra("ARG_SEARCH_QUERY"));
	}

	private static View accountRow(MainActivity activity, int cardId, String title) {
		// Pager page 7 holds the account cards.
		activity.pager.setCurrentItem(7, false);
		// Waits until the card view exists and has a card bound to it.
		waitUntil(() -> activity.findViewById(cardId) != null
				&& ((CardViewNative) activity.findViewById(cardId)).getCard() != null);
		// Child 1 of the card view holds the rows; each row is matched by its label text.
		LinearListView rows = (LinearListView) ((CardViewNative) activity.findViewById(cardId)).getChildAt(1);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(title)) {
				return rows.getChildAt(i);
			}
		}
		// null when no row has that label, which the tests use to check that a row is absent.
		return null;
	}

	@Test
	public void accountCardsShowTheItemsOfTheSignInStateAndEachOpensItsScreen() {
		MainActivity activity = launch();
		// A guest sees no Profile row.
		assertNull(accountRow(activity, R.id.card_account, "Profile"));
		accountRow(activity, R.id.card_account, "Sign in").performClick();
		// Sign-in is started for a result with request code 3, so the card can update when it
		// returns.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(3, signIn.requestCode);

		// Stores credentials as a sign-in would, then delivers RESULT_OK to the activity for that
		// request.
		storeCredentials();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		waitUntil(() -> accountRow(activity, R.id.card_account, "Profile") != null);
		assertNull(accountRow(activity, R.id.card_account, "Sign in"));
		// Each entry holds a card, a row label and the activity that row must start.
		Object[][] rows = { { R.id.card_account, "Messages", ForumMessageActivity.class },
				{ R.id.card_account, "Conversations", ForumConversationActivity.class },
				{ R.id.card_account, "Profile", ForumProfileActivity.class },
				{ R.id.card_forum, "People", ForumPeopleActivity.class },
				{ R.id.card_forum, "Statistics", ForumStatisticsActivity.class } };
		for (Object[] row : rows) {
			accountRow(activity, (Integer) row[0], (String) row[1]).performClick();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) row[2]).getName(), opened.getComponent().getClassName());
			// Every screen receives module id 1.
			assertEquals(1, opened.getLongExtra("ARG_MODULE_ID", 0));
		}
	}

	@Test
	public void signOutAsksThenClearsTheUserAndTheStoredCredentials() {
		storeCredentials();
		MainActivity activity = launch();
		waitUntil(() -> accountRow(activity, R.id.card_account, "Sign out") != null);
		accountRow(activity, R.id.card_account, "Sign out").performClick();
		ForumAccountData account = app.forumService.getAccountData(1);
		// The first click only asks; the user stays signed in until the dialog is confirmed.
		assertTrue(account.isSignedIn());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sign-out finishes asynchronously, so the test waits for each effect in turn.
		waitUntil(() -> !account.isSignedIn());
		assertNull(app.forumCredentials.getUserName(account));
		assertNull(app.forumCredentials.getPassword(account));
		waitUntil(() -> !app.forumService.isAuthenticated());
		assertEquals("Sign in", ((TextView) accountRow(activity, R.id.card_account, "Sign in")
				.findViewById(R.id.row_label)).getText().toString());
	}

	@Test
	public void backReturnsFromASubForumBeforeItLeavesTheApp() {
		MainActivity activity = launch();
		// Opens sub-forum 2 on top of the browse list.
		forumPage(activity).navigateToForum(1L, "2", "-1");
		ForumTopicFragment2 forum = topics(activity, page -> "2".equals(page.forumId));
		// The first back removes the sub-forum's fragment without finishing the activity.
		activity.onBackPressed();
		waitUntil(() -> !forum.isAdded());
		assertFalse(activity.isFinishing());
		// With no sub-forum left, the second back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static void drag(View view, float fromY, float toY) {
		long time = SystemClock.uptimeMillis();
		// One move halfway, then a release; only the y values matter to ObservableListView.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void draggingTheListUpHidesTheToolbarAndTabsAndDraggingDownShowsThem() {
		MainActivity activity = launch();
		ForumTopicFragment2 topics = forumPage(activity);
		// From 400 to 150 the move reports scrollY 125 and the release reports moved -250, so UP,
		// after which the toolbar and tabs are hidden.
		drag(topics.listView, 400, 150);
		assertTrue(activity.isToolbarHidden());
		assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
		// From 150 to 400 moved is +250, so DOWN, and both come back.
		drag(topics.listView, 150, 400);
		assertFalse(activity.isToolbarHidden());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
	}

	/**
	 * The colour drawn behind a view: the nearest opaque background, a card's surface, or the
	 * window's.
	 */
	private static int colorBehind(View view) {
		// Walks up the parents. A card's background colour is taken first, and otherwise only a
		// fully opaque ColorDrawable counts, since a translucent one blends with what lies behind
		// it.
		for (View v = view; ; v = (View) v.getParent()) {
			if (v instanceof MaterialCardView) {
				return ((MaterialCardView) v).getCardBackgroundColor().getDefaultColor();
			}
			if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getAlpha() == 255) {
				return ((ColorDrawable) v.getBackground()).getColor();
			}
		}
	}

	/**
	 * Every item and group title on the Home and Explore pages stands out from what is behind it.
	 */
	private static void assertHomeTitlesReadable(MainActivity activity) {
		int checked = 0;
		for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
			// Only the RecyclerViews of the Home and Explore pages are examined; other pages give
			// null and skip the inner loop.
			RecyclerView list = page instanceof HomeSection || page instanceof ExploreSection ? (RecyclerView) page.getView() : null;
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				TextView title = list.getChildAt(i).findViewById(R.id.home_item_title);
				// A row is either an item or a group header, and it is counted when it has either
				// title.
				title = title != null ? title : (TextView) list.getChildAt(i).findViewById(R.id.group_title);
				if (title != null) {
					checked++;
					// 4.5 is the usual minimum contrast ratio for body text.
					assertTrue(title.getText() + " is readable",
							ColorUtils.calculateContrast(title.getCurrentTextColor(), colorBehind(title)) >= 4.5);
				}
			}
		}
		// Exactly 7 titles must be checked across both pages, so a layout that shows fewer or more
		// fails.
		assertEquals(7, checked);
	}

	private static int tintOf(Drawable icon) {
		// Reads the tint by reflection from the drawable's bitmap state, since Drawable has no
		// public getter for it.
		Object state = ReflectionHelpers.getField(icon, "mBitmapState");
		return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
	}

	/**
	 * Each icon that the fragments put on the bar stands out from the bar's own colour.
	 */
	private static void assertIconsStandOut(Toolbar bar, int barColor, int icons) {
		// icons counts down once for each item that has an icon and must end at exactly 0, so a
		// missing icon and an extra icon both fail.
		for (int i = 0; i < bar.getMenu().size(); i++) {
			Drawable icon = bar.getMenu().getItem(i).getIcon();
			if (icon != null) {
				icons--;
				assertTrue(bar.getMenu().getItem(i).getTitle() + " stands out",
						ColorUtils.calculateContrast(tintOf(icon), barColor) >= 4.5);
			}
		}
		assertEquals(0, icons);
	}

	@Test
	public void menuIconsStandOutFromTheWhiteAppBar() {
		MainActivity activity = launch();
		Toolbar bar = activity.findViewById(R.id.toolbar);
		forumPage(activity);
		// Rebuilds the menu after the page change; waitUntil(() -> true) idles the looper once so
		// the rebuild runs.
		activity.invalidateOptionsMenu();
		waitUntil(() -> true);
		// The browse page puts three icons on the bar.
		assertIconsStandOut(bar, colorBehind(bar), 3);
		activity.pager.setCurrentItem(7, false);
		// Waits until module 1's account config has been fetched before rebuilding the menu.
		waitUntil(() -> app.forumService.getAccountData(1).config != null);
		activity.invalidateOptionsMenu();
		waitUntil(() -> true);
		// The account page puts two icons on the bar.
		assertIconsStandOut(bar, colorBehind(bar), 2);

		ForumConversationActivity conversations = Robolectric.buildActivity(ForumConversationActivity.class,
				new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 1L)).setup().get();
		Toolbar actionBar = conversations.findViewById(androidx.appcompat.R.id.action_bar);
		// The action bar's colour comes from its container's private mBackground, read by
		// reflection.
		ColorDrawable actionBarColor = ReflectionHelpers.getField(actionBar.getParent(), "mBackground");
		assertIconsStandOut(actionBar, actionBarColor.getColor(), 2);
	}

	@Test
	public void settingsPickTheThemeLayoutsAndTheSearchField() {
		MainActivity light = launch();
		assertHomeTitlesReadable(light);
		View lightRow = forumPage(light).listView.getChildAt(1);
		// In the light theme a row's background is the light main colour, and the app bar shows
		// the search field.
		assertEquals(light.getColor(R.color.main_background_light), ((ColorDrawable) lightRow.getBackground()).getColor());
		assertEquals(View.VISIBLE, light.findViewById(R.id.app_bar_search).getVisibility());

		// Changes the shared managers in place, so the second launch picks the dark theme and
		// search mode 1.
		app.themeManager.dark = true;
		app.appBarManager.searchMode = 1;
		MainActivity dark = launch();
		assertHomeTitlesReadable(dark);
		View darkRow = forumPage(dark).listView.getChildAt(1);
		assertEquals(dark.getColor(R.color.main_background_dark), ((ColorDrawable) darkRow.getBackground()).getColor());
		// Search mode 1 hides the app bar's search field.
		assertEquals(View.GONE, dark.findViewById(R.id.app_bar_search).getVisibility());
	}
}
