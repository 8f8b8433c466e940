package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.subscribe.SubscribeFinishHandler;
import com.garsadex.pocket.subscribe.SubscribeHelper;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.widget.TabBar;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.workreport.fragment.WrkreportCommentedFragment;
import com.garsadex.pocket.workreport.fragment.WrkreportRecvedAllFragment;
import com.garsadex.pocket.workreport.fragment.WrkreportRecvedBaseFragment;
import com.garsadex.pocket.workreport.fragment.WrkreportUncommentedFragment;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;

/**
 * 接收的工作汇报列表界面<br>
 * 包含“所有”、“未点评”、“已点评”三个子页面<br>
 */
public class WrkreportRecvedActivity extends BaseActivity implements TabBar.OnTabSelectChangedListener {
    private TabBar tabBar;
    private SubscribeFinishHandler subscribeHelper;
    private long personId;

    private WrkreportRecvedBaseFragment[] fragments;
    private String[] fragmentTags;
    private WrkreportRecvedBaseFragment currentFragment;

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);
        // Person id of the other user, used to open a chat with the right title button. It
        // defaults to 0 when the extra is missing.
        personId = intent.getLongExtra("extra_pid", 0);
        subscribeHelper = new SubscribeFinishHandler(intent);
        return intent;
    }

    @Override
    public void finish() {
        // Notifies the subscribe handler built from the launch intent before the activity closes.
        if (subscribeHelper != null) {
            subscribeHelper.onFinish(this);
        }
        super.finish();
    }
    
    @Override
    protected String getLogTag() {
    	return "WrkreportRecvedActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wrkreport_recved;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        tabBar = (TabBar)getLayoutInflater().inflate(R.layout.view_tab_bar, getTopLayout(), false);
        // Tab order must stay aligned with the fragments and fragmentTags arrays, because a tab
        // position indexes both.
        tabBar.addTab(getString(R.string.all_of));
        tabBar.addTab(getString(R.string.uncommented));
        tabBar.addTab(getString(R.string.commented));
        tabBar.setOnTabSelectChangedListener(this);
        addTopView(tabBar, (FrameLayout.LayoutParams) null);

        fragments = new WrkreportRecvedBaseFragment[] { new WrkreportRecvedAllFragment(),
                new WrkreportUncommentedFragment(), new WrkreportCommentedFragment() };
        fragmentTags = new String[] { "WrkreportRecvedAllFragment",
                "WrkreportUncommentedFragment", "WrkreportCommentedFragment" };
    }

    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();
        // onTabSelected shows a fragment only for selections made by the user.
        tabBar.setSelectedTab(0);
        // 执行后台任务
        executeTask(1, 0, new Object[0]);
        loadingDialog.showLayout();
    }

    @Override
    public void onTabSelected(int position, boolean selectedByUser) {
        if (selectedByUser) {
            showFragment(position);
        }
    }

    private void showFragment(int position) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction
                .replace(R.id.fl_frag_of_wrkreport_recved, currentFragment = fragments[position], fragmentTags[position]);
        FragmentUtils.commit(transaction);
    }

    @Override
    protected Object[] getLoadingArgs() {
        // A back image button on the left, the marker, then a chat image button on the right.
        return new Object[] { ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class,
                R.drawable.im_person_chat };
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_wrkreport_recved);
    }

    /**
     * “他”的聊天按钮
     */
    @Override
    protected void onRightClicked() {
        Contact contact = ContactService.getContact(personId);
        if (contact != null) {
            new ChatLauncher().startContactChat(this, contact);
        }
    }

    @Override
    protected Object runBackgroundTask(int what, int taskOp, Object... params) {
        try {
            MessageCacheDao dao = new MessageCacheDao();
            dao.updateUnReadCount(SpecialIds.SEVENTH_SPECIAL_ID, ImListVO.ImType.USER, 0);
        } catch (SQLException e) {
            // A failure to reset the unread count is only logged; the list still opens.
            AppLogger.log("exception", e);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_title_center) {
            currentFragment.scrollToTop();
        } else {
            super.onClick(v);
        }
    }
}
