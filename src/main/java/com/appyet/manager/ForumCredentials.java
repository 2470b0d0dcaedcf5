/*
 * Keeps each forum module's credentials in a private preferences file, keyed by the account's
 * module id, so every module keeps its own pair.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.data.model.ForumAccountData;

/**
 * The user name and password a forum module signs in with, kept in SharedPreferences; null
 * forgets them.
 */
public class ForumCredentials {
	private final SharedPreferences preferences;

	public ForumCredentials(Context context) {
		preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumAccountData account) {
		// The key reads user_ followed by the id, for example user_1 for module 1; null when
		// nothing is stored.
		return preferences.getString("user_" + account.moduleId, null);
	}

	public String getPassword(ForumAccountData account) {
		return preferences.getString("password_" + account.moduleId, null);
	}

	public void setUserName(ForumAccountData account, String userName) {
		// apply() writes to disk in the background, but a read made right after already sees the
		// new value in memory.
		preferences.edit().putString("user_" + account.moduleId, userName).apply();
	}

	public void setPassword(ForumAccountData account, String password) {
		preferences.edit().putString("password_" + account.moduleId, password).apply();
	}
}
