package app.main.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * MainActivity's Back handler for one fragment: it pops the deepest non-empty child back stack
 * under that fragment.
 */
public class ActivityCallback {
	public MainActivity activity;
	public Fragment fragment;

	public ActivityCallback(MainActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * True when a back stack entry was popped; false leaves Back to the activity.
	 */
	public boolean onBackPressed() {
		return fragment.isAdded() && popDeepest(fragment);
	}

	private static boolean popDeepest(Fragment parent) {
		FragmentManager children = parent.getChildFragmentManager();
		for (Fragment child : children.getFragments()) {
			if (child.isAdded() && popDeepest(child)) {
				return true;
			}
		}
		if (children.getBackStackEntryCount() > 0) {
			children.popBackStack();
			return true;
		}
		return false;
	}
}
