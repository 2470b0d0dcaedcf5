/*
 * Shows a user's topics on two swipeable tabs, each a topic-list fragment that gets the launching
 * intent's extras plus a display mode. MODES and TITLES run in parallel, so tab i shows MODES[i]
 * under TITLES[i]. Picking a topic in either tab comes back through onForumSelected, which opens
 * the topic via MainActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.quran.app.ramadan_kareem.R;

import app.forum.account.ForumTopicFragment2;
import app.forum.common.ForumEnums.DisplayMode;

/**
 * The topics ARG_USER_NAME / ARG_USER_ID started and replied to, on two tabs.
 */
public class ForumProfileActivity extends AppCompatActivity implements ForumTopicFragment2.OnForumSelectedListener {
	/**
	 * Must stay the same length as TITLES, since getCount uses this array while getPageTitle
	 * indexes the other one.
	 */
	private static final DisplayMode[] MODES = { DisplayMode.StartedBy, DisplayMode.RepliedBy };
	private static final int[] TITLES = { R.string.started_by, R.string.replied_by };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_profile);
		setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
			@Override
			public int getCount() {
				return MODES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TITLES[position]);
			}

			@Override
			public Fragment getItem(int position) {
				// A fresh copy for each page, so adding the mode changes neither the intent's
				// extras nor the other tab's arguments.
				Bundle args = new Bundle(getIntent().getExtras());
				args.putSerializable("ARG_DISPLAY_MODE", MODES[position]);
				Fragment topics = new ForumTopicFragment2();
				topics.setArguments(args);
				return topics;
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.openTopic(this, moduleId, forumId, topicId);
	}
}
