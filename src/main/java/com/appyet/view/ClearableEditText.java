/*
 * Watches its own text and, after each change, shows the clear icon as a compound drawable only
 * while the text is non-empty, on the side set by setClearIconLocation. Touch handling looks for
 * that icon among the compound drawables. A release over the icon's strip clears the text and
 * consumes the event; every other touch goes to the normal EditText handling.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * An EditText with a clear icon on the left or right while it holds text; a tap on the icon
 * clears the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText implements TextWatcher {
	public enum Location {
		LEFT, RIGHT
	}

	public interface Listener {
		void didClearText();
	}

	private Location location = Location.RIGHT;
	private Listener listener;
	private final Drawable clearIcon;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
		// Drawables given to setCompoundDrawables need explicit bounds; their width also sizes the
		// tap strip in onTouchEvent.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		addTextChangedListener(this);
		// Text from XML is set by the super constructor before the watcher is added, so the
		// starting icon state is set here.
		updateIcon();
	}

	public void setClearIconLocation(Location location) {
		this.location = location;
		updateIcon();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void updateIcon() {
		Drawable icon = getText() != null && getText().length() > 0 ? clearIcon : null;
		setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null,
				null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable[] icons = getCompoundDrawables();
		// getCompoundDrawables returns left, top, right, bottom, so index 0 is the left icon and
		// index 2 the right one.
		Drawable icon = location == Location.LEFT ? icons[0] : icons[2];
		if (icon != null && event.getAction() == MotionEvent.ACTION_UP) {
			// Only the release position is checked. For example, with width 500, right padding 20
			// and a 48 px icon, a release at x above 432 clears the text.
			boolean onIcon = location == Location.LEFT
					? event.getX() < getPaddingLeft() + icon.getBounds().width()
					: event.getX() > getWidth() - getPaddingRight() - icon.getBounds().width();
			if (onIcon) {
				// Emptying the text fires afterTextChanged, which removes the icon.
				setText("");
				if (listener != null) {
					listener.didClearText();
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateIcon();
	}
}
