/*
 * Stand-in for the badge library's QBadgeView, which no registry serves. It draws its text on a
 * filled circle at the top end corner of the view it is bound to, and is hidden while it has no
 * text or after hide().
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View implements Badge {
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float padding;
	private float offsetX;
	private float offsetY;
	private String text;

	public QBadgeView(Context context) {
		super(context);
		textPaint.setTextAlign(Paint.Align.CENTER);
		setVisibility(GONE);
	}

	private float toPx(float value, boolean scaled, int unit) {
		return scaled ? TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics()) : value;
	}

	@Override
	public Badge setBadgePadding(float padding, boolean isDpValue) {
		this.padding = toPx(padding, isDpValue, TypedValue.COMPLEX_UNIT_DIP);
		return this;
	}

	@Override
	public Badge setBadgeTextSize(float size, boolean isSpValue) {
		textPaint.setTextSize(toPx(size, isSpValue, TypedValue.COMPLEX_UNIT_SP));
		return this;
	}

	@Override
	public Badge setBadgeTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
		return this;
	}

	@Override
	public Badge setBadgeBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
		return this;
	}

	@Override
	public Badge setShowShadow(boolean showShadow) {
		backgroundPaint.setShadowLayer(showShadow ? 2 : 0, 0, 1, 0x66000000);
		return this;
	}

	@Override
	public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
		this.offsetX = toPx(offsetX, isDpValue, TypedValue.COMPLEX_UNIT_DIP);
		this.offsetY = toPx(offsetY, isDpValue, TypedValue.COMPLEX_UNIT_DIP);
		return this;
	}

	/**
	 * Puts the target and this badge into one frame in the target's place, so the badge lies over
	 * the target.
	 */
	@Override
	public Badge bindTarget(View targetView) {
		ViewGroup parent = (ViewGroup) targetView.getParent();
		FrameLayout frame = new FrameLayout(getContext());
		if (parent != null) {
			int index = parent.indexOfChild(targetView);
			parent.removeView(targetView);
			parent.addView(frame, index, targetView.getLayoutParams());
		}
		frame.addView(targetView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return this;
	}

	@Override
	public Badge setBadgeText(String text) {
		this.text = text;
		setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
		invalidate();
		return this;
	}

	@Override
	public void hide(boolean animate) {
		// The animate flag is ignored and the badge is simply cleared and hidden, whereas the
		// library's QBadgeView can play a hide animation when it is true.
		setBadgeText(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (text == null || text.isEmpty()) {
			return;
		}
		float radius = Math.max(textPaint.measureText(text), textPaint.getTextSize()) / 2 + padding;
		float centerX = getWidth() - radius - offsetX;
		float centerY = radius + offsetY;
		canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
		canvas.drawText(text, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
