/*
 * Stand-in for the card library's LinearListView, which no registry serves: a vertical list of a
 * CardWithList's rows; a click on a row reaches that child's OnItemClickListener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setCard(CardWithList card) {
		removeAllViews();
		for (int i = 0; i < card.getChildren().size(); i++) {
			final int position = i;
			final CardWithList.ListObject child = card.getChildren().get(i);
			View row = LayoutInflater.from(getContext()).inflate(card.getChildLayoutId(), this, false);
			final View shown = card.setupChildView(position, child, row, this);
			shown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (child.getOnItemClickListener() != null) {
						child.getOnItemClickListener().onItemClick(LinearListView.this, view, position, child);
					}
				}
			});
			addView(shown);
		}
	}
}
