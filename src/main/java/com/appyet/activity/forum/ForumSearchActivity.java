/*
 * Hosts one topic-list fragment in search mode and titles the screen with the query. The fragment
 * gets the intent's extras, including the query, plus the display mode. A picked topic is opened
 * through MainActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.quran.app.ramadan_kareem.R;

import app.forum.account.ForumTopicFragment2;
import app.forum.common.ForumEnums.DisplayMode;

/**
 * The topics of ARG_MODULE_ID's forum that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment2.OnForumSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_fragment_host);
		setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
		// Skipped on recreation, where the fragment manager restores the fragment together with
		// its arguments.
		if (savedInstanceState == null) {
			// Copied, so the intent's own extras stay as they were launched.
			Bundle args = new Bundle(getIntent().getExtras());
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			Fragment topics = new ForumTopicFragment2();
			topics.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, topics).commit();
		}
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.openTopic(this, moduleId, forumId, topicId);
	}
}
