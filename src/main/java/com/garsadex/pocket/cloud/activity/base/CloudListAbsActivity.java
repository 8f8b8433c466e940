/*
 * Shows a drill-down list of directories, one CloudItemFragment per level, inside an abstract
 * activity whose subclasses supply the data. Each level's fragment is tagged and back-stacked
 * under dirItem.toString(), and dirChain keeps the same levels in order, so the two are pushed
 * together in showFragment and popped together in onBackPressed. The fragment owns no data: its
 * adapter forwards count, item, id, view type and view requests back to the activity's abstract
 * methods along with its own dirItem. Calls that arrive before a fragment's list view exists are
 * held in pending flags and replayed in that fragment's onStart.
 */
package com.garsadex.pocket.cloud.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.FreeListView;
import com.garsadex.pocket.uin.common.FreePullListView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class CloudListAbsActivity<T extends Parcelable> extends CloudBaseActivity implements View.OnClickListener {

    protected TitleBar titleBar;

    private FrameLayout topLayout;
    private FrameLayout bottomLayout;

    /**
     * Ordered path from the first opened directory to the visible one, with getLast() as the top
     * level. Each entry's toString() doubles as fragment tag and back stack name, so two
     * directories with the same toString() would resolve to the same fragment.
     */
    private LinkedList<T> dirChain = new LinkedList<T>();

    /**
     * Fragment for dirChain.getLast(); assigned in showFragment, onBackPressed and
     * restoreCurrentFragment, and null until one of them runs.
     */
    protected CloudItemFragment<T> currentFragment;

    protected View retryView;

    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_list_abs);
        // handleIntent runs before state is restored and before any view lookup, so an override
        // must not touch retryView, emptyView or the layouts yet.
        handleIntent(getIntent());
        if (savedInstanceState != null) {
            // The chain is rebuilt before onRestoreState and restoreCurrentFragment, because the
            // latter reads dirChain.getLast() to find the fragment the fragment manager brought
            // back.
            ArrayList<T> chainList = new ArrayList<T>(savedInstanceState.<T>getParcelableArrayList("STATE_DIR_CHAIN"));
            dirChain = new LinkedList<T>();
            if (chainList != null) {
                for (T e : chainList) {
                    dirChain.add(e);
                }
            }
            onRestoreState(savedInstanceState);
            restoreCurrentFragment();
        }
        // On a fresh start nothing here adds a fragment; a subclass must call enterDirectory or
        // showFragment to show the first level.
        initData();
        initTitleBar();
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored as an ArrayList because Bundle only accepts ArrayList for parcelable lists;
            // onCreate reads it back under the same key.
            outState.putParcelableArrayList("STATE_DIR_CHAIN", new ArrayList<T>(dirChain));
        }
    }

    protected void onRestoreState(Bundle savedInstanceState) {}

    /**
     * Requires a non-empty dirChain, because getLast() throws NoSuchElementException on an empty
     * list.
     */
    protected void restoreCurrentFragment() {
        currentFragment = (CloudItemFragment<T>) getSupportFragmentManager().findFragmentByTag(
                dirChain.getLast().toString());
    }

    /**
     * Searches the current fragment's ListView for a row carrying the tag; returns null when no
     * fragment is current or no row view currently has that tag.
     */
    protected View findItemView(Object tag) {
        return currentFragment != null?currentFragment.findItemView(tag):null;
    }

    protected void handleIntent(Intent intent) {
    }

    protected void initData() {
    }

    protected void initTitleBar() {
        // getTitleBarArgs() is passed on unchanged, so subclasses change the title bar buttons by
        // overriding it; the button clicks come back to this activity's onClick.
        titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, getTitleBarArgs());
    }

    protected Object[] getTitleBarArgs() {
        return new Object[] {
                ImageButton.class, R.drawable.new_back_btn
        };
    }

    /**
     * Must run after setContentView. Each layout hook gets its container as soon as it is found,
     * and the empty text is read from getEmptyText() only here.
     */
    protected void initViews() {
        topLayout = (FrameLayout) findViewById(R.id.fl_top);
        onTopLayoutReady(topLayout);

        bottomLayout = (FrameLayout) findViewById(R.id.fl_bottom);
        onBottomLayoutReady(bottomLayout);

        retryView = findViewById(R.id.tv_touch_to_retry);
        retryView.setOnClickListener(this);

        emptyView = (TextView) findViewById(R.id.tv_empty_view);
        emptyView.setText(getEmptyText());
    }

    protected void onTopLayoutReady(FrameLayout topLayout) {}

    protected void onBottomLayoutReady(FrameLayout bottomLayout) {}

    /**
     * Looks the fragment up by tag rather than using currentFragment, so a load that finishes
     * after the user moved to another level still completes that level's pull; if the fragment is
     * gone, nothing happens.
     */
    protected void completeDownRefresh(T dirItem) {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(dirItem.toString());
        if (frag != null) {
            ((CloudItemFragment<T>) frag).finishPullDown();
        }
    }

    protected void completeUpRefresh(T dirItem) {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(dirItem.toString());
        if (frag != null) {
            ((CloudItemFragment<T>) frag).finishPullUp();
        }
    }

    protected void notifyDataChanged() {
        if (currentFragment != null) {
            currentFragment.notifyDataChanged();
        }
    }

    /**
     * A lock of true turns scroll loading off for that directory's list; if its view is not built
     * yet, the value is kept and applied in the fragment's onStart.
     */
    protected void setScrollLoad(boolean lock, T dirItem) {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(dirItem.toString());
        if (frag != null) {
            ((CloudItemFragment<T>) frag).setScrollLoad(lock);
        }
    }

    /**
     * Example: a line with parentId 1 and lineType DOMAIN gives true; the same line under parent
     * 2, or a non-DOMAIN line under 1, gives false.
     */
    public boolean isDomainLine(CloudLineVo vo) {
        return vo.parentId == 1L && vo.lineType == Cloud.LineType.DOMAIN;
    }

    //****************************** CallBack of fragment ***********************************//
    protected void onFragmentCreate(T dirItem) {}

    protected void onFragmentViewCreated(T dirItem) {}

    protected void onFragmentResume(T dirItem) {
    }

    protected void onFragmentPause(T dirItem) {
    }

    protected void onFragmentStop(T dirItem) {
    }

    protected void onFragmentStart(T dirItem) {
    }
    //****************************** CallBack of fragment end ***********************************//

    protected LinkedList<T> getDirChain() {
        return dirChain;
    }

    protected void enterDirectory(T dirItem) {
        showFragment(dirItem, true);
    }

    /**
     * Replaces the container's fragment and records the transaction on the back stack under the
     * item's tag, so Back pops exactly one level. currentFragment and dirChain are updated right
     * after the commit is requested, keeping one chain entry per back stack entry.
     */
    protected void showFragment(T dirItem, boolean animate) {
        CloudItemFragment<T> frag = CloudItemFragment.newInstance(dirItem);
        FragmentTransaction transition = getSupportFragmentManager().beginTransaction();
        if (animate) {
            // The four animations are enter and exit for this push, then pop-enter and pop-exit
            // used when Back reverses it.
            transition.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out,
                    R.anim.slide_left_in, R.anim.slide_right_out);
        }
        transition.addToBackStack(dirItem.toString());
        transition.replace(R.id.fl_frag, frag, dirItem.toString());
        FragmentUtils.commit(transition);
        currentFragment = frag;
        dirChain.addLast(dirItem);
    }

    public T getCurrentItem() {
        return currentFragment != null ? currentFragment.dirItem : null;
    }

    abstract protected boolean isSupportDir();

    protected String getEmptyText() {
        return getString(R.string.no_data);
    }

    protected void setRetryVisible(boolean visible) {
        retryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected boolean isRetryVisible() {
        // False before initViews has run, since retryView is still null then.
        return retryView != null && retryView.getVisibility() == View.VISIBLE;
    }

    protected void goBack() {
        onBackPressed();
    }

    protected void onTitleRightClick() {
    }

    @Override
    public void onBackPressed() {
        // With one level left, or none, the activity closes instead of popping, so the first
        // directory stays in the chain.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            // The chain is popped before findTopFragment so the lookup finds the parent's tag.
            // Example: chain [root, A] with two back stack entries becomes [root], currentFragment
            // becomes root's fragment, onBackToItem(root) runs, then super pops A's transaction.
            dirChain.removeLast();
            currentFragment = findTopFragment();
            onBackToItem(dirChain.getLast());
            super.onBackPressed();
        }
    }

    protected CloudItemFragment<T> findTopFragment() {
        // Returns null for an empty chain instead of letting getLast() throw.
        if (CollectionUtils.isNotEmpty(dirChain)) {
            return (CloudItemFragment<T>) getSupportFragmentManager().findFragmentByTag(dirChain.getLast()
                    .toString());
        } else {
            return null;
        }
    }

    protected void onBackToItem(T dirItem) {}

    /**
     * Hosts one directory level as a pull-to-refresh list; it holds that level's dirItem and
     * forwards lifecycle events, item clicks and pull gestures to the host activity with it.
     */
    public static class CloudItemFragment<T extends Parcelable> extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

        private final static String KEY_DIR = "key_dir";
        private CloudListAbsActivity<T> activity;

        private FreeListView listView;
        private FreePullListView pullListView;
        private ItemAdapter adapter;
        private List<T> dataList;

        private T dirItem;

        /**
         * Each pending flag records a call that came while pullListView was still null;
         * applyPendingRefresh replays and clears them. pendingScrollLock holds the lock value that
         * goes with pendingScrollLoad.
         */
        private boolean pendingDownRefresh;
        private boolean pendingUpRefresh;
        private boolean pendingNotify;
        private boolean pendingScrollLoad;
        private boolean pendingScrollLock;

        private ViewGroup rootView;

        public FreePullListView getPullListView() {
            return pullListView;
        }

        public ItemAdapter getAdapter() {
            return adapter;
        }

        public FreeListView getListView() {
            return listView;
        }

        protected View findItemView(Object tag) {
            return listView != null?listView.findViewWithTag(tag):null;
        }

        /**
         * Until the view exists only the flag is set; afterwards the list is redrawn before the
         * pull-down indicator is stopped.
         */
        public void finishPullDown() {
            if (pullListView == null) {
                pendingDownRefresh = true;
            } else {
                adapter.notifyDataSetChanged();
                pullListView.onPullDownRefreshComplete();
            }
        }

        public void finishPullUp() {
            if (pullListView == null) {
                pendingUpRefresh = true;
            } else {
                adapter.notifyDataSetChanged();
                pullListView.onPullUpRefreshComplete();
            }
        }

        public void notifyDataChanged() {
            if (pullListView == null) {
                pendingNotify = true;
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        public void setScrollLoad(boolean lock) {
            if (pullListView == null) {
                pendingScrollLoad = true;
                pendingScrollLock = lock;
            } else {
                // Inverted: a lock of true disables scroll loading.
                pullListView.setScrollLoadEnabled(!lock);
            }
        }

        /**
         * dirItem is set on the field, not in the arguments bundle; after recreation it returns
         * through KEY_DIR in onCreate.
         */
        public static <T extends Parcelable> CloudItemFragment newInstance(T dirItem) {
            @SuppressWarnings("unchecked")
            CloudItemFragment<T> fragment = new CloudItemFragment<T>();
            fragment.dirItem = dirItem;
            return fragment;
        }

        public CloudItemFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // restoreState runs before onFragmentCreate so the callback sees the restored dirItem;
            // activity is already set because onAttach runs before onCreate.
            if (savedInstanceState != null) {
                restoreState(savedInstanceState);
            }

            dataList = new ArrayList<T>();
            adapter = new ItemAdapter(activity, dataList);
            activity.onFragmentCreate(dirItem);
        }

        protected void restoreState(Bundle savedInstanceState) {
            dirItem = savedInstanceState.getParcelable(KEY_DIR);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putParcelable(KEY_DIR, dirItem);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onStart() {
            super.onStart();
            // onStart follows onCreateView, so pullListView is set and the replayed calls act on
            // the view instead of setting their flags again.
            applyPendingRefresh();
            activity.onFragmentStart(dirItem);
        }

        @Override
        public void onResume() {
            super.onResume();
            activity.onFragmentResume(dirItem);
        }

        @Override
        public void onPause() {
            super.onPause();
            activity.onFragmentPause(dirItem);
        }

        @Override
        public void onStop() {
            super.onStop();
            activity.onFragmentStop(dirItem);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be a CloudListAbsActivity, or this cast throws ClassCastException.
            this.activity = (CloudListAbsActivity<T>) activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            rootView = (ViewGroup) inflater.inflate(R.layout.frag_cloud, null);
            initListView(rootView);
            activity.onFragmentViewCreated(dirItem);
            return rootView;
        }

        /**
         * Each flag is cleared only after its call has run.
         */
        private void applyPendingRefresh() {
            if (pendingDownRefresh) {
                finishPullDown();
                pendingDownRefresh = false;
            }
            if (pendingUpRefresh) {
                finishPullUp();
                pendingUpRefresh = false;
            }
            if (pendingNotify) {
                notifyDataChanged();
                pendingNotify = false;
            }
            if (pendingScrollLoad) {
                setScrollLoad(pendingScrollLock);
                pendingScrollLoad = false;
            }
        }

        protected void initListView(View rootView) {
            pullListView = (FreePullListView) rootView.findViewById(R.id.list_view);
            listView = pullListView.getRefreshableView();
            pullListView.setOnRefreshListener(this);
            // Starts with pull-up loading off and scroll loading on; setScrollLoad can later turn
            // scroll loading off.
            pullListView.setPullLoadEnabled(false);
            pullListView.setScrollLoadEnabled(true);
            pullListView.setBackgroundColor(Color.WHITE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count header views, so they are subtracted: with one header, a click at
            // position 3 reaches onItemClicked as item 2.
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            activity.onItemClicked(parent, position - headerCount, dirItem);
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            activity.onPullDownRefresh(dirItem);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            activity.onPullUpRefresh(dirItem);
        }

        /**
         * Every method asks the activity about this fragment's dirItem, so notifyDataSetChanged
         * re-reads whatever the subclass now returns for that directory.
         */
        public class ItemAdapter extends BaseAdapter {

            private Context context;
            private List<T> items;

            private ItemAdapter(Context context, List<T> items) {
                this.context = context;
                this.items = items;
            }

            @Override
            public int getCount() {
                return activity.getItemCount(dirItem);
            }

            @Override
            public Object getItem(int i) {
                return activity.getItem(i,dirItem);
            }

            @Override
            public long getItemId(int i) {
                return activity.getItemId(i,dirItem);
            }

            @Override
            public int getViewTypeCount() {
                return activity.getViewTypeCount(dirItem);
            }

            @Override
            public int getItemViewType(int position) {
                return activity.getItemViewType(position, dirItem);
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                return activity.getItemView(i, view, viewGroup, dirItem);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                goBack();
                break;
            case R.id.view_title_right:
                onTitleRightClick();
                break;
            case R.id.tv_touch_to_retry:
                // Retry targets the current fragment's directory, so a fragment must be shown when
                // the retry view is clicked.
                retry(currentFragment.dirItem);
                break;
        }
    }

    protected void retry(T dirItem) {}

    protected void onPullDownRefresh(T dirItem) {
    }

    protected void onPullUpRefresh(T dirItem) {
    }

    /**
     * getItemViewType must return values in [0, getViewTypeCount) for ListView view recycling.
     * The defaults are one type, 0.
     */
    protected int getViewTypeCount(T dirItem) {
        return 1;
    }

    protected int getItemViewType(int position, T dirItem) {
        return 0;
    }

    /**
     * Each of these receives the dirItem of the fragment whose adapter is asking, so one subclass
     * can serve every directory level.
     */
    abstract protected int getItemCount(T dirItem);

    abstract protected long getItemId(int position, T dirItem);

    abstract protected View getItemView(int position, View contentView, ViewGroup parent, T dirItem);

    abstract protected void onItemClicked(AdapterView<?> parent, int position, T dirItem);

    abstract protected Object getItem(int position, T dirItem);
}
