/*
 * Reads the target forum id from the intent once. On each submit it collects subject and body and
 * hands the newTopic call to the base form's background runner.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.quran.app.ramadan_kareem.R;

/**
 * Posts a new topic to ARG_FORUM_ID; result 1 on success.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_new_topic);
		// Read once at creation; null if the extra is missing, and passed to the service as it is.
		final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String subject = text(R.id.subject);
				final String body = text(R.id.body);
				submit(() -> appContext.forumService.newTopic(moduleId, forumId, subject, body), 1);
			}
		});
	}
}
