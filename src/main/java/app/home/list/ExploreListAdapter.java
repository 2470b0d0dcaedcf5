/*
 * Feeds a RecyclerView from a list of HomeSection.Item rows, turning each row's type string into
 * one of four view types: header, group title, search box or item card. getItemViewType and
 * onBindViewHolder test the same strings in the same order, so the holder cast during a bind is
 * the kind onCreateViewHolder inflated for that position. Item cards show a title, a badge drawn
 * over the thumbnail area and a Fresco thumbnail chosen from the row's image URIs. The list passed
 * to the constructor is kept and edited in place by setItems, and updateItem only rebinds a row
 * already in it.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.quran.app.ramadan_kareem.R;

import app.main.home.ExploreSection;
import app.main.home.HomeSection;
import app.main.util.DensityUtil;
import app.main.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_GROUP = 2;
	private static final int TYPE_SEARCH = 3;
	/**
	 * Shared with the caller: setItems clears and refills this same object instead of replacing
	 * it, and getItems hands it back out.
	 */
	public List<HomeSection.Item> items;
	public int itemLayout;
	public ApplicationContext context;
	public ExploreSection section;
	/**
	 * Decode size for every thumbnail request, built once in the constructor so each bind reuses
	 * it.
	 */
	public ResizeOptions thumbSize;
	/**
	 * Title size in dp, fixed in the constructor and applied on every item bind.
	 */
	public int titleTextSize;

	public ExploreListAdapter(ApplicationContext context, ExploreSection section, List<HomeSection.Item> items, int itemLayout) {
		super();
		this.context = context;
		this.items = items;
		this.itemLayout = itemLayout;
		this.section = section;

		// Thumbnails are decoded at 150 dp square, converted to pixels for this screen by
		// DensityUtil.
		int size = DensityUtil.dpToPx(context, 150.0F);
		thumbSize = new ResizeOptions(size, size);

		// The field is an int, so the tablet scale truncates: 13 * 1.2f is 15.6, stored as 15.
		this.titleTextSize = 13;
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			this.titleTextSize *= 1.2f;
		}
	}

	public HomeSection.Item getItem(int position) {
		return items.get(position);
	}

	public List<HomeSection.Item> getItems() {
		return items;
	}

	/**
	 * The row is found with equals, so the item or an equal one must already be in the list; a
	 * null list, a null item or a missing item does nothing. No payload overload of
	 * onBindViewHolder is defined, so the payload still leads to a full rebind of the row.
	 */
	public void updateItem(HomeSection.Item item) {
		if (items == null || item == null) return;

		int index = items.indexOf(item);
		if (index >= 0) {
			notifyItemChanged(index, item);
		}
	}

	public void setItems(List<HomeSection.Item> items) {
		// The diff between the new list and the current contents is dispatched first; only then is
		// the existing list object cleared and refilled in place.
		DiffUtil.calculateDiff(new HomeDiffCallback(items, this.items)).dispatchUpdatesTo(this);
		this.items.clear();
		this.items.addAll(items);
	}

	@Override
	public int getItemCount() {
		// A null list reports zero rows instead of throwing.
		return items != null ? items.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// A null type or any string other than the three markers falls through to TYPE_ITEM, so
		// such rows are drawn as item cards.
		HomeSection.Item item = items.get(position);
		if (item.type != null && item.type.equals("_HEADER"))
			return TYPE_HEADER;
		else if (item.type != null && item.type.equals("_GROUP"))
			return TYPE_GROUP;
		else if (item.type != null && item.type.equals("_SEARCH"))
			return TYPE_SEARCH;
		return TYPE_ITEM;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		HomeSection.Item item = items.get(position);
		// These branches must stay in step with getItemViewType; if only one changed, the casts
		// below would meet a holder of another kind.
		if (item.type != null && item.type.equals("_HEADER")) {
			// header
		} else if (item.type != null && item.type.equals("_GROUP")) {
			// group
			GroupViewHolder groupHolder = (GroupViewHolder) holder;
			groupHolder.title.setText(item.title);
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			// search
			SearchViewHolder searchHolder = (SearchViewHolder) holder;
			// The clear icon goes on the leading edge of the text: left for right-to-left layouts,
			// right otherwise.
			if (this.context.isRightToLeft()) {
				searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
			} else {
				searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}
			// The listener is replaced on each bind, so a recycled holder never stacks listeners.
			// Only the search key is consumed, and it just hides the soft keyboard; other actions
			// return false and keep their default handling.
			searchHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchHolder.searchEdit.getWindowToken(), 0);
						handled = true;
					}
					return handled;
				}
			});
			searchHolder.searchEdit.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {

				}
			});
		} else {
			// item
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.titleView.setText(item.title);
			// Colour follows the theme manager's state at bind time, so rebinding picks up a theme
			// change.
			if (this.context.themeManager.isDarkTheme()) {
				itemHolder.titleView.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_dark_title));
			} else {
				itemHolder.titleView.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_light_title));
			}
			itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
			// Bold is set only on tablets; the flag is a resource that does not change at run
			// time.
			if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
				itemHolder.titleView.setTypeface(null, Typeface.BOLD);
			}

			// The selection branch below always runs afterwards and overwrites this text with a
			// check mark or an empty string.
			if (item.icon == null) {
				itemHolder.badge.hide(false);
			} else {
				itemHolder.badge.setBadgeText(item.icon);
			}
			if (item.selected) {
				itemHolder.badge.setBadgeText("√");
				itemHolder.root.setBackgroundColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.home_item_background_selected));
			} else {
				itemHolder.badge.setBadgeText("");
				itemHolder.root.setBackgroundColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.home_item_background));
			}

			// image
			List<ImageRequest> imageRequests = new ArrayList<>();
			// Each URI becomes a request resized to thumbSize; one that throws while building is
			// logged and skipped, so one bad URI does not drop the others.
			if (item.images != null && item.images.size() > 0) {
				for (String uri : item.images) {
					try {
						ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
								Uri.parse(uri))
								.setProgressiveRenderingEnabled(false)
								.setResizeOptions(thumbSize).build();
						imageRequests.add(request);
					} catch (Exception ex) {
						ErrorLogger.logException(ex);
					}
				}
			}
			ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
			// When no request was built, the thumb is cleared and hidden, as a new row has it.
			if (requests.length > 0) {
				// Fresco shows the first request in the array that is available; handing over the
				// holder's old controller lets it be reused when the row is recycled.
				DraweeController controller = Fresco
						.newDraweeControllerBuilder()
						.setFirstAvailableImageRequests(requests, false)
						.setAutoPlayAnimations(false)
						.setOldController(itemHolder.thumb.getController())
						.build();
				itemHolder.thumb.setController(controller);
				itemHolder.thumb.setVisibility(View.VISIBLE);
			} else {
				itemHolder.thumb.setController(null);
				itemHolder.thumb.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflation happens once per holder, so colours set in this method stay with the holder
		// and are not reapplied on bind.
		if (viewType == TYPE_HEADER) {
			View headerView = LayoutInflater.from(parent.getContext())
					.inflate(com.quran.app.ramadan_kareem.R.layout.home_list_header_footer, parent, false);
			return new HeaderViewHolder(headerView);
		} else if (viewType == TYPE_GROUP) {
			View groupView = LayoutInflater.from(parent.getContext())
					.inflate(com.quran.app.ramadan_kareem.R.layout.explore_home_list_group, parent, false);
			// The group tag colour comes from the theme manager and is set only when the holder is
			// created.
			View tagView = groupView.findViewById(com.quran.app.ramadan_kareem.R.id.group_title_tag);
			tagView.setBackgroundColor(this.context.themeManager.getGroupTagColor());
			return new GroupViewHolder(groupView);
		} else if (viewType == TYPE_SEARCH) {
			View searchView = LayoutInflater.from(parent.getContext())
					.inflate(com.quran.app.ramadan_kareem.R.layout.explore_home_list_search, parent, false);
			return new SearchViewHolder(searchView);
		} else {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(itemLayout, parent, false);
			ItemViewHolder itemViewHolder = new ItemViewHolder(v);
			// These theme colours replace the resource colours the ItemViewHolder constructor gave
			// the badge.
			itemViewHolder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackground());
			itemViewHolder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
			return itemViewHolder;
		}
	}

	/**
	 * Holds the search field; its listeners and clear-icon side are set on each bind.
	 */
	public static class SearchViewHolder extends RecyclerView.ViewHolder {
		public ClearableEditText searchEdit;

		public SearchViewHolder(View v) {
			super(v);
			searchEdit = (ClearableEditText) v.findViewById(com.quran.app.ramadan_kareem.R.id.search_edittext);
		}
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View v) {
			super(v);
		}
	}

	public static class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView title;

		public GroupViewHolder(View v) {
			super(v);
			title = (TextView) v.findViewById(com.quran.app.ramadan_kareem.R.id.group_title);
		}
	}

	/**
	 * Looks up the item card's views by id and attaches a badge to the thumbnail wrapper.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout root;
		public MaterialCardView card;
		public SimpleDraweeView thumb;
		public LinearLayout thumbWrap;
		public TextView titleView;
		public TextView subtitleView;
		public q.rorbin.badgeview.Badge badge;

		public ItemViewHolder(View v) {
			super(v);
			card=v.findViewById(com.quran.app.ramadan_kareem.R.id.card_view);
			root = (RelativeLayout) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_root);
			titleView = (TextView) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_title);
			subtitleView = (TextView) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_subtitle);
			thumb = (SimpleDraweeView) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_thumb);
			thumbWrap = (LinearLayout) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_thumb_wrap);

			// The badge is bound to thumbWrap, so it is drawn over the thumbnail area with zero
			// padding and offset and no shadow.
			badge = new q.rorbin.badgeview.QBadgeView(v.getContext())
					.setBadgePadding(0.0F, true)
					.setBadgeTextSize(17.0F, true)
					.setBadgeTextColor(v.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_text_color))
					.setBadgeBackgroundColor(v.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_bg_color))
					.setShowShadow(false)
					.setGravityOffset(0.0F, 0.0F, true)
					.bindTarget(thumbWrap);
			// Repeats the resource colours after binding; onCreateViewHolder then overrides both
			// with theme colours.
			badge.setBadgeTextColor(v.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_text_color));
			badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_bg_color));
		}
	}
}
