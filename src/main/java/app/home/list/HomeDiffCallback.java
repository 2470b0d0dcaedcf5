package app.home.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.main.home.HomeSection;

/**
 * Compares the rows of a home or explore list: a row is the same row when its type and title are,
 * and unchanged when its subtitle, icon, selection and images are too.
 */
public class HomeDiffCallback extends DiffUtil.Callback {
	private final List<HomeSection.Item> newItems;
	private final List<HomeSection.Item> oldItems;

	public HomeDiffCallback(List<HomeSection.Item> newItems, List<HomeSection.Item> oldItems) {
		this.newItems = newItems;
		this.oldItems = oldItems;
	}

	@Override
	public int getOldListSize() {
		return oldItems.size();
	}

	@Override
	public int getNewListSize() {
		return newItems.size();
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		HomeSection.Item oldItem = oldItems.get(oldItemPosition);
		HomeSection.Item newItem = newItems.get(newItemPosition);
		return Objects.equals(oldItem.type, newItem.type) && Objects.equals(oldItem.title, newItem.title);
	}

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		HomeSection.Item oldItem = oldItems.get(oldItemPosition);
		HomeSection.Item newItem = newItems.get(newItemPosition);
		return Objects.equals(oldItem.subtitle, newItem.subtitle) && Objects.equals(oldItem.icon, newItem.icon)
				&& oldItem.selected == newItem.selected && Objects.equals(oldItem.images, newItem.images);
	}
}
