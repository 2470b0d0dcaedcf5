/*
 * Builds the app-wide services once, at process start, and exposes them as public fields that
 * screens reach by casting getApplicationContext(). onCreate parses the bundled settings JSON and
 * hands its theme, modules and search mode to the managers. The forum service is built on the
 * module manager, so the modules exist before any forum call. An unreadable or malformed settings
 * file stops startup with an IllegalStateException.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.appyet.manager.AnalyticsTracker;
import com.appyet.manager.AppBarManager;
import com.appyet.manager.ForumCredentials;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.SelectionHolder;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.ToolbarController;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.quran.app.ramadan_kareem.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import app.forum.service.ForumService;

/**
 * The application: reads the settings file (res/raw/settings.json) and creates the app's services
 * once.
 */
public class ApplicationContext extends Application {
	public JSONObject settings;
	public ThemeManager themeManager;
	public ModuleManager moduleManager;
	public ForumService forumService;
	public ForumCredentials forumCredentials;
	public AnalyticsTracker analyticsTracker;
	public AppBarManager appBarManager;
	public ToolbarController toolbarController;
	public SelectionHolder selectionHolder;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fresco must be initialized before any of its image views is inflated.
		Fresco.initialize(this);
		try (InputStream in = getResources().openRawResource(R.raw.settings)) {
			// The \A delimiter makes next() return the whole stream as one token, so the file is
			// parsed in one piece.
			settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (IOException | JSONException ex) {
			throw new IllegalStateException("Unreadable settings file", ex);
		}
		themeManager = new ThemeManager(settings.optJSONObject("theme"));
		moduleManager = new ModuleManager(settings.optJSONArray("modules"));
		// Takes the module manager, so it must be created after it.
		forumService = new ForumService(moduleManager);
		forumCredentials = new ForumCredentials(this);
		analyticsTracker = new AnalyticsTracker();
		// 1 when the settings leave searchMode out.
		appBarManager = new AppBarManager(settings.optInt("searchMode", 1));
		toolbarController = new ToolbarController();
		selectionHolder = new SelectionHolder();
	}

	/**
	 * The screens start activities from this context, outside an activity: each gets a task of
	 * its own.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public boolean isRightToLeft() {
		return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
}
