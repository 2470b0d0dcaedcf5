/*
 * Sign-in form. The background call logs in with the typed user name and password. Only when the
 * server accepts them does it store both and refresh the module's account. The result then reaches
 * the base class, which closes with RESULT_OK or shows the error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.quran.app.ramadan_kareem.R;

import app.forum.data.model.ForumAccountData;
import app.main.service.forum.TaskResult;

/**
 * Signs in to ARG_MODULE_ID's forum and keeps the user name and password for later sessions.
 */
public class ForumSignInActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String userName = text(R.id.user_name);
				final String password = text(R.id.password);
				submit(() -> {
					// The account supplies the module id that keys the stored credentials.
					ForumAccountData account = appContext.forumService.getAccountData(moduleId);
					TaskResult<Boolean> result = appContext.forumService.login(userName, password);
					if (result.success) {
						appContext.forumCredentials.setUserName(account, userName);
						appContext.forumCredentials.setPassword(account, password);
						appContext.forumService.refreshAccount(moduleId);
					}
					return result;
				}, RESULT_OK);
			}
		});
	}
}
