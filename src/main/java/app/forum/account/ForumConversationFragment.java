/*
 * Shows a paged list of forum conversations for one module and lets the user open, refresh or
 * start conversations. onAttach requires the host activity to implement
 * OnConversationSelectedListener, and onCreate caches the application context. onActivityCreated
 * reads the module id and account data, then builds the list with a header spacer, a loading
 * footer and a scroll listener. ConversationLoadTask fetches page + 1 in the background and, on
 * success, appends to the shared adapter, advances page and removes the footer after a short page.
 * A refresh, or a result for request code 8, resets page to -1 and reloads from the start.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.quran.app.ramadan_kareem.R;

import app.main.data.forum.Conversation;
import app.main.data.forum.ConversationPage;
import app.forum.data.model.ForumAccountData;
import app.forum.support.BaseTask;
import app.forum.support.MenuIconTinter;
import app.forum.util.ColorUtils;
import app.forum.util.DateUtils;
import app.main.service.forum.TaskResult;
import app.main.util.DensityUtil;
import app.main.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationFragment extends Fragment {
	private long moduleId;
	/**
	 * -1 means no page has been loaded yet, so the first fetch asks for page 0.
	 */
	private int page = -1;
	/**
	 * A page returning fewer than this many items is treated as the last one.
	 */
	private int pageSize = 20;
	/**
	 * While true, the footer spinner stays and reaching the list bottom fetches the next page.
	 */
	private boolean hasMore = true;

	private TextView emptyView;
	private ListView listView;
	private ConversationAdapter conversationAdapter;
	private View footerView;

	public ApplicationContext appContext;
	public ForumAccountData accountData;
	private ConversationLoadTask loadTask;
	public OnConversationSelectedListener listener;
	/**
	 * Checked by the scroll listener before it starts another page load.
	 */
	private boolean loading = false;

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, or -1 when the attribute cannot be
	 * resolved.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;

		int[] abSzAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data,
				abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);

		// Releases the TypedArray once the value has been read.
		a.recycle();

		return actionBarHeight;
	}

	/**
	 * Fades the spinner out and leaves hiding it to ProgressFadeListener when the animation ends;
	 * does nothing when the view is gone.
	 */
	private void hideProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation a = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				a.setAnimationListener(new ProgressFadeListener(progressBar));
				progressBar.startAnimation(a);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	private void openConversation(int position) {
		// The header spacer sits at list position 0, so list position 1 maps to adapter item 0.
		Conversation conversation = conversationAdapter.getItem(position - 1);
		// The full object is placed in the shared selectionHolder, while the listener receives
		// only the module id and conversation id.
		appContext.selectionHolder.conversation = conversation;
		listener.onConversationSelected(this.moduleId, conversation.id);
	}

	private void showProgress() {
		try {
			getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		try {

			// Setup actionbar
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// load from db
			this.moduleId = getArguments().getLong("ARG_MODULE_ID");
			this.accountData = appContext.forumService
					.getAccountData(this.moduleId);

			// set up listview
			emptyView = (TextView) view.findViewById(R.id.empty);
			// The list and the empty text start hidden until the first load result decides which
			// one to show.
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}

			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			View header_view = new View(getActivity());
			// Header height is the action bar height plus 2dp, so the first row begins that far
			// down; with a 56 px bar at density 2 it is 56 + 4 = 60 px.
			header_view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DensityUtil.dpToPx(appContext, 2.0F)));
			header_view.setMinimumHeight(getActionBarHeight());
			header_view.setClickable(true);
			listView.addHeaderView(header_view);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
												 int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
						// Check if bottom has been reached
						if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
							// Load the next page once the previous task has finished
							if (!loading && loadTask != null) {
								// A new page is requested only after the previous task has
								// finished, so two page loads never overlap.
								if (loadTask.getStatus() == BaseTask.Status.FINISHED) {
									// We initiate new task
									loadTask = new ConversationLoadTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});

			// The loading footer is added only while more pages may exist.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// load from conversation
			if (loadTask == null) {
				// We initiate new task
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			} else {
				// Task already finished: restore the adapter
				if (loadTask.getStatus() == BaseTask.Status.FINISHED) {
					if (conversationAdapter != null) {
						if (conversationAdapter.getCount() > 0) {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(conversationAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 8 is the request code used when launching the new-conversation screen; RESULT_FIRST_USER
		// triggers a full reload from page 0.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			if (this.conversationAdapter != null) {
				conversationAdapter.clear();
				conversationAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			this.hasMore = true;
			// The footer was removed after the last page, so it is re-added to show the spinner
			// during the reload.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView, null, false);
			}
			// Resetting to -1 makes the next fetch request page 0 again.
			this.page = -1;
			this.loadTask = new ConversationLoadTask();
			this.loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails early with a descriptive ClassCastException when the host cannot receive
			// selection callbacks.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable this fragment to add to the options menu.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem item_reload = menu.findItem(R.id.menu_refresh);
			MenuItem item_add = menu.findItem(R.id.menu_new_conversation);

			// Icons are tinted white on a non-white action bar and grey600 on a white one, so they
			// stay visible.
			if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
				item_reload.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, item_reload, R.color.white);
				item_add.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, item_add, R.color.white);
			} else {
				item_reload.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, item_reload, R.color.grey600);
				item_add.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, item_add, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_conversation) {
			// A user who is not signed in is sent to the sign-in screen instead of the composer.
			if (!accountData.isSignedIn()) {
				Intent intent = new Intent(appContext,
						ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext,
						ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				// Started through the activity with request code 8, the code onActivityResult
				// checks.
				getActivity().startActivityForResult(intent, 8);
			}

		} else if (itemId == R.id.menu_refresh) {
			// Reload
			if (loadTask == null
					|| loadTask.getStatus() == BaseTask.Status.FINISHED) {
				if (this.conversationAdapter != null) {
					conversationAdapter.clear();
					conversationAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				this.hasMore = true;
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, false);
				}
				this.page = -1;
				this.loadTask = new ConversationLoadTask();
				this.loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item_reload = menu.findItem(R.id.menu_refresh);
		item_reload.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private class ConversationLoadTask extends
			BaseTask<Void, Void, TaskResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public TaskResult<ConversationPage> doInBackground(Void... params) {
			try {
				// page advances only in onPostExecute after success, so a failed fetch retries the
				// same page; with page 1 loaded this requests page 2.
				int newPage = page + 1;
				return appContext.forumService.getConversations(moduleId,
						newPage, pageSize);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			// A null result is handled as a failure in onPostExecute.
			return null;
		}

		@Override
		public void onPostExecute(TaskResult<ConversationPage> result) {
			// Results arriving after the fragment is detached are dropped, so views are not
			// touched without a host.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.value != null
					&& result.value.conversations != null
					&& result.value.conversations.size() >= 0) {

				page++;

				// The first successful load creates the adapter around the returned list, with the
				// card layout chosen by theme; later loads append to it.
				if (conversationAdapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						conversationAdapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.value.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						conversationAdapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.value.conversations,
								R.layout.forum_conversation_box_card_light);
					}

					listView.setAdapter(conversationAdapter);
				} else {
					conversationAdapter.addAll(result.value.conversations);

					// Re-sets the adapter when it was cleared from the list, as after a reload.
					if (listView.getAdapter() == null) {
						listView.setAdapter(conversationAdapter);
					}
				}

				// For example, 13 items with pageSize 20 marks the end, which removes the footer
				// and stops scroll-triggered loads.
				if (result.value.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (conversationAdapter != null
						&& conversationAdapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Scroll to top for first load
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgress();
			} else {
				// On failure the empty text is shown with a toast carrying the server message, or
				// the standard error text when none is given.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				String message;
				if (result != null && result.message != null
						&& result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
						.show();
			}

			hideProgress();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}
	}

	/**
	 * Renders each conversation through a view holder; layoutResId, not the layout passed to
	 * super, chooses the row card.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public List<Conversation> conversations;
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public int layoutResId;

		public ConversationAdapter(Context context, int layoutRes,
								   List<Conversation> objects, int resId) {
			super(context, layoutRes, objects);
			this.appContext = (ApplicationContext) context
					.getApplicationContext();
			this.conversations = objects;
			this.layoutResId = resId;
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationViewHolder holder = null;
			try {
				// A new row caches its child views in a holder stored as the tag; recycled rows
				// read the holder back.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = convertView
							.findViewById(R.id.conversationauthor);
					holder.timeView = convertView
							.findViewById(R.id.conversationtime);
					holder.titleView = convertView
							.findViewById(R.id.conversationtitle);
					holder.contentView = convertView
							.findViewById(R.id.shortcontent);
					holder.avatarView = convertView
							.findViewById(R.id.usericon);

					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				Conversation conversation = conversations.get(position);

				String username = null;
				String image = null;

				// Process forumdata
				if (conversation.extras != null) {
					if (conversation.extras.containsKey(conversation.userKey)) {
						HashMap<String, Object> data = (HashMap<String, Object>) conversation.extras
								.get(conversation.userKey);

						if (data.containsKey("icon_url")) {
							image = (String) data.get("icon_url");
						}

						if (data.containsKey("username")) {
							username = new String(
									(byte[]) data.get("username"));
						}
					}
				}

				// With an icon URL, a Fresco controller reuses the row's old controller; otherwise
				// a theme default avatar is shown.
				if (image != null && image.length() > 0) {
					Uri imgUri = Uri.parse(image);
					DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(imgUri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView
								.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView
								.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// The author falls back to userKey when no username was found.
				String authorStr = conversation.userKey;
				if (username != null) {
					authorStr = username;
				}

				holder.authorView.setText(authorStr);

				if (conversation.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// Today's conversations show the time and older ones show the date, both in
					// the device's default time zone.
					if (DateUtils.isSameDay(conversation.date, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext,
								conversation.date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext,
								conversation.date, TimeZone.getDefault()));
					}
				} else {
					// A missing date leaves the time view visible but empty.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
				}

				// The title view is hidden when the title is null or empty.
				if (conversation.title != null
						&& conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// A failure while binding is logged, and the partly filled row is still returned.
				ErrorLogger.logException(ex);
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's child views so recycled rows skip repeated lookups.
	 */
	public class ConversationViewHolder {
		public TextView authorView;
		public TextView titleView;
		public TextView timeView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Hides the progress bar once its fade-out finishes, so it stays gone instead of reappearing.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * Implemented by the host activity, which onAttach enforces; receives the module id and the
	 * selected conversation's id.
	 */
	public interface OnConversationSelectedListener {
		void onConversationSelected(Long moduleId, String conversationId);
	}
}
