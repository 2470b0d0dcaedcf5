/*
 * Shows a forum module's account screen as two cards: one lists account actions picked from the
 * sign-in state and feature flags, and the other lists forum-wide pages such as people and
 * statistics. onCreate caches the application context. onActivityCreated reads the module id,
 * fetches accountData for it from forumService and starts a LoadAccountTask. That task loads
 * configuration and the user in the background, then builds both cards on the UI thread, attaches
 * or replaces them and fades the progress bar out. The menu refresh item and request code 111
 * repeat the load, and confirmed sign-out clears the user and starts a ClearAccountTask.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quran.app.ramadan_kareem.R;

import app.forum.data.model.ForumAccountData;
import app.forum.support.BaseTask;
import app.forum.support.MenuIconTinter;
import app.forum.util.ColorUtils;
import app.main.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own search listener, so the SearchView set up in the options menu reports submits
 * and closes back to this fragment.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
	/**
	 * Set in onCreate. Every task, card and click handler reaches the forum service, credentials
	 * and theme through it, so nothing here may run before onCreate.
	 */
	public ApplicationContext appContext;
	/**
	 * Read from ARG_MODULE_ID in onActivityCreated and passed on as the same extra to every
	 * activity this fragment launches.
	 */
	public long moduleId;
	/**
	 * Obtained from forumService in onActivityCreated. The load task fills its config and user,
	 * sign-out sets user to null on the UI thread, and the cards read its flags each time they are
	 * built.
	 */
	public ForumAccountData accountData;
	/**
	 * Kept so the refresh handler can tell whether a load is still running before it starts
	 * another.
	 */
	public LoadAccountTask loadTask;
	/**
	 * Looked up in the activity's view rather than the fragment's own view, and kept GONE until
	 * the first load finishes.
	 */
	public CardViewNative accountCard;
	public CardViewNative forumCard;
	/**
	 * Both stay null when search is not offered, which is why onQueryTextSubmit null-checks
	 * searchMenuItem before collapsing it.
	 */
	public MenuItem searchMenuItem = null;
	public SearchView searchView = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getArguments() must be non-null. If the key is missing, getLong returns 0 and that
		// module id is used everywhere.
		moduleId = getArguments().getLong("ARG_MODULE_ID");

		// Relies on appContext, which onCreate has already set by this point in the fragment
		// lifecycle.
		accountData = appContext.forumService.getAccountData(moduleId);

		// Both cards start hidden, so no empty card shows while the first load runs, and
		// onPostExecute makes them visible.
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);
		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// Every load here, in onActivityResult and in the refresh handler creates a fresh task
		// object instead of re-running the previous one.
		loadTask = new LoadAccountTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload, and resultCode is not checked, so a cancelled
		// request 111 still reloads the cards.
		if (requestCode == 111)
		{
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is inflated before the lookups below. If a lookup, the search setup or the
		// colour parse throws, the exception is logged and the menu shows as it was inflated.
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try
		{
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			searchMenuItem = menu.findItem(R.id.menu_search);

			// Search is shown when guest search is allowed or the user is signed in, and only when
			// the host is MainActivity. Otherwise the item is hidden and searchView is not
			// assigned.
			if ((accountData.isGuestSearchEnabled() || accountData.isSignedIn()) && getActivity() instanceof MainActivity)
			{
				searchMenuItem.setVisible(true);
				searchView = (SearchView) searchMenuItem.getActionView();
				setupSearchView();
				// A coloured action bar gets white-tinted icons. A white one gets grey600.
				if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE)
				{
					refreshMenuItem.setIcon(R.drawable.refresh);
					MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
					searchMenuItem.setIcon(R.drawable.magnify);
					MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
				}
				else
				{
					refreshMenuItem.setIcon(R.drawable.refresh);
					MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
					searchMenuItem.setIcon(R.drawable.magnify);
					MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
				}
			}
			else
			{
				searchMenuItem.setVisible(false);
			}
		}
		catch (Exception ex)
		{
			// Failures here are only logged, so a menu problem never stops the fragment from
			// loading.
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout follows the theme's dark flag. showProgress and fadeOutProgress look up
		// R.id.progress in whichever layout is inflated.
		if (appContext.themeManager.isDarkTheme())
		{
			return inflater.inflate(R.layout.forum_account_dark, null);
		}
		else
		{
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			// A new load starts only when none exists or the last one has finished, so taps during
			// a load are ignored rather than starting concurrent loads.
			if (loadTask == null || loadTask.getStatus() == BaseTask.Status.FINISHED)
			{
				loadTask = new LoadAccountTask();
				loadTask.execute();
			}
		}
		// The refresh tap is not reported as consumed here and falls through to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Turns this fragment's menu items back on each time it resumes.
		setMenuVisibility(true);
	}

	/**
	 * Hides the progress bar with a short fade. The listener sets it GONE when the animation ends,
	 * because a view animation alone leaves the view visible afterwards.
	 */
	public final void fadeOutProgress()
	{
		try
		{
			// Skipped when the view is already gone, because the load task can finish after the
			// view has been destroyed.
			if (getView() != null)
			{
				final View progressLayout = getView().findViewById(R.id.progress);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// The cast expects R.id.progress to be a ProgressBar. If it is not, the
				// ClassCastException is logged and the bar stays visible.
				fadeOutAnimation.setAnimationListener(new HideProgressListener((ProgressBar) progressLayout));
				progressLayout.startAnimation(fadeOutAnimation);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Returning false leaves the SearchView's default behaviour in place, and typing alone
		// starts nothing.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Search runs in its own activity, started from the application context with the module id
		// and the raw query. The expanded search box is collapsed afterwards.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
		{
			searchMenuItem.collapseActionView();
		}
		// Returning true tells SearchView the submit is handled, so it does not fire its own
		// search intent.
		return true;
	}

	@Override
	public boolean onClose()
	{
		// Returning false keeps SearchView's default close behaviour of clearing the query and
		// iconifying.
		return false;
	}

	/**
	 * Called from onCreateOptionsMenu only after searchView has been assigned. It aligns text to
	 * the locale, starts collapsed, attaches the activity's searchable configuration when the
	 * search service exists, and routes query and close events to this fragment.
	 */
	public final void setupSearchView()
	{
		try
		{
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager)
			{
				// getSearchableInfo returns null when the activity declares no searchable
				// metadata, and that value is passed on as is.
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Shown at the start of every load. If getView() is null, the resulting exception is logged
	 * and no progress appears.
	 */
	public final void showProgress()
	{
		try
		{
			final View progressLayout = getView().findViewById(R.id.progress);
			progressLayout.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Holds the bar that fadeOutProgress animates and hides it only when the fade ends, so the
	 * user sees the fade first.
	 */
	public class HideProgressListener implements Animation.AnimationListener
	{
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar)
		{
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}

	/**
	 * Runs one load: progress shown first, service work in the background, both cards rebuilt
	 * afterwards. The Boolean result is not read in onPostExecute, so the cards are rebuilt even
	 * after a failure, from whatever accountData holds.
	 */
	public class LoadAccountTask extends BaseTask<Void, Void, Boolean>
	{
		@Override
		public void onPreExecute()
		{
			showProgress();
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			try
			{
				// Configuration is loaded only once. Later loads skip this step while
				// accountData.config is non-null.
				if (accountData.config == null)
				{
					appContext.forumService.loadAccount(moduleId);
				}
				// When both config and user are already present, the background step does nothing
				// and onPostExecute simply rebuilds the cards.
				if (accountData.user == null)
				{
					// A session is opened from the stored user name and password only when
					// forumService has none. After sign-out both stored values are null.
					if (!appContext.forumService.isAuthenticated())
					{
						String userName = appContext.forumCredentials.getUserName(accountData);
						String password = appContext.forumCredentials.getPassword(accountData);
						appContext.forumService.login(userName, password);
					}
					// Runs after any login attempt. If login throws, this call is skipped and the
					// task returns false.
					appContext.forumService.refreshAccount(moduleId);
				}

				return true;
			}
			catch (Exception ex)
			{
				ErrorLogger.logException(ex);
				// A failure is logged and reported as false, and the cards are still rebuilt.
				return false;
			}
		}

		@Override
		public void onProgressUpdate(Void... values)
		{
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			// Skipped when the fragment was detached during the load, since getString and the card
			// views need an attached fragment.
			if (!isAdded())
				return;

			// init() builds the header and rows from accountData as it stands right after the
			// background step.
			AccountListCard accountListCard = new AccountListCard(appContext);
			accountListCard.init();

			// The first load attaches each card. Later loads (refresh, request 111) hand the new
			// card to replaceCard on the view that already has one.
			if (accountCard.getCard() == null)
			{
				accountCard.setCard(accountListCard);
			}
			else
			{
				accountCard.replaceCard(accountListCard);
			}

			accountCard.setVisibility(View.VISIBLE);

			ForumListCard forumListCard = new ForumListCard(appContext);
			forumListCard.init();

			if (forumCard.getCard() == null)
			{
				forumCard.setCard(forumListCard);
			}
			else
			{
				forumCard.replaceCard(forumListCard);
			}

			forumCard.setVisibility(View.VISIBLE);

			// The progress bar fades only after both cards are visible.
			fadeOutProgress();
		}
	}

	/**
	 * The header shows the user name and avatar when signed in, and otherwise a generic title. The
	 * rows depend on the sign-in state and feature flags.
	 */
	public class AccountListCard extends CardWithList
	{
		public List<CardWithList.ListObject> items;

		public AccountListCard(Context context)
		{
			super(context);
		}

		@Override
		public CardHeader initCardHeader()
		{
			AccountHeaderCard header = new AccountHeaderCard(getContext());
			// A signed-in user with an empty name also gets the generic title, and since avatarUrl
			// then stays null, the default avatar is shown.
			if (accountData.isSignedIn() && !TextUtils.isEmpty(accountData.user.userName))
			{
				header.setTitle(accountData.user.userName);
				header.avatarUrl = accountData.user.avatarUrl;
			}
			else
			{
				header.setTitle(getString(R.string.account));
			}
			return header;
		}

		@Override
		public List<CardWithList.ListObject> initChildren()
		{
			// Rows are added in a fixed order. Example: signed out with sign-up enabled gives Sign
			// in, Sign up. Signed in with messages on and conversations off gives Messages,
			// Profile, Sign out.
			items = new ArrayList<CardWithList.ListObject>();

			if (!accountData.isSignedIn())
			{
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_in);
				// The click handler compares this action string, so each value set here must match
				// a branch there.
				item.action = "SIGNIN";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			if (!accountData.isSignedIn() && accountData.isSignUpEnabled())
			{
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_up);
				item.action = "SIGNUP";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			if (accountData.isSignedIn() && accountData.isMessageEnabled())
			{
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.messages);
				item.action = "MESSAGE";
				item.iconRes = R.drawable.message_text_outline;
				items.add(item);
			}

			if (accountData.isSignedIn() && accountData.isConversationEnabled())
			{
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.conversations);
				item.action = "CONVERSATION";
				item.iconRes = R.drawable.message_text_outline;
				items.add(item);
			}

			if (accountData.isSignedIn())
			{
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.profile);
				item.action = "PROFILE";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			if (accountData.isSignedIn())
			{
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_out);
				item.action = "SIGNOUT";
				item.iconRes = R.drawable.logout_variant;
				items.add(item);
			}

			return items;
		}

		public class AccountHeaderCard extends CardHeader
		{
			/**
			 * Null unless initCardHeader sets it for a named signed-in user. A null or empty value
			 * selects the themed default avatar.
			 */
			public String avatarUrl;

			public AccountHeaderCard(Context context)
			{
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view)
			{
				if (view != null)
				{
					final SimpleDraweeView thumbnailView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (thumbnailView != null)
					{
						try
						{
							// An empty URL picks the bundled default avatar that matches the
							// theme, and otherwise the URL is loaded. Passing the old controller
							// lets Fresco reuse it when the header is redrawn.
							if (TextUtils.isEmpty(avatarUrl))
							{
								if (appContext.themeManager.isDarkTheme())
								{
									ImageRequest imageRequest = ImageRequestBuilder
											.newBuilderWithResourceId(R.drawable.default_avatar_dark)
											.build();
									thumbnailView.setController(
											Fresco.newDraweeControllerBuilder()
													.setImageRequest(imageRequest)
													.setAutoPlayAnimations(false)
													.setOldController(thumbnailView.getController())
													.build());
								}
								else
								{
									ImageRequest imageRequest = ImageRequestBuilder
											.newBuilderWithResourceId(R.drawable.default_avatar_light)
											.build();
									thumbnailView.setController(
											Fresco.newDraweeControllerBuilder()
													.setImageRequest(imageRequest)
													.setAutoPlayAnimations(false)
													.setOldController(thumbnailView.getController())
													.build());
								}
							}
							else
							{
								ImageRequest imageRequest = ImageRequestBuilder
										.newBuilderWithSource(Uri.parse(avatarUrl))
										.build();
								thumbnailView.setController(
										Fresco.newDraweeControllerBuilder()
												.setImageRequest(imageRequest)
												.setAutoPlayAnimations(false)
												.setOldController(thumbnailView.getController())
												.build());
							}
						}
						catch (Exception ex)
						{
							// An unparsable URL or image setup failure is logged, and the title
							// below is still set.
							ErrorLogger.logException(ex);
						}
					}

					TextView title = (TextView) view.findViewById(R.id.card_header_title);
					if (title != null)
					{
						// mTitle is the text given through setTitle in initCardHeader.
						title.setText(mTitle);
						if (appContext.themeManager.isDarkTheme())
						{
							title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
						else
						{
							title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		@Override
		public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent)
		{
			// convertView must be non-null and inflated from the layout returned by
			// getChildLayoutId(). That layout needs row_label, row_value and the icon id.
			TextView titleView = (TextView) convertView.findViewById(R.id.row_label);
			TextView subtitleView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
			AccountItem item = (AccountItem) object;
			titleView.setText(item.title);
			subtitleView.setText(item.subtitle);
			iconView.setImageResource(item.iconRes);
			// Tints the icon with the row's secondary text colour, so it follows the theme of the
			// inflated row layout.
			iconView.setColorFilter(subtitleView.getCurrentTextColor());

			return convertView;
		}

		/**
		 * One account row. title, subtitle and iconRes feed setupChildView, and action decides
		 * what a tap does.
		 */
		public class AccountItem extends CardWithList.DefaultListObject
		{
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public AccountItem(Card parentCard)
			{
				super(parentCard);
				// The listener is attached while the row is constructed, so every row created in
				// initChildren handles its own taps.
				bindClickHandler();
			}

			public final void bindClickHandler()
			{
				setOnItemClickListener(new CardWithList.OnItemClickListener()
				{
					@Override
					public void onItemClick(LinearListView linearListView, View view, int position, CardWithList.ListObject listObject)
					{
						AccountItem item = (AccountItem) listObject;
						// Most actions open an activity from the application context with the
						// module id. Sign-in and sign-up go through the host activity so that a
						// result is returned to it.
						if (item.action.equals("MESSAGE"))
						{
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("CONVERSATION"))
						{
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("SETTINGS"))
						{
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PEOPLE"))
						{
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PROFILE"))
						{
							// Checked again at tap time, because accountData may have changed
							// since the row was built and user fields are read here.
							if (accountData.isSignedIn())
							{
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", accountData.user.userName);
								intent.putExtra("ARG_USER_ID", accountData.user.userId);
								appContext.startActivity(intent);
							}
						}
						else if (item.action.equals("SIGNIN"))
						{
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started through the host activity with request code 3, so the result
							// is delivered to the activity's onActivityResult.
							getActivity().startActivityForResult(intent, 3);
						}
						else if (item.action.equals("SIGNUP"))
						{
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started through the host activity with request code 7, the same way
							// as sign-in.
							getActivity().startActivityForResult(intent, 7);
						}
						else if (item.action.equals("SIGNOUT"))
						{
							// Sign-out asks for confirmation first. No only dismisses the dialog
							// and leaves the account untouched.
							new MaterialAlertDialogBuilder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Sign-out clears the in-memory user and both stored
											// sign-in values on the UI thread first. Only then does
											// ClearAccountTask call signOut and clearSession in
											// the background. refreshModule runs at once and does
											// not wait for that task to finish.
											accountData.user = null;
											appContext.forumCredentials.setUserName(accountData, null);
											appContext.forumCredentials.setPassword(accountData, null);
											new ClearAccountTask().execute();

											((MainActivity) getActivity()).refreshModule(true, false, moduleId);
										}
									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
		}

		/**
		 * No card-level setup is needed, because the header and rows come from initCardHeader and
		 * initChildren.
		 */
		@Override
		public void initCard()
		{
		}

		/**
		 * Same themed choice of row layout as the forum card.
		 */
		@Override
		public int getChildLayoutId()
		{
			// The row layout follows the current theme and must hold the ids setupChildView reads.
			if (appContext.themeManager.isDarkTheme())
			{
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			else
			{
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
	}

	/**
	 * Forum card with a fixed title. Its rows appear only for features the forum enables, so it
	 * can show just its header.
	 */
	public class ForumListCard extends CardWithList
	{
		public List<CardWithList.ListObject> items;

		public ForumListCard(Context context)
		{
			super(context);
		}

		@Override
		public CardHeader initCardHeader()
		{
			ForumHeaderCard header = new ForumHeaderCard(getContext());
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		public List<CardWithList.ListObject> initChildren()
		{
			items = new ArrayList<CardWithList.ListObject>();

			// Rows appear in the order People, Statistics. With both flags off the list is empty.
			if (accountData.isPeopleEnabled())
			{
				ForumItem item = new ForumItem(this);
				item.title = getString(R.string.people);
				item.action = "PEOPLE";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			if (accountData.isStatisticsEnabled())
			{
				ForumItem item = new ForumItem(this);
				item.title = getString(R.string.statistics);
				item.action = "STATISTICS";
				item.iconRes = R.drawable.label_variant_outline;
				items.add(item);
			}

			return items;
		}

		public class ForumHeaderCard extends CardHeader
		{
			/**
			 * initCardHeader does not set it. When it is empty, the header icon is set GONE
			 * instead of getting a default image.
			 */
			public String avatarUrl;

			public ForumHeaderCard(Context context)
			{
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view)
			{
				if (view != null)
				{
					final SimpleDraweeView thumbnailView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (thumbnailView != null)
					{
						if (TextUtils.isEmpty(avatarUrl))
						{
							thumbnailView.setVisibility(View.GONE);
						}
						else
						{
							try
							{
								ImageRequest imageRequest = ImageRequestBuilder
										.newBuilderWithSource(Uri.parse(avatarUrl))
										.build();
								thumbnailView.setController(
										Fresco.newDraweeControllerBuilder()
												.setImageRequest(imageRequest)
												.setAutoPlayAnimations(false)
												.setOldController(thumbnailView.getController())
												.build());
							}
							catch (Exception ex)
							{
								// A bad URL is logged, and the title below is still set.
								ErrorLogger.logException(ex);
							}
						}
					}

					TextView title = (TextView) view.findViewById(R.id.card_header_title);
					if (title != null)
					{
						title.setText(mTitle);
						if (appContext.themeManager.isDarkTheme())
						{
							title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
						else
						{
							title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		@Override
		public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent)
		{
			// Binds a forum row the same way the account card binds its rows, using the layout
			// chosen by getChildLayoutId.
			TextView titleView = (TextView) convertView.findViewById(R.id.row_label);
			TextView subtitleView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
			ForumItem item = (ForumItem) object;
			titleView.setText(item.title);
			subtitleView.setText(item.subtitle);
			iconView.setImageResource(item.iconRes);
			iconView.setColorFilter(subtitleView.getCurrentTextColor());

			return convertView;
		}

		public class ForumItem extends CardWithList.DefaultListObject
		{
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public ForumItem(Card parentCard)
			{
				super(parentCard);
				attachClickListener();
			}

			public final void attachClickListener()
			{
				setOnItemClickListener(new CardWithList.OnItemClickListener()
				{
					@Override
					public void onItemClick(LinearListView linearListView, View view, int position, CardWithList.ListObject listObject)
					{
						ForumItem item = (ForumItem) listObject;
						// Handles the two actions that initChildren creates, and each opens an
						// activity with the module id from the application context.
						if (item.action.equals("STATISTICS"))
						{
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PEOPLE"))
						{
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}

		@Override
		public void initCard()
		{
		}

		@Override
		public int getChildLayoutId()
		{
			if (appContext.themeManager.isDarkTheme())
			{
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			else
			{
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
	}

	/**
	 * Ends the server session in the background after the UI has already dropped the user and the
	 * stored sign-in values.
	 */
	public class ClearAccountTask extends BaseTask<Void, Void, Void>
	{
		public boolean loggedOut;

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(Void... params)
		{
			// signOut's boolean is stored in loggedOut, and clearSession then runs whatever that
			// result was.
			loggedOut = appContext.forumService.signOut(moduleId);
			appContext.forumService.clearSession();
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values)
		{
		}

		@Override
		public void onPostExecute(Void result)
		{
			try
			{
				// The only post-step is the attachment check, and no UI is updated when sign-out
				// finishes.
				if (!isAdded())
					return;
			}
			catch (Exception ex)
			{
				ErrorLogger.logException(ex);
			}
		}
	}
}
