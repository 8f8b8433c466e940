/*
 * Shows the list of discussion groups. onCreate takes the static sharedImList as imListVos, which
 * getImList returns to callers through ImListProvider, and adds a WorkDiscussListFragment into
 * fl_fragment. While the activity is started, a receiver listens for three broadcast actions and
 * passes single-item updates, full replacement lists or reload requests to that fragment; onStop
 * unregisters it. Each onPause asks GroupChatMessageService to sync discussions if needed.
 * sharedImList is read only once, in onCreate, so a list that arrives later reaches this screen
 * only through the loaded-list broadcast.
 */
package com.garsadex.pocket.IM.activity.discuss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.message.GroupChatMessageService;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.main.activity.ImListProvider;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作讨论列表Activity
 *
 */
public class DiscussListActivity extends BaseFragmentActivity implements OnClickListener,ImListProvider {
	private static final String TAG = DiscussListActivity.class.getSimpleName();

	private WorkDiscussListFragment listFragment;
	private BroadcastReceiver receiver;
	/**
	 * Backing list for getImList; it starts as sharedImList and is replaced whenever a loaded-list
	 * broadcast carries a non-null list.
	 */
	private List<ImListVO> imListVos;

	/**
	 * Static hand-off slot read by loadImList; the activity keeps the same reference rather than a
	 * copy.
	 */
	public static List<ImListVO> sharedImList;

	/**
	 * 标题栏
	 */
	private TitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);

		initTitleBar();
		loadImList();


		listFragment = new WorkDiscussListFragment();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ts = fm.beginTransaction();
		ts.add(R.id.fl_fragment, listFragment);

		FragmentUtils.commit(ts);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart/onStop, so broadcasts sent while the activity is stopped
        // are not received here.
        registerImReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterImReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        new GroupChatMessageService().syncDiscussIfNeeded();
    }

    private class DiscussBroadcastReceiver extends BroadcastReceiver{
		public DiscussBroadcastReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// IM_UPDATE carries one merged item under the "MAIN" extra; only items that are
				// not hidden and are of type DISCUSSGROUP reach the fragment, and items of any
				// other ImType are ignored.
				if (BroadcastActions.IM_UPDATE.equals(action)) {
					ImListVO merged = (ImListVO) intent.getParcelableExtra("MAIN");
					if (merged != null && !merged.hidden) {
						if (merged.imType == ImListVO.ImType.DISCUSSGROUP) {
							listFragment.updateItem(merged);
						}
					}
				}else if(BroadcastActions.ACTION_DISCUSS_MSG_LOADED.equals(action)){
					// A full list replaces both the provider's list and the fragment's contents; a
					// missing extra leaves both untouched.
					ArrayList<ImListVO> result = intent.getParcelableArrayListExtra(BroadcastActions.EXTRA_DISCUSS_MSG);
					if (result != null) {
						imListVos = result;
						listFragment.update(result);
					}
				}else if(BroadcastActions.ALERT_HANDLE_IM_END.equals(action)){
				    listFragment.reloadDiscussList();
				}
			}

		}
	}

	private void registerImReceiver() {
		// Created on first registration and reused afterwards, so onStop unregisters the same
		// instance that onStart registered.
		if (receiver == null) {
			receiver = new DiscussBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter(BroadcastActions.IM_UPDATE);
		filter.addAction(BroadcastActions.ACTION_DISCUSS_MSG_LOADED);
		filter.addAction(BroadcastActions.ALERT_HANDLE_IM_END);
		registerReceiver(receiver, filter);
	}
	private void unregisterImReceiver() {
		// Skips unregistering when no receiver has ever been created.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.work_discuss, this, 
		        ImageButton.class, R.drawable.new_back_btn);
	}

	private void loadImList() {
	    imListVos = sharedImList;
	}


	@Override
	public List<ImListVO> getImList() {
		return imListVos;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the title bar's left button is handled, and it closes the screen; other ids are
		// ignored.
		case R.id.view_title_left:
			finish();
			break;
		default:
			break;
		}
	}
}
