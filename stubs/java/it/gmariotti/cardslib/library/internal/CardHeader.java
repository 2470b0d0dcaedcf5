/*
 * Stand-in for the card library's CardHeader, which no registry serves: a title and the layout it
 * is shown in.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
	protected Context mContext;
	protected int mInnerLayout;
	protected String mTitle;

	public CardHeader(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getInnerLayout() {
		return mInnerLayout;
	}

	/**
	 * Fills the inflated header layout; subclasses bind their views here.
	 */
	public void setupInnerViewElements(ViewGroup parent, View view) {
	}
}
