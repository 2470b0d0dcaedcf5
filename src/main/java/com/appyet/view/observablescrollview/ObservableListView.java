/*
 * Reports each drag to its callbacks. A down event records the start y, each move sends the
 * distance from that start, and a release or cancel reports the direction. Every event is then
 * passed on to ListView, so normal scrolling and clicks are unchanged.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks about a drag: its start, how far it went, and on release
 * which way the list was moved.
 */
public class ObservableListView extends ListView {
	private ObservableScrollViewCallbacks callbacks;
	private float downY;
	private boolean dragging;

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (callbacks != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				dragging = false;
				callbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_MOVE:
				// scrollY is start minus current y, positive when the finger moves up; for
				// example, down at 400 and a move to 275 gives 125. firstScroll is true only for
				// the first move after a down.
				callbacks.onScrollChanged(Math.round(downY - event.getY()), !dragging, true);
				dragging = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				float moved = event.getY() - downY;
				// moved is current minus start y: a negative value (finger up) gives UP, a
				// positive one DOWN, and exactly 0 gives STOP.
				callbacks.onUpOrCancelMotionEvent(moved < 0 ? ScrollState.UP : moved > 0 ? ScrollState.DOWN
						: ScrollState.STOP);
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
