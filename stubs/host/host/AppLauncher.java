/*
 * Stand-in for the Android host: starts the forum server stand-in with stubs/forum-seed.json on a
 * free loopback port, points the app's forum module at it, runs MainActivity under Robolectric
 * and prints the texts each page shows. Run: mvn -q test -Dtest=AppLauncher
 */
package host;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.forum.ForumServerStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void run() throws Exception {
		ForumServerStub server = new ForumServerStub(new FileReader("stubs/forum-seed.json", StandardCharsets.UTF_8));
		server.start(0);
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		app.moduleManager.modules.get(0).forumUrl = "http://127.0.0.1:" + server.getPort() + "/xmlrpc";
		System.out.println("Forum server stand-in on " + app.moduleManager.modules.get(0).forumUrl);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewPager pager = activity.pager;
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			settle();
			List<String> texts = new ArrayList<String>();
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
					collect(pager.getChildAt(i), texts);
				}
			}
			System.out.println("== " + pager.getAdapter().getPageTitle(page) + " ==");
			for (String text : texts) {
				System.out.println("  " + text);
			}
		}
		server.stop();
	}

	/**
	 * Lets the background loads finish and the main thread run what they posted.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
