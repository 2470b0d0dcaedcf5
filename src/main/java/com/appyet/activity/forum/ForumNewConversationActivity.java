/*
 * Form screen that starts a conversation: on submit it reads recipient, subject and body and hands
 * the newConversation call to the base class's background runner.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.quran.app.ramadan_kareem.R;

/**
 * Starts a conversation with one recipient; RESULT_FIRST_USER on success.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_new_conversation);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fields are read here on the UI thread; the background lambda only captures the
				// resulting strings.
				final String recipient = text(R.id.recipient);
				final String subject = text(R.id.subject);
				final String body = text(R.id.body);
				submit(() -> appContext.forumService.newConversation(moduleId, recipient, subject, body),
						RESULT_FIRST_USER);
			}
		});
	}
}
