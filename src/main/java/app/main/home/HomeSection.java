package app.main.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.quran.app.ramadan_kareem.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.home.list.HomeListAdapter;

/**
 * The home page: the "home" rows of the settings file; the search row narrows the item rows.
 */
public class HomeSection extends Fragment {
	/**
	 * One row of a home or explore list. type "_HEADER", "_GROUP" or "_SEARCH" makes a special row;
	 * any other, or none, an item.
	 */
	public static class Item {
		public String type;
		public String title;
		public String subtitle;
		public String icon;
		public boolean selected;
		public List<String> images = new ArrayList<String>();

		public static List<Item> listFrom(JSONArray rows) {
			List<Item> items = new ArrayList<Item>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.optJSONObject(i);
				Item item = new Item();
				item.type = row.optString("type", null);
				item.title = row.optString("title", null);
				item.subtitle = row.optString("subtitle", null);
				item.icon = row.optString("icon", null);
				item.selected = row.optBoolean("selected");
				JSONArray images = row.optJSONArray("images");
				for (int j = 0; images != null && j < images.length(); j++) {
					item.images.add(images.optString(j));
				}
				items.add(item);
			}
			return items;
		}
	}

	public List<Item> allItems;
	public HomeListAdapter adapter;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
		RecyclerView list = (RecyclerView) inflater.inflate(R.layout.home_section, container, false);
		allItems = Item.listFrom(appContext.settings.optJSONArray("home"));
		adapter = new HomeListAdapter(appContext, this, new ArrayList<Item>(allItems), R.layout.home_list_item, true,
				appContext.themeManager.isDarkTheme());
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(adapter);
		return list;
	}

	/**
	 * Keeps the item rows whose title holds the query, case aside, and every header, search and
	 * group row; null keeps every row.
	 */
	public void onSearch(String query) {
		List<Item> shown = new ArrayList<Item>();
		for (Item item : allItems) {
			boolean special = "_HEADER".equals(item.type) || "_SEARCH".equals(item.type) || "_GROUP".equals(item.type);
			if (query == null || special
					|| (item.title != null && item.title.toLowerCase().contains(query.toLowerCase()))) {
				shown.add(item);
			}
		}
		adapter.setItems(shown);
	}
}
