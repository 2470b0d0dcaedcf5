/*
 * Shows the settings file's "explore" rows in one vertically scrolling list. The rows are parsed
 * once per view creation with HomeSection.Item.listFrom and handed to an ExploreListAdapter that
 * draws each row with the home_list_item layout, and the adapter is kept in a public field.
 */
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

import app.home.list.ExploreListAdapter;

/**
 * The explore page: the "explore" rows of the settings file.
 */
public class ExploreSection extends Fragment {
	public ExploreListAdapter adapter;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
		// The home_section layout's root has to be a RecyclerView for this cast to hold.
		RecyclerView list = (RecyclerView) inflater.inflate(R.layout.home_section, container, false);
		// The settings must hold an "explore" array, since listFrom reads its length.
		adapter = new ExploreListAdapter(appContext, this,
				HomeSection.Item.listFrom(appContext.settings.optJSONArray("explore")), R.layout.home_list_item);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(adapter);
		return list;
	}
}
