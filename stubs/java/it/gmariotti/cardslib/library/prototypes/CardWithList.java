/*
 * Stand-in for the card library's CardWithList, which no registry serves: a card with a header and
 * one row per child, each row inflated from getChildLayoutId() and filled by setupChildView.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {
	/**
	 * Only the click listener is declared here, while the library's ListObject also carries
	 * members such as getObjectId and its swipe settings.
	 */
	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		protected Card mParentCard;
		protected OnItemClickListener mOnItemClickListener;

		public DefaultListObject(Card parentCard) {
			mParentCard = parentCard;
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mOnItemClickListener = listener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}
	}

	protected List<ListObject> mChildren = new ArrayList<ListObject>();

	public CardWithList(Context context) {
		super(context);
	}

	public void init() {
		mCardHeader = initCardHeader();
		List<ListObject> children = initChildren();
		mChildren = children != null ? children : new ArrayList<ListObject>();
		initCard();
	}

	protected abstract CardHeader initCardHeader();

	protected abstract List<ListObject> initChildren();

	protected abstract void initCard();

	public abstract int getChildLayoutId();

	public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

	public List<ListObject> getChildren() {
		return mChildren;
	}

	@Override
	public void render(ViewGroup cardView) {
		super.render(cardView);
		LinearListView list = new LinearListView(getContext());
		cardView.addView(list);
		list.setCard(this);
	}
}
