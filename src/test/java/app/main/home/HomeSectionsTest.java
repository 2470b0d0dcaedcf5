/*
 * Drives the home and explore pages of the main activity's pager and checks their list rows. It
 * looks at the holder type at each position, the titles, badge and subtitle visibility, search
 * filtering, and thumbnail clearing when a holder is rebound. page switches the pager and finds
 * the fragment by class. row and title read holders by adapter position, so they only see rows the
 * RecyclerView has laid out. rebindWithoutImage binds holders directly, outside the list's own
 * recycling.
 */
package app.main.home;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.quran.app.ramadan_kareem.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import app.AppTestBase;
import app.home.list.ExploreListAdapter;
import app.home.list.HomeListAdapter;
import app.home.list.HomeListAdapter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home and explore pages with their rows from the settings file.
 */
public class HomeSectionsTest extends AppTestBase {
	private static <T extends Fragment> T page(MainActivity activity, int position, Class<T> type) {
		// Passing false turns off the smooth scroll, so the page switch happens at once instead of
		// animating.
		activity.pager.setCurrentItem(position, false);
		waitUntil(() -> true);
		// Searches every attached fragment and returns the first one of the wanted class; if none
		// matches, the test fails with the class name.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static RecyclerView.ViewHolder row(Fragment page, int position) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
		// must ask only for visible positions.
		return ((RecyclerView) page.getView()).findViewHolderForAdapterPosition(position);
	}

	private static String title(Fragment page, int position) {
		RecyclerView.ViewHolder holder = row(page, position);
		TextView title = holder.itemView.findViewById(R.id.home_item_title);
		// Item rows carry home_item_title and group rows carry group_title; the fallback lets one
		// helper read both.
		return (title != null ? title : (TextView) holder.itemView.findViewById(R.id.group_title)).getText().toString();
	}

	@Test
	public void homeShowsHeaderSearchGroupAndItemRowsWithTheCheckBadgeOnSelectedRowsOnly() {
		HomeSection home = page(launch(), 0, HomeSection.class);
		// Eight rows: the header at 0, search at 1, then group and item rows.
		assertEquals(8, home.adapter.getItemCount());
		assertTrue(row(home, 0) instanceof HomeListAdapter.HeaderViewHolder);
		assertTrue(row(home, 1) instanceof HomeListAdapter.SearchViewHolder);
		assertEquals("Daily", title(home, 2));
		assertEquals("Prayer times", title(home, 3));
		// Row 3 has its check badge shown and its subtitle visible, while row 4's badge is gone.
		assertEquals(View.VISIBLE, ((View) ((HomeListAdapter.ItemViewHolder) row(home, 3)).badge).getVisibility());
		assertTrue(((HomeListAdapter.ItemViewHolder) row(home, 3)).subtitleView.isShown());
		assertEquals("Fasting calendar", title(home, 4));
		assertEquals(View.GONE, ((View) ((HomeListAdapter.ItemViewHolder) row(home, 4)).badge).getVisibility());
	}

	@Test
	public void searchNarrowsTheRowsAndHidesTheKeyboardAndTheClearIconBringsAllRowsBack() {
		MainActivity activity = launch();
		HomeSection home = page(activity, 0, HomeSection.class);
		ClearableEditText search = ((HomeListAdapter.SearchViewHolder) row(home, 1)).searchEdit;
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		search.requestFocus();
		keyboard.showSoftInput(search, 0);
		// The mixed case and surrounding spaces expect the filter to trim and ignore case, leaving
		// five rows with the match at position 4.
		search.setText("  QURAN ");
		// The search action applies the filter and must also hide the soft input, which is checked
		// below through the shadow input manager.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> true);
		assertEquals(5, home.adapter.getItemCount());
		assertEquals("Quran", title(home, 4));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		long time = SystemClock.uptimeMillis();
		// An ACTION_UP five pixels inside the right edge lands on the clear icon, which empties
		// the text and restores all eight rows.
		search.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, search.getWidth() - 5, 10, 0));
		waitUntil(() -> true);
		assertEquals("", search.getText().toString());
		assertEquals(8, home.adapter.getItemCount());
	}

	@Test
	public void exploreShowsItsRows() {
		ExploreSection explore = page(launch(), 1, ExploreSection.class);
		assertEquals(4, explore.adapter.getItemCount());
		assertEquals("Community", title(explore, 1));
		assertEquals("Forum", title(explore, 2));
		assertEquals(View.GONE, ((View) ((ExploreListAdapter.ItemViewHolder) row(explore, 2)).badge).getVisibility());
		assertEquals(View.VISIBLE, ((View) ((ExploreListAdapter.ItemViewHolder) row(explore, 3)).badge).getVisibility());
	}

	/**
	 * Binds item row `row`, given an image, then the imageless row after it to the same holder.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void rebindWithoutImage(RecyclerView list, RecyclerView.Adapter adapter, List<HomeSection.Item> items, int row) {
		// Sets the image on the adapter's own item object, so the change holds for every later
		// bind of this row.
		items.get(row).images = Arrays.asList("http://127.0.0.1/thumb.png");
		// A fresh holder of the row's view type is built outside the RecyclerView's pool, so both
		// binds below write into the same views.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
		adapter.bindViewHolder(holder, row);
		SimpleDraweeView thumb = holder.itemView.findViewById(R.id.home_item_thumb);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		assertNotNull(thumb.getController());
		// Binding the next row into the same holder must hide the thumbnail and drop its
		// controller, or a reused row would keep the old picture.
		adapter.bindViewHolder(holder, row + 1);
		assertEquals(View.GONE, thumb.getVisibility());
		assertNull(thumb.getController());
	}

	@Test
	public void aRecycledRowWithoutImagesShowsNoThumbnail() {
		MainActivity activity = launch();
		HomeSection home = page(activity, 0, HomeSection.class);
		ExploreSection explore = page(activity, 1, ExploreSection.class);
		RecyclerView list = (RecyclerView) home.getView();
		// Each adapter is bound with the home list as parent; row 3 on home and row 2 on explore
		// are the item rows being tested.
		rebindWithoutImage(list, home.adapter, home.adapter.items, 3);
		rebindWithoutImage(list, explore.adapter, explore.adapter.items, 2);
		// HomeListAdapter2 is built over home's item list with the home_list_item layout, so the
		// same rows are rebound through the second adapter class.
		rebindWithoutImage(list, new HomeListAdapter2(app, home.adapter.items, R.layout.home_list_item), home.adapter.items, 3);
	}
}
