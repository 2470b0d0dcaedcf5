/*
 * Shows a forum topic list for one module inside a child fragment. onCreateView reads the module
 * id from the arguments and inflates the root frame. onActivityCreated then posts a zero-delay
 * task that puts a ForumTopicFragment carrying that id into the frame. onResume makes the menu
 * visible and registers an ActivityCallback with the hosting MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.quran.app.ramadan_kareem.R;

import app.main.activity.ActivityCallback;
import app.main.util.ErrorLogger;

public class ForumBrowseFragment extends Fragment {
	private long moduleId;
	public ApplicationContext appContext;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		try {
			Handler mHandler = new Handler();
			// The zero delay defers the child transaction to a later pass of the message loop, so
			// isAdded is checked again in case the fragment was detached meanwhile.
			mHandler.postDelayed(new Runnable() {
				@Override 
				public void run() {
					if (isAdded()) {		
						FragmentManager fm = getChildFragmentManager();
						// The tag lookup stops a second child being added when the child fragment
						// manager already holds one, for example after recreation.
						if (fm.findFragmentByTag("ForumBrowseFragment") == null) {
							Fragment f = new ForumTopicFragment();
							
							Bundle args = new Bundle();
				            // moduleId was read in onCreateView, which runs before
				            // onActivityCreated posts this task.
				            args.putLong("ModuleId", moduleId);
				            f.setArguments(args);

							f.setRetainInstance(true);
							FragmentTransaction trans = fm.beginTransaction();
							trans.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
							
							trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							trans.commit();
						}
					}
				}
			}, 0L);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application object to be an ApplicationContext.
		appContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//Get argument
		moduleId = getArguments().getLong("ModuleId");
		
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);		
			
			// register this fragment's callback with the main activity
			MainActivity main = (MainActivity) getActivity();
			// Registering on each resume makes this fragment's callback replace any earlier one on
			// the activity.
			main.setActivityCallback(new ActivityCallback(main, this));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

}
