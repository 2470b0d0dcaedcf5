/*
 * Hosts the conversation list fragment for a forum module and gives it the launching intent's
 * extras as its arguments. When the user picks a conversation, the fragment calls back into
 * onConversationSelected. That method builds a web address from the account's site URL and the
 * conversation id, and opens it in a viewer through ACTION_VIEW.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.quran.app.ramadan_kareem.R;

import app.forum.account.ForumConversationFragment;

/**
 * The conversations of ARG_MODULE_ID's signed-in user; a picked one opens its web link.
 */
public class ForumConversationActivity extends AppCompatActivity
		implements ForumConversationFragment.OnConversationSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_fragment_host);
		// Only on a first start: after a recreation the fragment manager restores the fragment
		// itself, and adding another here would stack a second list.
		if (savedInstanceState == null) {
			Fragment conversations = new ForumConversationFragment();
			conversations.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, conversations).commit();
		}
	}

	/**
	 * The fragment starts the new-conversation screen from this activity; its result goes back to
	 * the fragment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment conversations = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (conversations != null) {
			conversations.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		// For a site URL S and conversation id 12 the link reads S/conversation/12, with no
		// encoding of the id.
		String link = appContext.forumService.getAccountData(moduleId).getSiteUrl() + "/conversation/"
				+ conversationId;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
}
