/*
 * Base screen for choosing one person by walking the department tree. onCreate sets the layout,
 * lets the subclass read its extras and build the title bar, then shows a WorkflowChooseFragment
 * for the root department. Taps in the fragment reach the subclass's onItemChosen through
 * onGroupSelected. groupIdStack is only read and popped here, so subclasses must push a department
 * id when they drill down. backToParent pops that stack and rebuilds whichever list is attached
 * for the parent department; with an empty stack it closes the screen.
 */
package com.garsadex.pocket.workflow.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.interfaces.GroupSelectListener;
import com.garsadex.pocket.roster.activity.chooser.WorkflowChooseFragment;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.Stack;

/**
 * 按部门结构选一个人的界面的基类：标题栏（左边取消与返回上级，右边完成）、选中提示、
 * 部门结构列表（WorkflowChooseFragment）。点部门进入下级，返回键回到上级；点人交给 onItemChosen。
 */
public abstract class BaseChooseApprovalerActivity extends BaseFragmentActivity implements GroupSelectListener {

    /** 公司（根部门）的 id */
    protected static final long ROOT_GROUP_ID = 1;

    /**
     * Built by the subclass in initTitleBar; the listener and backToParent check for null, so the
     * screen still works without one.
     */
    protected TitleBar titleBar;
    /** 选中提示 */
    protected TextView hintView;
    /**
     * The current pick. It is handed to every new fragment and read by updateHintView.
     */
    protected Contact selectedContact;
    /** 部门与人员列表 */
    protected WorkflowChooseFragment contactFragment;
    /** 只列部门的列表（子类需要时才建） */
    protected WorkflowChooseFragment groupFragment;
    /** 进入过的部门（根部门不在里面），返回时逐级退出 */
    protected Stack<Long> groupIdStack = new Stack<Long>();

    /** 标题栏：右边完成，左边第 1 项返回上级，其他关闭 */
    protected View.OnClickListener titleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The right button is checked first. Only the second left item means "up one level";
            // any other view, including the first left item, closes the screen.
            if (v.getId() == R.id.view_title_right) {
                onTitleRightBtnClick(v);
            } else if (titleBar != null && titleBar.getLeftViews().size() > 1
                    && v == titleBar.getLeftViews().get(1)) {
                backToParent();
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitleBar and findViewById can find their views.
        setContentView(R.layout.activity_choose_approvaler);
        // Runs before the first fragment is built, so a selectedContact restored from the extras
        // is passed to it.
        initData();
        initTitleBar();
        hintView = (TextView) findViewById(R.id.tv_choose_approvaler_hint);
        contactFragment = WorkflowChooseFragment.newInstance(ROOT_GROUP_ID, selectedContact);
        switchFragment(contactFragment);
        updateHintView();
    }

    protected abstract void initTitleBar();

    /** 读取打开界面时带来的参数 */
    public void initData() {
    }

    /** 点完成 */
    public abstract void onTitleRightBtnClick(View v);

    /** 按 selectedContact 更新提示 */
    protected abstract void updateHintView();

    /** 选中了一个人或一个部门 */
    public abstract void onItemChosen(Object obj);

    @Override
    public void onGroupSelected(Object entity) {
        onItemChosen(entity);
    }

    /** 显示 fragment（替换当前的） */
    protected void switchFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_choose_approvaler_content, fragment);
        // commitAllowingStateLoss lets this run after the state is saved, but the change may then
        // be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /** 部门与人员列表换成 groupId 部门的 */
    protected void loadContacts(long groupId) {
        contactFragment = WorkflowChooseFragment.newInstance(groupId, selectedContact);
        switchFragment(contactFragment);
    }

    /** 部门列表换成 groupId 部门的 */
    protected void loadGroups(long groupId) {
        groupFragment = WorkflowChooseFragment.newInstance(groupId, selectedContact);
        switchFragment(groupFragment);
    }

    /** 回到上一级部门；已在根部门时关闭 */
    protected void backToParent() {
        if (groupIdStack.isEmpty()) {
            finish();
            return;
        }
        // Example: the stack is [5, 9]. The first pop leaves [5], so the parent is 5. The second
        // pop leaves [], so the parent is ROOT_GROUP_ID (1) and the title bar swaps left item 1
        // back for left item 0.
        groupIdStack.pop();
        long parent = groupIdStack.isEmpty() ? ROOT_GROUP_ID : groupIdStack.peek();
        if (groupIdStack.isEmpty() && titleBar != null) {
            titleBar.hideLeftItem(1);
            titleBar.showLeftItem(0);
        }
        // Rebuilds the group-only list if that is the one attached; otherwise rebuilds the contact
        // list. This keeps the user in the same kind of list.
        if (groupFragment != null && groupFragment.isAdded()) {
            loadGroups(parent);
        } else {
            loadContacts(parent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks up one department at a time instead of closing the screen at once.
        backToParent();
    }
}
