/*
 * Stand-in for the card library's Card, which no registry serves: a card with a header, drawn
 * into a CardViewNative.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Card {
	protected Context mContext;
	protected CardHeader mCardHeader;

	public Card(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Adds the header's layout, set up by the header, to the card view.
	 */
	public void render(ViewGroup cardView) {
		if (mCardHeader != null) {
			View header = LayoutInflater.from(mContext).inflate(mCardHeader.getInnerLayout(), cardView, false);
			cardView.addView(header);
			mCardHeader.setupInnerViewElements(cardView, header);
		}
	}
}
