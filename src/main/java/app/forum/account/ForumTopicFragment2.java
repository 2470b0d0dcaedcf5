/*
 * Shows one forum module's topics as an endless list, taking the source (a forum's pages,
 * subscriptions, participated, unread, timeline, a user's started or replied topics, or a search)
 * from the display mode in its arguments. onActivityCreated builds the list, header, footer and
 * action button, then starts a TopicLoadTask. That task fetches in the background, and its
 * onPostExecute turns the data into ForumItem rows, appends them to ForumTopicAdapter and advances
 * pageOffset. Scrolling to the end, refresh, pull-to-refresh and a new-topic result start further
 * tasks, guarded by the shared loading, hasMore and loadTask state. Taps open a subforum through
 * the parent fragment or pass a topic to the host activity.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.quran.app.ramadan_kareem.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.forum.common.ForumEnums;
import app.forum.common.ForumEnums.AnalyticsEvent;
import app.forum.common.ForumEnums.DisplayMode;
import app.forum.data.model.ForumAccountData;
import app.forum.data.model.ForumInfo;
import app.forum.data.model.ForumItem;
import app.forum.data.model.ForumItem.ItemType;
import app.forum.data.model.ForumTopicData;
import app.forum.util.ColorUtils;
import app.forum.util.DateUtils;
import app.forum.service.ForumService;
import app.forum.support.BaseTask;
import app.forum.support.MenuIconTinter;
import app.forum.support.ThemeColors;
import app.main.service.forum.TaskResult;
import app.main.util.DensityUtil;
import app.main.util.ErrorLogger;

/**
 * Implements the search-view, pull-to-refresh and scroll callbacks itself, so the listeners
 * registered in setupSearchView, onViewCreated and onActivityCreated all route back to methods of
 * this fragment.
 */
public class ForumTopicFragment2 extends Fragment implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	public ApplicationContext appContext;
	/**
	 * Account state for moduleId, fetched in onActivityCreated; its signed-in, guest-search and
	 * read-tracking flags drive row colors, menu visibility and where the new-topic button leads.
	 */
	public ForumAccountData userSession;
	public Module module;
	/**
	 * Read from ARG_MODULE_ID and passed to every forum service call and every Intent this
	 * fragment starts.
	 */
	public long moduleId;
	/**
	 * Set only when ARG_FORUM_ID is present; used by Browse mode fetches and handed to the
	 * new-topic screen.
	 */
	public String forumId;
	public int initialOffset = 0;

	public TextView emptyView;
	/**
	 * The current or last page load; null until the first load, which lets onActivityCreated tell
	 * a fresh fragment from one whose view is being rebuilt.
	 */
	public TopicLoadTask loadTask;
	public ForumTopicAdapter topicAdapter;
	/**
	 * Posts the delayed stop of the pull-to-refresh indicator in onRefresh.
	 */
	public final Handler handler = new Handler();

	public MainActivity mainActivity;
	public View headerView;
	/**
	 * 1 when a spacer header is added to the list, else 0; a list position minus this gives the
	 * adapter position. Example: with a header, tapping list position 3 reads adapter item 2.
	 */
	public int headerCount;
	public View footerView;
	/**
	 * True while further pages may exist; cleared when a page comes back short or the mode is not
	 * paged, which also removes the loading footer.
	 */
	public boolean hasMore = true;
	/**
	 * Set from TopicLoadTask.onPreExecute until its onPostExecute finishes, so the scroll listener
	 * does not start a second load meanwhile.
	 */
	public boolean loading = false;
	public FloatingActionButton fabButton;
	/**
	 * True only in Browse mode, assigned in onCreateOptionsMenu; scroll gestures hide or show the
	 * button only while it is set.
	 */
	public boolean showFab = false;
	public MultiSwipeRefreshLayout swipeLayout;

	/**
	 * Index of the last page loaded; -1 means none, so the next request asks for page pageOffset +
	 * 1 = 0. Each successful load advances it by one.
	 */
	public int pageOffset = -1;
	/**
	 * Page size sent with every paged request, and the threshold TopicLoadTask uses to detect the
	 * last page.
	 */
	public int pageSize = 20;
	public ObservableListView listView;
	public SearchView searchView;
	public MenuItem searchMenuItem = null;
	public String userId;
	public String userName;
	public String searchQuery;
	public DisplayMode displayMode;
	public OnForumSelectedListener forumSelectedListener;

	/**
	 * Implemented by the host activity, which onAttach enforces; it receives the module, forum and
	 * topic ids of a tapped topic row.
	 */
	public interface OnForumSelectedListener {
		public void onForumSelected(Long moduleId, String forumId, String topicId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// mainActivity stays null under any other host, which turns off the toolbar hiding in
		// onUpOrCancelMotionEvent.
		if (getActivity() instanceof MainActivity) {
			this.mainActivity = (MainActivity) getActivity();
		}
		// The application context is cast to ApplicationContext, which supplies the theme, module,
		// forum service, analytics and toolbar managers used throughout this class.
		this.appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			this.forumSelectedListener = (OnForumSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.forum_topic_card, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		// Pull-to-refresh calls back into onRefresh on this fragment.
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// Push the refresh indicator below the action bar and the app bar search
		int topOffset = getActionBarHeight() + DensityUtil.dpToPx(getContext(), 50.0F);
		// Start and end positions both add topOffset to their dimension margins; for example the
		// start is the start margin plus the action bar height plus 50 dp.
		swipeLayout.setProgressViewOffset(false, startMargin + topOffset, topOffset + endMargin);
		// Both the list and the empty text are registered, so the pull gesture works whether rows
		// or the empty message is showing.
		swipeLayout.setSwipeableChildren(R.id.list, R.id.empty);
		if (appContext.themeManager.isDarkTheme()) {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An ArrayAdapter for forum and topic rows.
	 */
	public class ForumTopicAdapter extends ArrayAdapter<ForumItem> {

		public ApplicationContext appContext;
		public int layoutResId;
		public LayoutInflater inflater;

		/**
		 * resource is only passed to ArrayAdapter; getView inflates its own layouts, picking the
		 * dark or light forum card from the theme for forum rows and using layoutResId, chosen by
		 * the caller, for topic rows.
		 */
		public ForumTopicAdapter(Context context, int resource, List<ForumItem> topics, int layoutResId) {
			super(context, resource, topics);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// Two row kinds, forum and topic, so the list recycles a convertView only between rows
			// of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns the row's ItemType ordinal; the list view needs this below getViewTypeCount,
			// and getView compares it with ItemType.Forum to choose its branch.
			return topicAdapter.getItem(position).type.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Forum rows bind just a title and icon. Since recycling is per view type, a
			// convertView here came from this branch and carries a holder with the browse fields
			// filled.
			if (getItemViewType(position) == ItemType.Forum.ordinal()) {
				try {
					final ViewHolder holder;
					// A new row is inflated and its child views are looked up once and kept as the
					// tag; recycled rows reuse that tag and skip findViewById.
					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}
						holder = new ViewHolder();

						holder.browseIcon = (ImageView) convertView.findViewById(R.id.icon);
						holder.browseTitle = (TextView) convertView.findViewById(R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					ForumItem forumItem = topicAdapter.getItem(position);
					holder.browseTitle.setText(forumItem.forumName);
					if (appContext.themeManager.isDarkTheme()) {
						// The normal title color is used when read tracking is off, the user is
						// signed out, or the forum is read; only an unread forum under tracking
						// gets the footer color. Example: signed in, tracking on, isRead false
						// gives the footer color on title and icon.
						if (!getUserSession().isReadTrackingEnabled()
								|| !getUserSession().isSignedIn() || forumItem.isRead) {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							holder.browseTitle
									.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
					} else {
						if (!getUserSession().isReadTrackingEnabled()
								|| !getUserSession().isSignedIn() || forumItem.isRead) {
							holder.browseTitle
									.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						} else {
							holder.browseTitle
									.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						}
					}
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
				return convertView;
			} else {
				try {
					final ViewHolder holder;
					if (convertView == null) {
						// Topic rows use layoutResId, the dark or light card picked when
						// TopicLoadTask created the adapter.
						convertView = inflater.inflate(layoutResId, null, false);
						holder = new ViewHolder();

						holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
						holder.replyCount = (TextView) convertView.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
						holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
						holder.likeCount = (TextView) convertView.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
						holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
						holder.viewCount = (TextView) convertView.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
						holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
						holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
						holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
						holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
						holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					ForumItem forumItem = topicAdapter.getItem(position);
					if (appContext.themeManager.isDarkTheme()) {
						// Same read rule as forum rows, applied to the topic title only; the
						// metadata texts below use the footer color in every case.
						if (!getUserSession().isReadTrackingEnabled()
								|| !getUserSession().isSignedIn() || forumItem.isRead) {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							holder.topicTitle
									.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
					} else {
						if (!getUserSession().isReadTrackingEnabled()
								|| !getUserSession().isSignedIn() || forumItem.isRead) {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						} else {
							holder.topicTitle
									.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						}
					}
					// The strike flag is set or cleared on every bind, because a recycled view may
					// still carry it from an earlier row.
					if (forumItem.isStrikeThrough) {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}

					holder.topicTitle.setText(forumItem.title);

					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// The author text falls back from authorName to displayName to fallbackName,
					// and is blanked when all three are null so a recycled row does not keep an
					// old name.
					String authorName = forumItem.authorName;
					if (authorName == null) {
						authorName = forumItem.displayName;
					}
					if (authorName == null) {
						authorName = forumItem.fallbackName;
					}
					if (authorName == null) {
						holder.topicAuthor.setText("");
					} else {
						holder.topicAuthor.setText(authorName);
					}

					// Each counter and its icon are hidden when the count is 0 or less. The like
					// counter also toggles breaker3, the separator beside it.
					if (forumItem.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(forumItem.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					if (forumItem.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(forumItem.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					if (forumItem.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(forumItem.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// The created date is preferred; lastPostDate is the fallback.
					Date topicDate = forumItem.createdDate;
					if (topicDate == null) {
						topicDate = forumItem.lastPostDate;
					}

					if (topicDate != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						Date currentDate = new Date();
						// A date on the same day as now, as DateUtils.isSameDay judges it, is
						// shown relative; any other date is shown formatted. Both use the device's
						// default time zone.
						if (DateUtils.isSameDay(topicDate, currentDate)) {
							holder.topicTime.setText(DateUtils.formatRelative(this.appContext, topicDate,
									TimeZone.getDefault()));
						} else {
							holder.topicTime
									.setText(DateUtils.formatDate(this.appContext, topicDate, TimeZone.getDefault()));
						}
					} else {
						// Without a date the time view stays visible but empty, and the separator
						// count below still counts it as present.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}

					// A preview line is shown only when shortContent is non-null and non-empty.
					if (forumItem.shortContent != null && forumItem.shortContent.length() > 0) {
						holder.shortContent.setText(forumItem.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					// A non-empty avatarUrl is parsed into a Uri for the SimpleDraweeView;
					// otherwise a bundled default avatar that matches the theme is set.
					if (forumItem.avatarUrl != null && forumItem.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(forumItem.avatarUrl);
						holder.userIcon.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}
					if (forumItem.isClosed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}

					if (forumItem.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}
					if (forumItem.isAnnouncement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// Separators are reset to hidden, then shown by how many of reply count, view
					// count and time are visible. Three shows both; two shows breaker only when
					// reply and view are visible and time is gone, otherwise breaker2; one or none
					// leaves both hidden. Example: views 0, replies 5, time shown gives 2, so only
					// breaker2 appears.
					holder.breaker.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);
					int breakerCount = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						breakerCount++;
					}
					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						breakerCount++;
					}
					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						breakerCount++;
					}
					if (breakerCount == 3) {
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (breakerCount == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE
								&& holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.topicTime.getVisibility() == View.GONE) {
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}

					// The subscribed marker follows the item's isSubscribed, which SubscribeTask
					// changes, so notifyDataSetChanged redraws it from the model.
					if (forumItem.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
				return convertView;
			}
		}

	}

	/**
	 * Per-row cache of child views kept as the row's tag; forum rows fill only browseTitle and
	 * browseIcon, topic rows fill the rest.
	 */
	public class ViewHolder {
		public TextView browseTitle;
		public ImageView browseIcon;
		public TextView topicTitle;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView breaker;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView breaker3;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView breaker2;
		public ImageView subscribeIcon;
		public TextView topicAuthor;
		public TextView shortContent;
		public TextView topicTime;
		public SimpleDraweeView userIcon;
		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView closeIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
	}

	/**
	 * Does the setup that needs both the arguments and the created view: reads the arguments,
	 * resolves module and account, adds header, button, listeners and footer, then shows an
	 * existing adapter or starts the first load. Any exception is logged and the rest of the setup
	 * is skipped.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args;
		try {
			args = getArguments();
			// Keys read are ARG_MODULE_ID, ARG_USER_NAME, ARG_USER_ID, ARG_SEARCH_QUERY,
			// ARG_DISPLAY_MODE and, when present, ARG_FORUM_ID; a null arguments Bundle throws
			// here and lands in the catch below.
			this.moduleId = args.getLong("ARG_MODULE_ID");
			this.userName = args.getString("ARG_USER_NAME");
			this.userId = args.getString("ARG_USER_ID");
			this.searchQuery = args.getString("ARG_SEARCH_QUERY");

			this.module = appContext.moduleManager.getModule(moduleId);
			this.userSession = this.appContext.forumService.getAccountData(moduleId);

			displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}

			View view = getView();
			emptyView = (TextView) view.findViewById(R.id.empty);

			listView = (ObservableListView) view.findViewById(R.id.list);

			// Under ForumSearchActivity or MainActivity an empty View is added as a header so the
			// first row clears the bars. Its height is the action bar height plus 4 dp, with 50 dp
			// more under MainActivity; e.g. MainActivity gets the action bar height plus 54 dp.
			headerCount = 0;
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;

				int minHeight = 0;
				if (getActivity() instanceof MainActivity) {
					minHeight = 50;
				}
				headerView = new View(getActivity());
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						getActionBarHeight() + DensityUtil.dpToPx(appContext, minHeight + 4));
				headerView.setLayoutParams(params);
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			// Scroll gestures reach onUpOrCancelMotionEvent, which hides or shows the button and
			// toolbar.
			listView.setScrollViewCallbacks(this);

			// Float action button
			fabButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
			try {
				// The theme's color string is parsed; a bad value throws and is logged, leaving
				// the button's default colors. The pressed color is that color passed through
				// ThemeColors.withAlpha with 0.2.
				fabButton.setColorNormal(Color.parseColor(this.appContext.themeManager.getTheme().FloatActionButtonBgColor));
				fabButton.setColorPressed(ThemeColors.withAlpha(
						Color.parseColor(this.appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// Visibility follows the current showFab, which onCreateOptionsMenu reassigns from the
			// display mode.
			if (showFab) {
				fabButton.setVisibility(View.VISIBLE);
				fabButton.show(false);
			} else {
				fabButton.setVisibility(View.GONE);
				fabButton.hide(false);
			}
			fabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Signed-out users go to sign-in; signed-in users open the new-topic screen
					// with request code 4, which onActivityResult matches to reload the list.
					if (!getUserSession().isSignedIn()) {
						Intent i = new Intent(appContext, ForumSignInActivity.class);
						i.putExtra("ARG_MODULE_ID", moduleId);
						appContext.startActivity(i);
					} else {
						Intent i = new Intent(appContext, ForumNewTopicActivity.class);
						i.putExtra("ARG_MODULE_ID", moduleId);
						i.putExtra("ARG_FORUM_ID", getForumId());
						startActivityForResult(i, 4);
					}
				}
			});

			// Both the list and the empty text start hidden; the load result decides which one
			// appears.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// A long press on a row opens the menu built in onCreateContextMenu.
			registerForContextMenu(listView);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position counts the header, so the item is read from the list itself and the
					// adapter index is position - headerCount.
					ForumItem forumItem = (ForumItem) parent.getItemAtPosition(position);
					if (forumItem.type == ItemType.Forum) {
						openForum(position - headerCount);
					} else {
						openTopicRow(position - headerCount);
					}

				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The end is reached when the last visible position is the last one in the
					// list, header and footer included. Example: 3 visible from position 18 of 21
					// gives 18 + 3 = 21, so a load starts if more pages exist, nothing is loading
					// and the previous task has finished.
					boolean loadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount);
					if (hasMore && visibleItemCount > 0 && loadMore && !isLoading()) {
						if (loadTask != null && loadTask.getStatus() == BaseTask.Status.FINISHED) {
							// A task instance runs once, so each further page needs a new
							// TopicLoadTask.
							loadTask = new TopicLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// footer hasMore
			if (hasMore) {
				// The loading footer is added as unselectable; TopicLoadTask removes it after the
				// last page and the reload paths add it back.
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}
			// A finished task means the view is being rebuilt after a load: the existing adapter
			// is reattached and the list or the empty text is shown by its count. While a task is
			// still running nothing happens here, since its onPostExecute sets the adapter. With
			// no task yet, page 0 is requested.
			if (loadTask != null) {
				if (loadTask.getStatus() == BaseTask.Status.FINISHED) {
					if (topicAdapter != null) {
						if (topicAdapter.getCount() > 0) {
							listView.setAdapter(topicAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(topicAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(topicAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new TopicLoadTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		appContext.analyticsTracker.trackScreen(AnalyticsEvent.FeedArticleView);
		// search
		TextView searchText = (TextView) getActivity().findViewById(R.id.app_bar_search);
		// The app bar search field is looked up in the activity layout and may be absent. Tapping
		// it expands the search action view, and it is shown only when the app bar manager reports
		// search mode 2.
		if (searchText != null) {
			searchText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchMenuItem.expandActionView();
				}
			});

			if (this.appContext.appBarManager.getSearchMode() == 2) {
				searchText.setVisibility(View.VISIBLE);
			} else {
				searchText.setVisibility(View.GONE);
			}
		}
		// The fragment's menu items are made visible again on every resume.
		setMenuVisibility(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Show the topic title as context menu header
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// acmi.position counts the header, so headerCount is subtracted to reach the adapter
			// item; the topic title, when non-null, becomes the menu header.
			ForumItem forumItem = topicAdapter.getItem(acmi.position - headerCount);
			String headlineSummary = forumItem.title;
			if (headlineSummary != null) {
				menu.setHeaderTitle(headlineSummary);
			}
			// Inflate custom menu
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);
			MenuItem item = menu.findItem(R.id.menu_toggle_subscribe);
			// Subscribing needs a session, so the toggle is hidden for signed-out users.
			if (!userSession.isSignedIn()) {
				item.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item events are offered to fragments in turn; only the fragment visible to the
		// user acts, and returning false lets the event pass on.
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					// The header offset is removed again before the adapter item is used.
					toggleSubscribe(acmi.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopic(acmi.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			return super.onContextItemSelected(item);
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);

			if (this.appContext.appBarManager.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			// Search is shown only when the user is signed in or guest search is allowed, and then
			// only inside MainActivity, where the action view is a SearchView that setupSearchView
			// wires to this fragment.
			if (!getUserSession().isSignedIn() && !getUserSession().isGuestSearchEnabled()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);

				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
			// The new-thread item and the floating button are both shown only in Browse mode,
			// where a forumId is known.
			newThreadItem.setVisible(displayMode == DisplayMode.Browse);

			showFab = displayMode == DisplayMode.Browse;
			if (showFab) {
				fabButton.show(false);
			} else {
				fabButton.hide(false);
			}
			// Icons are tinted white on any action bar color other than pure white, where grey600
			// is used instead.
			int barColor = ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor);

			if (barColor != Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);

				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadItem, R.color.white);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadItem, R.color.grey600);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}

			MenuItem subsMenuItem = menu.findItem(R.id.menu_toggle_subscribe);

			// The options-menu subscribe item is kept hidden; subscribing is offered per topic
			// through the context menu.
			subsMenuItem.setVisible(false);

		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// A refresh is ignored while a load is running. Otherwise Subscribed mode first resets
			// subscriptions in the forum service, then rows are cleared, hasMore and the footer
			// restored, pageOffset set back to -1 and page 0 fetched.
			if (this.loadTask == null || this.loadTask.getStatus() == BaseTask.Status.FINISHED) {
				if (this.displayMode == DisplayMode.Subscribed) {
					this.appContext.forumService.resetSubscriptions(moduleId);
				}
				if (this.topicAdapter != null) {
					this.topicAdapter.clear();
					this.topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				this.hasMore = true;
				// The footer may have been removed after a short last page, so it is re-added only
				// when none is attached.
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, false);
				}
				this.pageOffset = -1;
				this.loadTask = new TopicLoadTask();
				this.loadTask.execute();
			}
		} else if (itemId == R.id.menu_new_thread) {
			// Same sign-in check as the floating button; here the forumId field is passed
			// directly.
			if (!getUserSession().isSignedIn()) {
				Intent i = new Intent(appContext, ForumSignInActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(i);
			} else {
				Intent i = new Intent(appContext, ForumNewTopicActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				i.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(i, 4);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

		// Refresh is enabled again each time the menu is prepared.
		refreshMenuItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 4 is the new-topic screen; result code 1 from it runs the same reset and reload
		// as refresh, so the list starts again from page 0.
		if (requestCode == 4) {
			if (resultCode == 1) {
				if (this.topicAdapter != null) {
					this.topicAdapter.clear();
					this.topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				this.hasMore = true;
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, false);
				}
				this.pageOffset = -1;
				this.loadTask = new TopicLoadTask();
				this.loadTask.execute();
			}
		}
	}

	/**
	 * Returns action bar height
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		final int[] abSzAttr = new int[] { R.attr.actionBarSize };
		final TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		// Reads the theme's actionBarSize in pixels, or -1 when it cannot be resolved; recycle
		// hands the TypedArray back, so it must not be used after that.
		final int abHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return abHeight;
	}

	public final void setupSearchView() {
		try {
			this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

			// The search view starts collapsed to its icon.
			this.searchView.setIconifiedByDefault(true);

			this.searchView.setQueryHint(getString(R.string.search));

			final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				// Searchable metadata comes from the host activity's component, set only when the
				// system search service is available.
				final SearchableInfo searchInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchInfo);
			}

			// Submit and close events come back to onQueryTextSubmit and onClose below.
			this.searchView.setOnQueryTextListener(this);
			this.searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submitted query opens ForumSearchActivity with the module id and the query, then
		// collapses the search field; returning true marks the submit as handled so SearchView
		// does not launch a search of its own.
		Intent i = new Intent(appContext, ForumSearchActivity.class);

		i.putExtra("ARG_MODULE_ID", moduleId);
		i.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(i);

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// false leaves typing to SearchView's default handling.
		return false;
	}

	@Override
	public boolean onClose() {
		// false lets SearchView clear and collapse itself as usual.
		return false;
	}

	@Override
	public void onRefresh() {
		// The pull spinner is stopped after a fixed 1000 ms whether or not the load below has
		// finished; the list's own progress bar tracks the real load.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
			}
		}, 1000); // A fake 1 second refresh

		// Same reset as the refresh menu item, skipped while a load is running.
		if (this.loadTask == null || this.loadTask.getStatus() == BaseTask.Status.FINISHED) {
			if (this.displayMode == DisplayMode.Subscribed) {
				this.appContext.forumService.resetSubscriptions(moduleId);
			}
			if (topicAdapter != null) {
				topicAdapter.clear();
				topicAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			hasMore = true;
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView, null, false);
			}
			pageOffset = -1;
			loadTask = new TopicLoadTask();
			loadTask.execute();
		}
	}

	private ForumAccountData getUserSession() {
		return this.userSession;
	}

	private String getForumId() {
		return this.forumId;
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// An upward scroll hides the action button and a downward scroll shows it, only in Browse
		// mode and only when its state would change.
		if (scrollState == ScrollState.UP) {
			if (showFab && !fabButton.isHidden()) {
				fabButton.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab && fabButton.isHidden()) {
				fabButton.show(true);
			}
		}

		// Under MainActivity the toolbar follows the same gesture, and
		// appContext.toolbarController is told so it stays in step.
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (!mainActivity.isToolbarHidden()) {
					mainActivity.hideToolbar(null);
					appContext.toolbarController.hide();
				}

			} else if (scrollState == ScrollState.DOWN) {
				if (mainActivity.isToolbarHidden()) {
					mainActivity.showToolbar(null);
					appContext.toolbarController.show();
				}
			}

		}
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	public final void openForum(int position) {
		try {
			ForumItem item = topicAdapter.getItem(position);

			// position is already an adapter index; "-1" is passed as the parent forum id.
			navigateToForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public final void openTopicRow(int position) {
		try {
			ForumItem forumItem = topicAdapter.getItem(position);
			if (forumItem == null) {
				return;
			}
			// Missing items and forum rows are ignored.
			if (forumItem.type != ItemType.Topic) {
				return;
			}

			// The whole item is placed in appContext.selectionHolder before the host listener
			// receives its ids.
			appContext.selectionHolder.selectedItem = forumItem;
			forumSelectedListener.onForumSelected(moduleId, forumItem.forumId, forumItem.topicId);

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public void navigateToForum(Long moduleId, String forumId, String parentForumId) {
		try {
			// The forum's info comes from the forum service; an unknown forum stops here.
			ForumAccountData session = this.appContext.forumService.getAccountData(moduleId);
			ForumInfo forumInfo = this.appContext.forumService.getForumInfo(moduleId, forumId);
			if (forumInfo == null) {
				return;
			}

			boolean contains = false;
			// A forum without children counts as browseable only if its id appears in the
			// session's forum list; the loop stops at the first match.
			if (!forumInfo.hasChildren) {
				for (ForumInfo forum : session.forums) {
					if (forum.forumId.equals(forumId)) {
						contains = true;
						break;
					}
				}
			}
			// Browseable forums replace the browse frame with a ForumTopicFragment when
			// parentForumId != forumId; other cases put a ForumTopicFragment2 in Browse mode into
			// the topic frame. All paths use the parent fragment's child manager, so this fragment
			// must be nested, and add to the back stack so Back returns here.
			if (forumInfo.hasChildren || contains) {
				if (parentForumId != forumId) {
					Fragment forumFragment = new ForumTopicFragment();

					Bundle args = new Bundle();
					// The browse fragment receives ForumId and ModuleId keys, unlike the ARG_ keys
					// this class reads.
					args.putString("ForumId", forumId);
					args.putLong("ModuleId", moduleId);
					forumFragment.setArguments(args);

					FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(R.id.forum_browse_root_frame, forumFragment, "ForumBrowseFragment");
					fragmentTransaction.addToBackStack("ForumBrowseFragment");
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.commit();
				} else {
					Fragment topicsFragment = new ForumTopicFragment2();

					Bundle args = new Bundle();
					args.putString("ARG_FORUM_ID", forumId);
					args.putLong("ARG_MODULE_ID", moduleId);
					args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
					topicsFragment.setArguments(args);

					FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(R.id.forum_topic_root_frame, topicsFragment, "ForumTopicFragment");
					fragmentTransaction.addToBackStack("ForumTopicFragment");
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.commit();
				}

			} else {
				Fragment topicsFragment = new ForumTopicFragment2();

				Bundle args = new Bundle();
				args.putString("ARG_FORUM_ID", forumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
				topicsFragment.setArguments(args);

				FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.forum_topic_root_frame, topicsFragment, "ForumTopicFragment");
				fragmentTransaction.addToBackStack("ForumTopicFragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * The icon is flipped before the request returns. SubscribeTask then flips isSubscribed on the
	 * item, and flips it back when the request fails.
	 */
	public final void toggleSubscribe(int position) {
		try {
			// position is an adapter index; headerCount is added back to find the on-screen row,
			// whose icon is set opposite to isSubscribed before SubscribeTask starts.
			ForumItem topicItem = topicAdapter.getItem(position);
			if (topicItem.isSubscribed) {
				getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
			} else {
				getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
			}
			new SubscribeTask(position).execute();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error e) {
			ErrorLogger.logException(e);
		}
	}

	public final void shareTopic(int position) {
		try {
			ForumItem forumItem = topicAdapter.getItem(position);
			if (forumItem == null) {
				return;
			}
			if (forumItem.type != ItemType.Topic) {
				return;
			}

			// Share text is built from the session and the topic's ids, title and announcement
			// flag; the message body is the title, a blank line, then that text, sent as
			// text/plain through a chooser.
			String shareUrl = ForumService.buildShareText(this.userSession, forumItem.topicId, forumItem.title, forumItem.forumId, forumItem.isAnnouncement);

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, forumItem.title);
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					forumItem.title + "\n\n" + shareUrl);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error e) {
			ErrorLogger.logException(e);
		}
	}

	public final View getChildViewAt(int position) {
		try {
			// Only rows on screen have child views, indexed from the first visible position.
			// Example: with list positions 5 to 12 visible, position 7 is child 2 and position 13
			// gives null.
			if ((position < listView.getFirstVisiblePosition()) || (position > listView.getLastVisiblePosition())) {
				return null;
			}
			int index = position - listView.getFirstVisiblePosition();
			return listView.getChildAt(index);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return null;
	}

	/**
	 * A task that loads topics asynchronously
	 */
	public class TopicLoadTask extends BaseTask<Void, Void, Boolean> {

		/**
		 * Results of doInBackground, read later in onPostExecute; stickyTopics, announcementTopics
		 * and forumList are filled only on page 0 of their modes.
		 */
		public List<ForumTopicData> topicList;
		public List<ForumTopicData> stickyTopics;
		public List<ForumTopicData> announcementTopics;
		public List<ForumInfo> forumList;
		public String errorMessage;
		/**
		 * Cleared only by StartedBy and RepliedBy results; onPostExecute checks it before anything
		 * else.
		 */
		public boolean success = true;

		@Override
		public void onPreExecute() {
			// Loading is flagged first so scrolling cannot start another load; the central
			// progress bar appears only when no rows are shown, so later pages rely on the footer.
			setLoading(true);
			if (topicAdapter == null || topicAdapter.getCount() == 0) {
				showProgress();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// Requests page pageOffset + 1; pageOffset advances only in a successful
				// onPostExecute. Example: after two successful loads pageOffset is 1, so page 2 is
				// requested.
				int pageNumber = getPageNumber() + 1;
				// The account config is loaded when missing; when no user is known, the service
				// logs in with the stored credentials unless already authenticated, then refreshes
				// the account before any topic call.
				if (getUserSession().config == null) {
					appContext.forumService.loadAccount(moduleId);
				}
				if (getUserSession().user == null) {
					if (!appContext.forumService.isAuthenticated()) {
						String userName = appContext.forumCredentials.getUserName(getUserSession());
						String password = appContext.forumCredentials.getPassword(getUserSession());
						appContext.forumService.login(userName, password);
					}
					appContext.forumService.refreshAccount(moduleId);
				}
				if (getDisplayMode() == DisplayMode.Browse) {
					// Page 0 of a forum also fetches its TOP and ANN topics, merged ahead of the
					// regular list in onPostExecute.
					if (pageNumber == 0) {
						stickyTopics = appContext.forumService.getTopics(moduleId, getForumId(), pageNumber, getPageSize(),
								"TOP");
						announcementTopics = appContext.forumService.getTopics(moduleId, getForumId(), pageNumber,
								getPageSize(), "ANN");
					}
					topicList = appContext.forumService.getTopics(moduleId, getForumId(), pageNumber, getPageSize(), "");
				} else if (getDisplayMode() == DisplayMode.Subscribed) {
					topicList = appContext.forumService.getSubscribedTopics(moduleId, pageNumber, getPageSize());
					// Page 0 of subscriptions also marks them loaded and fetches the forum list,
					// which becomes forum rows above the topics.
					if (pageNumber == 0) {
						appContext.forumService.markSubscribedLoaded(moduleId);
						forumList = appContext.forumService.getForumList(moduleId);
					}
				} else if (getDisplayMode() == DisplayMode.Participated) {
					topicList = appContext.forumService.getParticipatedTopics(moduleId, pageNumber, getPageSize(),
							getUserName(), getUserId());
				} else if (getDisplayMode() == DisplayMode.Unread) {
					topicList = appContext.forumService.getUnreadTopics(moduleId, pageNumber, getPageSize());
				} else if (getDisplayMode() == DisplayMode.Timeline) {
					topicList = appContext.forumService.getTimelineTopics(moduleId, pageNumber, getPageSize());
				} else if (getDisplayMode() == DisplayMode.StartedBy) {
					// These lookups return everything in one call with a success flag and a
					// message, so paging is switched off.
					TaskResult<List<ForumTopicData>> result = appContext.forumService.getStartedByTopics(moduleId, getUserName(),
							getUserId());
					if (result != null) {
						topicList = result.value;
						success = result.success;
						errorMessage = result.message;
					}
					setHasMore(false);
				} else if (getDisplayMode() == DisplayMode.RepliedBy) {
					TaskResult<List<ForumTopicData>> result = appContext.forumService.getRepliedByTopics(moduleId, getUserName(),
							getUserId());
					if (result != null) {
						topicList = result.value;
						success = result.success;
						errorMessage = result.message;
					}
					setHasMore(false);
				} else if (getDisplayMode() == DisplayMode.Search) {
					topicList = appContext.forumService.searchTopics(moduleId, pageNumber, getPageSize(), getSearchQuery());
				}

			} catch (Exception ex) {
				// Any exception is logged and reported as false, which onPostExecute turns into
				// the standard error toast.
				ErrorLogger.logException(ex);
				return false;
			}
			return true;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// The fragment may have been detached while the request ran; then nothing is
				// touched.
				if (!isAdded()) {
					return;
				}
				// A failed StartedBy or RepliedBy lookup shows its message, if any, and keeps
				// showing whatever rows already exist.
				if (!success) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}
					if (getTopicAdapter() == null || getTopicAdapter().getCount() <= 0) {
						getEmptyView().setVisibility(View.VISIBLE);
						getListView().setVisibility(View.GONE);
					} else {
						getEmptyView().setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
					}
					setLoading(false);
					fadeOutProgress();
					return;
				}
				if (result != null && result) {
					// Neither topics nor forums means an empty result.
					if (topicList == null && forumList == null) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
						setLoading(false);
						fadeOutProgress();
						return;
					}
					// pageOffset advances before the page-0 checks below, so a first load moves it
					// from -1 to 0 and those checks see page 0.
					nextPage();
					if (getPageNumber() == 0) {
						// Each sticky topic, then each announcement, that is not struck through is
						// inserted at index 0 one at a time, so each group ends up reversed and
						// announcements sit above stickies. Example: stickies A, B and
						// announcement X give X, B, A, then the regular topics.
						if (stickyTopics != null && stickyTopics.size() > 0) {
							for (ForumTopicData topic : stickyTopics) {
								if (topic.isStrikeThrough) {
									continue;
								}
								topic.isSticky = true;
								topicList.add(0, topic);
							}
						}
						if (announcementTopics != null && announcementTopics.size() > 0) {
							for (ForumTopicData topic : announcementTopics) {
								if (topic.isStrikeThrough) {
									continue;
								}
								topic.isAnnouncement = true;
								topicList.add(0, topic);
							}
						}
					}
					// Forum rows go first, then one topic row per topic with its fields copied
					// into a ForumItem.
					List<ForumItem> forumItems = new ArrayList<ForumItem>();
					if (forumList != null && forumList.size() > 0) {
						for (ForumInfo forumData : forumList) {
							ForumItem forumItem = new ForumItem();
							forumItem.type = ItemType.Forum;
							forumItem.forumId = forumData.forumId;
							forumItem.forumName = forumData.name;
							forumItem.forumDescription = forumData.description;
							forumItem.isRead = forumData.isRead;
							forumItem.isUnread = forumData.isUnread;

							forumItems.add(forumItem);
						}
					}
					for (ForumTopicData topicData : topicList) {
						ForumItem topicItem = new ForumItem();
						topicItem.type = ItemType.Topic;
						topicItem.forumId = topicData.forumId;
						topicItem.topicId = topicData.topicId;
						topicItem.title = topicData.title;
						topicItem.isSticky = topicData.isSticky;
						topicItem.isAnnouncement = topicData.isAnnouncement;
						topicItem.isClosed = topicData.isClosed;
						topicItem.isStrikeThrough = topicData.isStrikeThrough;
						topicItem.replyCount = topicData.replyCount;
						topicItem.isRead = topicData.isRead;
						topicItem.viewCount = topicData.viewCount;
						topicItem.authorName = topicData.authorName;
						topicItem.displayName = topicData.displayName;
						topicItem.fallbackName = topicData.fallbackName;
						topicItem.likeCount = topicData.likeCount;
						topicItem.createdDate = topicData.createdDate;
						topicItem.lastPostDate = topicData.lastPostDate;
						topicItem.shortContent = topicData.shortContent;
						topicItem.avatarUrl = topicData.avatarUrl;
						topicItem.isSubscribed = topicData.isSubscribed;
						topicItem.forumTitle = topicData.forumTitle;
						topicItem.authorId = topicData.authorId;
						topicItem.lastReplyUserId = topicData.lastReplyUserId;
						topicItem.lastPostId = topicData.lastPostId;
						topicItem.lastPostUserName = topicData.lastPostUserName;
						topicItem.forumPath = topicData.forumPath;
						topicItem.forumSlug = topicData.forumSlug;
						topicItem.topicUrl = topicData.topicUrl;

						forumItems.add(topicItem);
					}

					// The first successful load creates the adapter with the theme's card layout
					// and attaches it; later pages append to it, reattaching it if the list has no
					// adapter.
					if (getTopicAdapter() == null) {
						if (appContext.themeManager.isDarkTheme()) {
							setTopicAdapter(new ForumTopicAdapter(appContext, R.layout.forum_topic,
									forumItems, R.layout.forum_topic_item_card_dark));
						} else {
							setTopicAdapter(new ForumTopicAdapter(appContext, R.layout.forum_topic,
									forumItems, R.layout.forum_topic_item_card_light));
						}

						getListView().setAdapter(getTopicAdapter());
					} else {
						getTopicAdapter().addAll(forumItems);
						if (getListView().getAdapter() == null) {
							getListView().setAdapter(getTopicAdapter());
						}
					}

					// A page shorter than pageSize ends paging and removes the footer. Example: 13
					// results with pageSize 20 set hasMore to false. On page 0 the count includes
					// the merged stickies and announcements.
					if (topicList.size() < getPageSize()) {
						setHasMore(false);
					}
					if (!isHasMore()) {
						getListView().removeFooterView(getFooterView());
					}
					if (getTopicAdapter() == null || getTopicAdapter().getCount() == 0) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
					} else {
						getListView().setVisibility(View.VISIBLE);
						getEmptyView().setVisibility(View.GONE);
					}
					// After the first page the list is positioned on the first row below the
					// header.
					if (getPageNumber() == 0) {
						getListView().setSelectionAfterHeaderView();
					}

					setLoading(false);
					fadeOutProgress();
				} else {
					// A false result from doInBackground shows the generic error and the empty
					// text.
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
					setLoading(false);
					fadeOutProgress();
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}

	public final void showProgress() {
		try {
			// The progress bar is looked up in the fragment's view on each call; a failed lookup
			// is logged.
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public final void fadeOutProgress() {
		try {
			// getView can be null when a task finishes after the view is gone, and then nothing is
			// animated. Otherwise the bar fades out and HideProgressListener sets it GONE when the
			// animation ends.
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Toggles one topic's subscription; position is the adapter index given by toggleSubscribe.
	 */
	public class SubscribeTask extends BaseTask<Void, Void, TaskResult<Boolean>> {

		public ForumItem topicItem;
		public int position;

		public SubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The shared progress bar is shown for the request; a missing item or a non-topic row
			// cancels the task.
			showProgress();
			try {
				topicItem = topicAdapter.getItem(position);
				if (topicItem == null) {
					cancel(false);
					return;
				}
				if (topicItem.type != ItemType.Topic) {
					cancel(false);
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public TaskResult<Boolean> doInBackground(Void... voids) {
			try {
				// isSubscribed is flipped before the service call, so the model already holds the
				// wanted state; an exception returns null, which onPostExecute treats as failure.
				if (topicItem.isSubscribed) {
					topicItem.isSubscribed = false;
					return appContext.forumService.unsubscribeTopic(moduleId, topicItem.topicId);
				} else {
					topicItem.isSubscribed = true;
					return appContext.forumService.subscribeTopic(moduleId, topicItem.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(TaskResult<Boolean> result) {
			fadeOutProgress();
			// On a null or unsuccessful result the flag is flipped back and the adapter redraws,
			// restoring the icon; the service message is shown when present, otherwise the
			// standard error.
			if (result == null || !result.success) {
				topicItem.isSubscribed = !topicItem.isSubscribed;
				topicAdapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Hides the bar only when the fade ends, so it stays visible while fading.
	 */
	public class HideProgressListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

	private ForumEnums.DisplayMode getDisplayMode() {
		return this.displayMode;
	}

	private int getPageSize() {
		return this.pageSize;
	}

	private String getUserName() {
		return this.userName;
	}

	private String getUserId() {
		return this.userId;
	}

	private String getSearchQuery() {
		return this.searchQuery;
	}

	private TextView getEmptyView() {
		return this.emptyView;
	}

	private ObservableListView getListView() {
		return this.listView;
	}

	private View getFooterView() {
		return this.footerView;
	}

	// *****************************
	// Has More
	// *****************************

	private boolean isHasMore() {
		return this.hasMore;
	}

	/**
	 * Set false by short pages and by the one-shot StartedBy and RepliedBy modes; set back to true
	 * only by the reload paths.
	 */
	private void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	// *****************************
	// Loading
	// *****************************

	private boolean isLoading() {
		return this.loading;
	}

	/**
	 * Set only by TopicLoadTask; SubscribeTask leaves it unchanged.
	 */
	private void setLoading(boolean loading) {
		this.loading = loading;
	}

	private ForumTopicAdapter getTopicAdapter() {
		return topicAdapter;
	}

	private void setTopicAdapter(ForumTopicAdapter topicAdapter) {
		this.topicAdapter = topicAdapter;
	}

	private int getPageNumber() {
		// Index of the last loaded page, -1 before any load.
		return pageOffset;
	}

	private int nextPage() {
		// Post-increment: returns the old index and stores the next, e.g. -1 becomes 0; callers
		// ignore the returned value.
		return pageOffset++;
	}

}
