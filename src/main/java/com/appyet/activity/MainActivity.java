/*
 * Builds the main screen around the first module of type "Forum": a pager of eight fixed pages,
 * the first two from the settings file and the others bound to that module. refreshModule rebuilds
 * all pages by installing a new adapter whose item ids change with pagesGeneration; it runs on
 * creation and after a successful sign-in or sign-up result. Back goes first to the registered
 * ActivityCallback and reaches the activity only when no nested back stack was popped. Topic picks
 * from ForumTopicFragment2 open the topic's web link with an ACTION_VIEW intent.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.quran.app.ramadan_kareem.R;

import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumTopicFragment;
import app.forum.account.ForumTopicFragment2;
import app.forum.common.ForumEnums.DisplayMode;
import app.forum.data.model.ForumItem;
import app.forum.service.ForumService;
import app.main.activity.ActivityCallback;
import app.main.home.ExploreSection;
import app.main.home.HomeSection;

/**
 * The start: a toolbar with the app-bar search field and a tab bar over the pages of the app's
 * forum module.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment2.OnForumSelectedListener {
	/**
	 * Page order is fixed and getItem depends on it: 0 home, 1 explore, 2 forum browse, the last
	 * page account, and 3 to 6 topic lists.
	 */
	private static final int[] PAGE_TITLES = { R.string.home, R.string.explore, R.string.forum, R.string.subscribed,
			R.string.participated, R.string.unread, R.string.timeline, R.string.account };
	/**
	 * Same length and order as PAGE_TITLES; entries 3 to 6 name the topic list modes, the rest are
	 * null.
	 */
	private static final DisplayMode[] PAGE_MODES = { null, null, null, DisplayMode.Subscribed,
			DisplayMode.Participated, DisplayMode.Unread, DisplayMode.Timeline, null };

	public ApplicationContext appContext;
	public Module module;
	public ViewPager pager;
	public View appBar;
	/**
	 * Only one callback is held; setActivityCallback replaces the previous one.
	 */
	private ActivityCallback activityCallback;
	/**
	 * Set as soon as an animation is requested, before it finishes.
	 */
	private boolean toolbarHidden;
	/**
	 * Incremented by every rebuild so item ids never repeat across builds.
	 */
	private int pagesGeneration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appContext = (ApplicationContext) getApplicationContext();
		// The theme is applied before super.onCreate and setContentView so the views are inflated
		// with it.
		if (appContext.themeManager.isDarkTheme()) {
			setTheme(R.style.AppTheme_NoActionBar_Dark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		appBar = findViewById(R.id.app_bar);
		TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		appContext.toolbarController.register(tabs);
		// The first module of type "Forum" drives every page, so the module list needs one.
		for (Module candidate : appContext.moduleManager.modules) {
			if ("Forum".equals(candidate.type)) {
				module = candidate;
				break;
			}
		}
		pager = (ViewPager) findViewById(R.id.pager);
		// The tabs take their titles from each adapter the pager is given.
		tabs.setupWithViewPager(pager);
		// The first build does not restore a page, so the pager starts on the home page.
		refreshModule(false, false, module.id);
	}

	public void setActivityCallback(ActivityCallback activityCallback) {
		this.activityCallback = activityCallback;
	}

	@Override
	public void onBackPressed() {
		// A popped child back stack consumes Back; otherwise the activity handles it.
		if (activityCallback != null && activityCallback.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	public boolean isToolbarHidden() {
		return toolbarHidden;
	}

	public void hideToolbar(Animator.AnimatorListener listener) {
		toolbarHidden = true;
		// Moves the app bar up by the toolbar's height; each call replaces any earlier animation
		// listener.
		appBar.animate().translationY(-findViewById(R.id.toolbar).getHeight()).setListener(listener);
	}

	public void showToolbar(Animator.AnimatorListener listener) {
		toolbarHidden = false;
		appBar.animate().translationY(0).setListener(listener);
	}

	/**
	 * Builds the module's pages anew; keepPage returns to the page shown before.
	 */
	public void refreshModule(boolean keepPage, boolean smoothScroll, long moduleId) {
		// Requests for other modules are ignored, since only one module's pages are shown.
		if (moduleId != module.id) {
			return;
		}
		// Saved before the swap, because the new adapter starts the pager over.
		int current = pager.getCurrentItem();
		// Incremented before the adapter is made so its item ids differ from the old ones;
		// FragmentPagerAdapter finds existing fragments by item id, and reused ids would bring
		// back the old pages.
		pagesGeneration++;
		pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
		if (keepPage) {
			pager.setCurrentItem(current, smoothScroll);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3: sign-in, 7: sign-up, both started from the account page
		if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
			// Rebuilding the pages lets them read the account state after sign-in or sign-up,
			// staying on the same page.
			refreshModule(true, false, module.id);
		}
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		openTopic(this, moduleId, forumId, topicId);
	}

	/**
	 * Opens the picked topic's web link.
	 */
	public static void openTopic(Activity activity, long moduleId, String forumId, String topicId) {
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		// The caller must have set selectionHolder.selectedItem; its title and isAnnouncement go
		// into the link.
		ForumItem item = appContext.selectionHolder.selectedItem;
		// getAccountData also makes moduleId the current module for a later login.
		String link = ForumService.buildShareText(appContext.forumService.getAccountData(moduleId), topicId,
				item.title, forumId, item.isAnnouncement);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	private class PagesAdapter extends FragmentPagerAdapter {
		PagesAdapter(FragmentManager fm) {
			// With this behaviour the adapter calls setUserVisibleHint on page changes, which
			// ForumTopicFragment passes on to its child lists.
			super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
		}

		@Override
		public int getCount() {
			return PAGE_TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(PAGE_TITLES[position]);
		}

		/**
		 * New ids for each build, so that a rebuild makes new fragments.
		 */
		@Override
		public long getItemId(int position) {
			// With eight pages, generation 2 gives page 3 the id 19 and generation 3 gives it 27,
			// so each rebuild creates new fragments.
			return (long) pagesGeneration * PAGE_TITLES.length + position;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment page;
			if (position == 0) {
				// Home and explore pages return at once and get no arguments.
				return new HomeSection();
			} else if (position == 1) {
				return new ExploreSection();
			} else if (position == 2) {
				page = new ForumBrowseFragment();
			} else if (position == PAGE_TITLES.length - 1) {
				page = new ForumAccountFragment();
			} else {
				// Positions 3 to 6 are topic lists, told apart only by their mode.
				page = new ForumTopicFragment();
			}
			Bundle args = new Bundle();
			// The id goes under both "ModuleId", which ForumTopicFragment reads, and
			// "ARG_MODULE_ID".
			args.putLong("ModuleId", module.id);
			args.putLong("ARG_MODULE_ID", module.id);
			// Null for the browse and account pages; ForumTopicFragment treats a missing mode as
			// Browse.
			args.putSerializable("DisplayMode", PAGE_MODES[position]);
			page.setArguments(args);
			return page;
		}
	}
}
