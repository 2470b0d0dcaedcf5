package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.quran.app.ramadan_kareem.R;

import app.forum.common.ForumEnums.DisplayMode;
import app.forum.data.model.ForumAccountData;

/**
 * Hosts one ForumTopicFragment2 for "ModuleId" and "ForumId" (the module's forum when none is
 * given) in the mode "DisplayMode" (Browse when none is given). Its layout holds both frames that
 * ForumTopicFragment2.navigateToForum opens forums in.
 */
public class ForumTopicFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
		if (fm.findFragmentByTag("ForumTopicFragment") != null) {
			return;
		}
		ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
		long moduleId = getArguments().getLong("ModuleId");
		DisplayMode mode = (DisplayMode) getArguments().getSerializable("DisplayMode");
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", moduleId);
		args.putString("ARG_FORUM_ID",
				getArguments().getString("ForumId", appContext.moduleManager.getModule(moduleId).forumId));
		args.putSerializable("ARG_DISPLAY_MODE", mode == null ? DisplayMode.Browse : mode);
		ForumAccountData account = appContext.forumService.getAccountData(moduleId);
		if (mode == DisplayMode.Participated && account.isSignedIn()) {
			args.putString("ARG_USER_NAME", account.user.userName);
			args.putString("ARG_USER_ID", account.user.userId);
		}
		Fragment topics = new ForumTopicFragment2();
		topics.setArguments(args);
		topics.setUserVisibleHint(getUserVisibleHint());
		fm.beginTransaction().replace(R.id.forum_topic_root_frame, topics, "ForumTopicFragment").commit();
	}

	/**
	 * The pager marks only its current page visible; the topic lists inside act on context menus
	 * only while visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isAdded()) {
			for (Fragment child : getChildFragmentManager().getFragments()) {
				child.setUserVisibleHint(isVisibleToUser);
			}
		}
	}
}
