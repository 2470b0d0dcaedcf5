/*
 * Feeds the home screen's RecyclerView from HomeSection.Item rows, mapping each row's type string
 * to a header, group title, search box or item card. Colours in bind come from the darkTheme flag
 * fixed at construction, and the header layout comes from showTabBar. Search rows send the trimmed
 * query, or null when the field is cleared, to the owning HomeSection through getSection. setItems
 * diffs a new list against the current one and then refills the same list object, and updateItem
 * rebinds one row already present.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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

import app.main.home.HomeSection;
import app.main.util.DensityUtil;
import app.main.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_GROUP = 2;
	private static final int TYPE_SEARCH = 3;
	public List<HomeSection.Item> items;
	public int itemLayout;
	public ApplicationContext context;
	public HomeSection section;
	/**
	 * Read only in onCreateViewHolder, to pick the header layout.
	 */
	public boolean showTabBar;
	/**
	 * Fixed at construction; binds pick title, subtitle, group and search text colours from it
	 * instead of asking the theme manager.
	 */
	public boolean darkTheme;
	public ResizeOptions thumbSize;
	public int titleTextSize;

	public HomeListAdapter(ApplicationContext context, HomeSection section, List<HomeSection.Item> items, int itemLayout, boolean showTabBar, boolean darkTheme) {
		super();
		this.context = context;
		this.items = items;
		this.itemLayout = itemLayout;
		this.darkTheme = darkTheme;
		this.section = section;
		this.showTabBar = showTabBar;

		// Thumbnail requests decode at 150 dp square, in pixels from DensityUtil.
		int size = DensityUtil.dpToPx(context, 150.0F);
		thumbSize = new ResizeOptions(size, size);

		// Stored as an int, so the tablet scale truncates: 13 * 1.2f is 15.6, kept as 15 dp.
		this.titleTextSize = 13;
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			this.titleTextSize *= 1.2f;
		}
	}

	public HomeSection.Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * The row is found with equals; a null list, a null item or a missing item does nothing. With
	 * no payload overload of onBindViewHolder, the payload still triggers a full rebind of that
	 * row.
	 */
	public void updateItem(HomeSection.Item item) {
		if (items == null || item == null) return;

		int index = items.indexOf(item);
		if (index >= 0) {
			notifyItemChanged(index, item);
		}
	}

	/**
	 * Dispatches the diff between the new list and the current contents first, then clears and
	 * refills the existing list object, so the list the caller passed to the constructor is the
	 * one changed.
	 */
	public void setItems(List<HomeSection.Item> items) {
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
		// A null or unrecognised type becomes TYPE_ITEM, so such rows are drawn as item cards.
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
		// Must test the same strings as getItemViewType, or the casts below would meet a holder of
		// another kind.
		if (item.type != null && item.type.equals("_HEADER")) {
			// header
		} else if (item.type != null && item.type.equals("_GROUP")) {
			// group
			GroupViewHolder groupHolder = (GroupViewHolder) holder;
			groupHolder.title.setText(item.title);
			// Both branches set a colour so a recycled holder never keeps the previous one.
			if (this.darkTheme) {
				groupHolder.title.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_dark_title));
			} else {
				groupHolder.title.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_light_title));
			}
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			// search
			SearchViewHolder searchHolder = (SearchViewHolder) holder;
			// The clear icon sits on the leading edge: left in right-to-left layouts, right
			// otherwise.
			if (this.context.isRightToLeft()) {
				searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
			} else {
				searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}
			// Replaced on every bind, so a recycled holder keeps a single listener. On the search
			// key the text is trimmed and sent to the section's onSearch before the keyboard is
			// hidden; for example "  dua " is sent as "dua". Other actions return false and keep
			// their default handling.
			searchHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						getSection(HomeListAdapter.this).onSearch(v.getText().toString().trim());
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchHolder.searchEdit.getWindowToken(), 0);
						handled = true;
					}
					return handled;
				}
			});
			// Clearing the field reports a null query to the section, not an empty string.
			searchHolder.searchEdit.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
					getSection(HomeListAdapter.this).onSearch(null);
				}
			});
			if (this.darkTheme) {
				searchHolder.searchEdit.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_dark_title));
			} else {
				searchHolder.searchEdit.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_light_title));
			}
		} else {
			// item
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.titleView.setText(item.title);
			// Subtitles use the footer colour of the same theme as the title.
			if (this.darkTheme) {
				itemHolder.titleView.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_dark_title));
				itemHolder.subtitleView.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_dark_footer));
			} else {
				itemHolder.titleView.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_light_title));
				itemHolder.subtitleView.setTextColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_light_footer));
			}
			itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
			if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
				itemHolder.titleView.setTypeface(null, Typeface.BOLD);
			}

			// TextUtils.isEmpty treats null and "" alike, so both hide the subtitle; visibility is
			// set in both branches because holders are reused.
			if (TextUtils.isEmpty(item.subtitle)) {
				itemHolder.subtitleView.setVisibility(View.GONE);
			} else {
				itemHolder.subtitleView.setVisibility(View.VISIBLE);
				itemHolder.subtitleView.setText(item.subtitle);
			}

			// The selection branch below always runs afterwards and either replaces this text with
			// a check mark or hides the badge.
			if (item.icon == null) {
				itemHolder.badge.hide(false);
			} else {
				itemHolder.badge.setBadgeText(item.icon);
			}
			// Both branches set a background so a recycled row drops its previous selected state.
			if (item.selected) {
				itemHolder.badge.setBadgeText("√");
				itemHolder.root.setBackgroundColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.home_item_background_selected));
			} else {
				itemHolder.badge.hide(false);
				itemHolder.root.setBackgroundColor(this.context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.home_item_background));
			}

			// image
			List<ImageRequest> imageRequests = new ArrayList<>();
			// Each URI becomes a request resized to thumbSize; one that throws while building is
			// logged and skipped, leaving the rest usable.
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
			// With no usable image, the thumb is cleared and hidden, as a new row has it.
			if (requests.length > 0) {
				// Fresco shows the first request in the array that is available; the holder's old
				// controller is handed over so it can be reused when the row is recycled.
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
		// Which header layout is used depends on showTabBar, which is fixed at construction.
		if (viewType == TYPE_HEADER) {
			View headerView;
			if (showTabBar) {
				headerView = LayoutInflater.from(parent.getContext())
						.inflate(com.quran.app.ramadan_kareem.R.layout.home_list_header_footer, parent, false);
			} else {
				headerView = LayoutInflater.from(parent.getContext())
						.inflate(com.quran.app.ramadan_kareem.R.layout.home_list_header_footer_notabbar, parent, false);
			}
			return new HeaderViewHolder(headerView);
		} else if (viewType == TYPE_GROUP) {
			// The group tag colour comes from the theme manager once, when the holder is created,
			// unlike the bind-time colours, which come from darkTheme.
			View groupView = LayoutInflater.from(parent.getContext())
					.inflate(com.quran.app.ramadan_kareem.R.layout.explore_home_list_group, parent, false);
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
			// Theme colours replace the resource colours the ItemViewHolder constructor gave the
			// badge.
			itemViewHolder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackground());
			itemViewHolder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
			return itemViewHolder;
		}
	}

	/**
	 * The anonymous search listeners call this, so the section is read from the adapter when the
	 * event fires rather than when the row was bound.
	 */
	public static HomeSection getSection(HomeListAdapter adapter) {
		return adapter.section;
	}

	/**
	 * Holds the search field; its listeners, clear-icon side and text colour are set on each bind.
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
			root = (RelativeLayout) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_root);
			card=v.findViewById(com.quran.app.ramadan_kareem.R.id.card_view);
			titleView = (TextView) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_title);
			subtitleView = (TextView) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_subtitle);
			thumb = (SimpleDraweeView) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_thumb);
			thumbWrap = (LinearLayout) v.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_thumb_wrap);

			// The badge is bound to thumbWrap, so it is drawn over the thumbnail area with zero
			// padding and offset and no shadow; its resource colours are replaced by theme colours
			// in onCreateViewHolder.
			badge = new q.rorbin.badgeview.QBadgeView(v.getContext())
					.setBadgePadding(0.0F, true)
					.setBadgeTextSize(17.0F, true)
					.setBadgeTextColor(v.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_text_color))
					.setBadgeBackgroundColor(v.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_bg_color))
					.setShowShadow(false)
					.setGravityOffset(0.0F, 0.0F, true)
					.bindTarget(thumbWrap);
		}
	}
}
