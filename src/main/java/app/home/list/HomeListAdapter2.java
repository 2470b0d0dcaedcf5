/*
 * Shows a list of HomeSection items as three kinds of rows: a header, a group title, or an item
 * with a title, a thumbnail and a check badge. getItemViewType and onBindViewHolder classify an
 * item the same way from item.type ("_HEADER" gives 0, "_GROUP" gives 2, anything else including
 * null gives 1), and the holder casts in onBindViewHolder depend on onCreateViewHolder using those
 * same codes. setItems diffs the new list against the current one and then copies it into the same
 * list object, so the list passed to the constructor must be mutable.
 */
package app.home.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.quran.app.ramadan_kareem.R;

import app.main.home.HomeSection;
import app.main.util.DensityUtil;
import app.main.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    public List<HomeSection.Item> items;
    public int itemLayoutId;
    public ResizeOptions resizeOptions;
    public int titleTextSize;

    public HomeListAdapter2(ApplicationContext context, List<HomeSection.Item> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        // 150 dp is converted to pixels and used as both width and height, so Fresco decodes
        // thumbnails near that size; at a density of 2.0 this gives 300 x 300 px.
        int targetWidth = DensityUtil.dpToPx(context, 150.0f);
        this.resizeOptions = new ResizeOptions(targetWidth, targetWidth);

        // titleTextSize is an int, so on tablets 13 * 1.2f = 15.6 is narrowed back to 15 by the
        // compound assignment.
        this.titleTextSize = 13;
        boolean is_tablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (is_tablet) {
            this.titleTextSize *= 1.2f;
        }
    }

    /**
     * Follows List.get, so a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public HomeSection.Item getItem(int position) {
        return items.get(position);
    }

    public List<HomeSection.Item> getItems() {
        return items;
    }

    /**
     * indexOf matches by equals and finds only the first match. The item is passed as the change
     * payload, but since only the two-argument bind is overridden, RecyclerView's default runs a
     * full rebind of that row.
     */
    public void updateItem(HomeSection.Item item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if (position >= 0) {
                notifyItemChanged(position, item);
            }
        }
    }

    /**
     * The diff is computed on the calling thread against the current contents and its
     * notifications are dispatched first. The list is then refilled in place before RecyclerView's
     * next layout pass reads it.
     */
    public void setItems(final List<HomeSection.Item> newItems) {
        //DiffUtils
        DiffUtil.calculateDiff(new HomeDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        HomeSection.Item item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeSection.Item item = items.get(position);
        // Header rows have no per-item data to bind, so their inflated layout is shown unchanged.
        if (item.type != null && item.type.equals("_HEADER")) {

        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            groupHolder.titleView.setText(item.title);
        } else {
            ItemViewHolder ivh = (ItemViewHolder) holder;
            ivh.titleView.setText(item.title);

            // The colour is set on every bind because a recycled view keeps whatever colour it had
            // last.
            if (context.themeManager.isDarkTheme()) {
                ivh.titleView.setTextColor(context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_dark_title));
            } else {
                ivh.titleView.setTextColor(context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.theme_light_title));
            }

            // Units are dip, so the 13 or 15 from the constructor scales with screen density.
            ivh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            boolean is_tablet = context.getResources().getBoolean(R.bool.is_tablet);
            if (is_tablet) {
                ivh.titleView.setTypeface(null, Typeface.BOLD);
            }

            //check if checbox should be checked
            if (item.selected) {
                // A selected item shows the check badge and the selected background. Otherwise the
                // badge is hidden and the normal background is restored, which clears state left
                // on a recycled view.
                ivh.badge.setBadgeText("√");
                ivh.rootView.setBackgroundColor(context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.home_item_background_selected));
            } else {
                ivh.badge.hide(false);
                ivh.rootView.setBackgroundColor(context.getResources().getColor(com.quran.app.ramadan_kareem.R.color.home_item_background));
            }

            // Each URL becomes its own request with the shared resize options. A URL that fails to
            // parse or build is logged and skipped, so the remaining URLs are still tried.
            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
            if (item.images != null && item.images.size() > 0) {
                for (String url : item.images) {
                    try {
                        imageRequests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(resizeOptions)
                                .build());
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
            ImageRequest[] requests = imageRequests.toArray(
                    new ImageRequest[imageRequests.size()]);

            // With no usable image, the thumbnail is cleared and hidden, as a new row has it.
            if (requests.length > 0) {
                // Fresco tries the requests in order and displays the first image that can be
                // obtained. Passing the old controller lets a recycled view reuse it instead of
                // building from scratch.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(ivh.thumbView.getController())
                        .build();
                ivh.thumbView.setController(controller);
                ivh.thumbView.setVisibility(View.VISIBLE);
            } else {
                ivh.thumbView.setController(null);
                ivh.thumbView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These view-type codes must match the values returned by getItemViewType.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(com.quran.app.ramadan_kareem.R.layout.home_list_header_footer, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(com.quran.app.ramadan_kareem.R.layout.explore_home_list_group, parent, false);
            // The group tag is coloured once, when the holder is created, not on each bind.
            View tag = v.findViewById(com.quran.app.ramadan_kareem.R.id.group_title_tag);
            tag.setBackgroundColor(context.themeManager.getGroupTagColor());

            return new GroupViewHolder(v);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);
            ItemViewHolder holder = new ItemViewHolder(itemView);
            // The theme's badge colours are applied after the constructor's resource colours and
            // so replace them.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackground());
            holder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return holder;
        }
    }

    /**
     * Holds no child views, because header rows bind nothing.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {


        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(com.quran.app.ramadan_kareem.R.id.group_title);
        }
    }

    /**
     * The layout given as itemLayoutId must contain the home_item_root, title, thumb and
     * thumb_wrap ids with these view types, or the casts here fail.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public TextView titleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public ItemViewHolder(View root) {
            super(root);
            rootView = (RelativeLayout) root.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_root);
            titleView = (TextView) root.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_title);
            thumbView = (SimpleDraweeView) root.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_thumb);
            thumbWrap = (LinearLayout) root.findViewById(com.quran.app.ramadan_kareem.R.id.home_item_thumb_wrap);

            // The badge is attached to the thumbnail wrapper rather than the row root, with no
            // padding, shadow or offset. It starts out showing the check mark until a bind hides
            // it or keeps it.
            badge = new q.rorbin.badgeview.QBadgeView(root.getContext())
                    .setBadgePadding(0.0f, true)
                    .setBadgeTextSize(17.0f, true)
                    .setBadgeTextColor(root.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(root.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0f, 0.0f, true)
                    .bindTarget(thumbWrap);
            badge.setBadgeText("√");
            badge.setBadgeTextColor(root.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(root.getContext().getResources().getColor(com.quran.app.ramadan_kareem.R.color.explore_badge_bg_color));
        }
    }
}
