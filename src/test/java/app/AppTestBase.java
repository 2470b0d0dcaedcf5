/*
 * Base class for Robolectric tests of the app. Before each test it starts a local forum server
 * from a seed file on a free port, points module 1's XML-RPC address at it, and stops the server
 * afterwards. Helpers launch MainActivity, store credentials, and drive the main looper until
 * background work is done. They also find loaded topic-list fragments, including ones nested in
 * child fragment managers.
 */
package app;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.forum.account.ForumTopicFragment2;
import app.forum.data.model.ForumAccountData;
import app.forum.support.BaseTask;
import stub.forum.ForumServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the forum server stand-in, seeded from stubs/forum-seed.json, on a free
 * loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ForumServerStub server;
	protected ApplicationContext app;

	@Before
	public void startServer() throws Exception {
		server = new ForumServerStub(new FileReader("stubs/forum-seed.json", StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which getPort reads back.
		server.start(0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Changes the shared application's module in place, so every screen in the test talks to
		// this server.
		app.moduleManager.getModule(1).forumUrl = "http://127.0.0.1:" + server.getPort() + "/xmlrpc";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Stores amina's credentials, as the sign-in screen does.
	 */
	protected void storeCredentials() {
		ForumAccountData account = app.forumService.getAccountData(1);
		app.forumCredentials.setUserName(account, "amina");
		app.forumCredentials.setPassword(account, "secret");
	}

	/**
	 * Scrolls the list to its end and taps the last row shown, as a finger does, while the forum
	 * server holds back the page that the scroll asks for.
	 */
	protected void tapTheEnd(ListView list) {
		synchronized (server) {
			// At most 20 half-height scrolls, stopping as soon as the last position is visible.
			for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
				list.scrollListBy(list.getHeight() / 2);
			}
			View last = list.getChildAt(list.getChildCount() - 1);
			float x = last.getLeft() + last.getWidth() / 2f;
			float y = last.getTop() + last.getHeight() / 2f;
			long time = SystemClock.uptimeMillis();
			// DOWN and UP at the same point, 10 ms apart, make a tap rather than a drag.
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
			// Lets the tap's posted work run for one second of looper time while still inside the
			// synchronized block.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	protected MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	/**
	 * Runs the main looper, letting background tasks finish, until the condition holds.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		// A wall-clock limit of 15 s; the 10 ms sleeps give other threads time between checks.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs callbacks already posted, such as a finished task's result, before
			// the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	public static boolean loaded(ForumTopicFragment2 topics) {
		// Loaded means the fragment's current load task has finished; a fragment with no task yet
		// counts as not loaded.
		return topics != null && topics.loadTask != null && topics.loadTask.getStatus() == BaseTask.Status.FINISHED;
	}

	/**
	 * The loaded topic list in the activity that matches, at any depth of fragments.
	 */
	public static ForumTopicFragment2 topics(FragmentActivity activity, Predicate<ForumTopicFragment2> which) {
		// A one-element array, so the lambda can store the match it found for the return below.
		ForumTopicFragment2[] found = new ForumTopicFragment2[1];
		// Searched again on every pass, since the fragment may only appear after later looper
		// runs.
		waitUntil(() -> loaded(found[0] = find(activity.getSupportFragmentManager(), which)));
		return found[0];
	}

	private static ForumTopicFragment2 find(FragmentManager fm, Predicate<ForumTopicFragment2> which) {
		for (Fragment fragment : fm.getFragments()) {
			if (fragment instanceof ForumTopicFragment2 && which.test((ForumTopicFragment2) fragment)) {
				return (ForumTopicFragment2) fragment;
			}
			// Only added fragments are searched further, since getChildFragmentManager needs an
			// attached fragment.
			ForumTopicFragment2 child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), which) : null;
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	protected static ForumTopicFragment2 showPage(MainActivity activity, int page, Predicate<ForumTopicFragment2> which) {
		// false switches pages without a smooth scroll, so the page is set up at once.
		activity.pager.setCurrentItem(page, false);
		return topics(activity, which);
	}

	public static List<String> titles(ForumTopicFragment2 topics) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < topics.topicAdapter.getCount(); i++) {
			ForumTopicFragment2.ForumTopicAdapter adapter = topics.topicAdapter;
			// A row with a null title contributes its forumName instead.
			titles.add(adapter.getItem(i).title != null ? adapter.getItem(i).title : adapter.getItem(i).forumName);
		}
		return titles;
	}
}
