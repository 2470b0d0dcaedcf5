package com.appyet.manager;

import android.util.Log;

import app.forum.common.ForumEnums.AnalyticsEvent;

/**
 * Stand-in for an analytics service: it logs the screen's name and sends nothing.
 */
public class AnalyticsTracker {
	public void trackScreen(AnalyticsEvent event) {
		Log.i("AnalyticsTracker", "screen: " + event.name());
	}
}
