/*
 * Runs a search screen where typed keywords are sent to SearchEngine and the results are shown as
 * pages in a RecyclerView. The text watcher, the category popup, scrolling to the bottom and the
 * connectivity receiver each call search(). search() passes the current category, the page size
 * and the previous page's cursor (lastResult). Callbacks are posted to the UI thread and go
 * through onSearchResult, which drops stale results and merges the rest into searchResult. The
 * adapter draws searchResult with a separator row, an optional offline row and a footer whose
 * state lives in searchStatus.
 */
package com.garsadex.pocket.search.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.RecyclerHelper;
import com.garsadex.pocket.connect.ConnectStatusRecorder;
import com.garsadex.pocket.connect.ConnectStatus;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.engine.SearchEngine;
import com.garsadex.pocket.search.viewholders.BaseSearchViewHolder;
import com.garsadex.pocket.search.viewholders.SearchCloudViewHolder;
import com.garsadex.pocket.search.viewholders.SearchSeparatorViewHolder;
import com.garsadex.pocket.search.viewholders.SearchViewHelper;
import com.garsadex.pocket.search.vo.SearchCloudLineVo;
import com.garsadex.pocket.search.vo.SearchImLineVo;
import com.garsadex.pocket.search.vo.SearchFooterVo;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.TypePopupWindow;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most fields are read and written only on the UI thread, because every engine callback is posted
 * back with runOnUiThread before it touches them. The exceptions are searchTypes, which a
 * background task fills, and the ConfigureItem lookup.
 */
public class SearchMainActivity extends BaseImageCacheActivity implements View.OnClickListener {
    private RelativeLayout searchInputLayout;
    private EditText searchInput;
    private Button cancelButton;
    private RecyclerView recyclerView;
    private ImageView clearButton;

    private ImageView searchIcon;
    private List<SearchCategory> searchTypes;

    private TypePopupWindow typePopup;
    /**
     * Set only when the launching intent names a valid category; it stops checkCustomerService
     * from attaching the category dropdown, so the category stays fixed.
     */
    private boolean hasTargetSearch = false;
    private SearchCategory searchType = SearchCategory.ROSTER;
    /**
     * Accumulated rows for the current keyword and category; null means nothing is shown yet, and
     * later pages and stages are merged into it.
     */
    private SearchRosterResult searchResult;
    private LinearLayoutManager layoutManager;
    private SearchResultAdapter adapter;
    /**
     * offlineMode decides whether the adapter inserts the offline row; lastOfflineMode keeps the
     * real connection state so offlineMode can be restored when the user switches back to ROSTER
     * or CUSTOMER.
     */
    private boolean offlineMode = false;
    private boolean lastOfflineMode = false;
    /**
     * Created as a single-thread executor in loadSearchTypes and reused by checkCustomerService,
     * so those two background tasks run one after the other; its shutdown state also gates
     * search().
     */
    ExecutorService executor;
    private ImageLoader imageFetcher;

    private LinearLayout editContainer;
    private ConnectStatusRecorder connectionMonitor = new ConnectStatusRecorder();
    /**
     * The last trimmed keyword that started a search. A search starts again only when the trimmed
     * keyword differs from it, so an edit such as "abc" to "abc " starts no new request.
     */
    private String lastKeyWord;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.toString().trim().length() > 0){
                recyclerView.setVisibility(View.VISIBLE);
            } else if (s.toString().trim().length() <= 0){
                recyclerView.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
                lastKeyWord = "";
            }
            if (s.toString().trim().length() > 0) {
                String keyWord = s.toString().trim();
                if (TextUtils.isEmpty(lastKeyWord) || !lastKeyWord.equals(keyWord)) {
                    lastKeyWord = keyWord;
                    if (!TextUtils.isEmpty(keyWord)) {
                        // A new keyword starts from page one: the old rows, the paging cursor and
                        // the end flag are all dropped before the first request.
                        searchResult = null;
                        adapter.notifyDataSetChanged();
                        lastResult = null;
                        endReached = false;
                        search(keyWord);
                    }
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * An unknown name makes SearchCategory.valueOf throw; the exception is logged and the default
     * ROSTER category stays in place with hasTargetSearch false.
     */
    public void parseTargetSearch() {
        Intent ii = getIntent();
        String target = ii.getStringExtra("target_search");
        if (!TextUtils.isEmpty(target)) {
            try {
                searchType = SearchCategory.valueOf(target);
                hasTargetSearch = true;
            } catch (Exception ex) {
                AppLogger.info("SearchMainActivity", "搜索枚举解析错误:" + target);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getWindow() != null){
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ededed")));
        }
        transparentWindow = true;
        setContentView(R.layout.activity_global_search);
        // The adapter and searchStatus must exist before initViews, because the text watcher and
        // the RecyclerView use them. loadSearchTypes runs before initViews so the popup gets a
        // non-null list, which is filled later. checkCustomerService comes last because it needs
        // searchIcon and the executor created earlier.
        adapter = new SearchResultAdapter();
        searchStatus = SearchFooterVo.create(2);
        parseTargetSearch();
        initImageFetcher();
        loadSearchTypes();
        initViews();
        initStatusBar();
        initRootView();
        focusSearchInput();
        checkCustomerService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Image loading is paused while the activity is not in the foreground. The receiver is
        // registered again on each resume and unregistered on each pause.
        imageFetcher.setPauseWork(false);
        registerConnectivityReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageFetcher.setPauseWork(true);
        unregisterConnectivityReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the category list back to SearchEngine. After shutdown the executor takes no new
        // tasks, and search() checks isShutdown so no request starts after destroy.
        if (searchTypes != null) {
            SearchEngine.releaseSearchTypes(searchTypes);
        }
        try{
            if(executor != null){
                executor.shutdown();
            }
        }catch (Exception ex){

        }catch (Error err){

        }
    }

    protected void initImageFetcher() {
        ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
        builder.bindActivity(this);
        imageFetcher = builder.build();
    }

    /**
     * While the popup is open the frame is made unclickable so it cannot be opened twice; the
     * popup's dismiss listener makes the frame clickable again.
     */
    View.OnClickListener dropdownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchFrame.setClickable(false);
            searchIcon.setImageResource(R.drawable.icon_customer_search);
            typePopup.showAsDropDown(searchInputLayout);
            KeyboardUtils.hideKeyboard(SearchMainActivity.this);
        }
    };

    /**
     * Reuses the executor from loadSearchTypes when it exists and creates a cached pool only if
     * none does. The config item is fetched off the UI thread and the views are changed back on
     * it.
     */
    public void checkCustomerService() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        if (!executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ConfigureItem configitem = SearchEngine.getConfigureItem();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The category dropdown is only offered when the config item is
                            // enabled and no target category came in the intent. With a target
                            // category, only the icon changes.
                            if (configitem != null && configitem.enabled) {
                                if (!hasTargetSearch) {
                                    searchIcon.setImageResource(R.drawable.icon_customer_search);
                                    searchFrame.setOnClickListener(dropdownClickListener);
                                } else {
                                    searchIcon.setImageResource(R.drawable.search_focus);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The popup is built once and shows the searchTypes list, which is filled in the background.
     * Its selection handler resets paging state and searches again with the current text.
     */
    public void initViews() {
        if (typePopup == null) {
            typePopup = new TypePopupWindow<SearchCategory>(this, searchTypes) {

                @Override
                public String getItemText(SearchCategory item) {
                    return SearchViewHelper.getCategoryName(item);
                }

                @Override
                public void onItemSelected(int position, SearchCategory item) {
                    typePopup.dismiss();
                    // Picking the category that is already active keeps the current results and
                    // starts no request.
                    if (searchType != null && searchType == item) {//都不变就不用刷新
                        return;
                    }
                    searchResult = null;
                    searchType = item;
                    // Only ROSTER and CUSTOMER show the offline row, so other categories force
                    // offlineMode off, and switching back restores the last known connection
                    // state.
                    if (searchType == SearchCategory.ROSTER || searchType == SearchCategory.CUSTOMER) {
                        offlineMode = lastOfflineMode;
                    } else {
                        offlineMode = false;
                    }
                    adapter.notifyDataSetChanged();
                    searchInput.setHint(getString(R.string.search) + SearchViewHelper.getCategoryName(searchType));
                    KeyboardUtils.showKeyboard(SearchMainActivity.this, searchInput);
                    //开始搜索
                    lastResult = null;
                    // A new category starts from page one with the text already typed; with empty
                    // input no request is sent and the list stays cleared.
                    endReached = false;
                    String keyWord = searchInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(keyWord)) {
                        search(keyWord);
                    }
                }

            };
            typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    searchIcon.setImageResource(R.drawable.icon_customer_search);
                    searchFrame.setClickable(true);
                }
            });
        }
        typePopup.setSelected(SearchCategory.ROSTER);

        editContainer = (LinearLayout) findViewById(R.id.linear_edit_container);
        editContainer.setBackgroundResource(R.drawable.shape_search_bar_circle_new);
        searchInputLayout = (RelativeLayout) findViewById(R.id.linear_search_input);
        TitleBar.bindDefaultTitle(this).setTitleBackgroundColor(getResources()
                .getColor(R.color.searchbar_background));
        searchInput = (EditText) findViewById(R.id.edit_search_input);
        searchInput.setHint(getString(R.string.search) + SearchViewHelper.getCategoryName(searchType));
        searchInput.setHintTextColor(Color.parseColor("#999999"));
        searchInput.addTextChangedListener(textWatcher);
        cancelButton = (Button) findViewById(R.id.btn_search_cancel);
        cancelButton.setTextColor(Color.parseColor("#ff6000"));
        cancelButton.setOnClickListener(this);
        searchIcon = (ImageView) findViewById(R.id.img_search);
        searchIcon.setImageResource(R.drawable.search_focus);
        searchLine = (ImageView) findViewById(R.id.img_search_line);
        searchFrame = (FrameLayout) findViewById(R.id.frame_search);
        if (findViewById(R.id.linear_user_container) != null) {
            findViewById(R.id.linear_user_container).setVisibility(View.GONE);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = (LinearLayoutManager) RecyclerHelper.setLinearLayoutManager(recyclerView, LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        recyclerView.setVisibility(View.INVISIBLE);
        // Paging starts when scrolling stops with the footer, the last adapter position, visible.
        // There must be a cursor from an earlier page, the end must not be reached and no request
        // may be running; the footer is switched to its loading state first.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView r, int newScrollState) {
                if (newScrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    //滚动到底部刷新
                    if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                        if (lastResult != null && !endReached && !searching) {
                            AppLogger.info("SearchMainActivity", "分页搜索 preCallback:" + lastResult.keyword);
                            searchStatus.state = 1;
                            adapter.notifyDataSetChanged();
                            search(searchInput.getText().toString());
                        }
                    }
                }
            }
        });
        // Returns false so the touch still reaches the list for scrolling; it only closes the
        // keyboard.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(SearchMainActivity.this);
                return false;
            }
        });
        clearButton = (ImageView)findViewById(R.id.img_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text goes through the text watcher, which hides the list and the
                // clear button and resets lastKeyWord.
                searchInput.setText("");
            }
        });
    }

    public void initStatusBar() {
        if(getWindow() != null){
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ededed")));
        }
        AndroidUtils.applyEnterAnimation(this);
    }

    /**
     * The root view has a translucent dark background, and a tap on it that no child consumes
     * closes the screen.
     */
    public void initRootView(){
        LinearLayout rootView = (LinearLayout)findViewById(R.id.root_view);
        rootView.setBackgroundColor(Color.parseColor("#99000000"));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void focusSearchInput() {
        searchInput.requestFocus();
        searchInputLayout.setClickable(true);
        // The keyboard request is posted with a 500 ms delay on the main thread, so it runs after
        // onCreate has returned rather than during it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(SearchMainActivity.this, searchInput);
            }
        }, 500);
    }

    public void loadSearchTypes() {
        searchTypes = new ArrayList<SearchCategory>();
        // The list object passed to the popup is created empty here and filled on the worker
        // thread; refresh() on the UI thread then makes the popup show the loaded entries.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<SearchCategory> typeList = SearchEngine.getSearchTypes();
                if (typeList != null) {
                    searchTypes.addAll(typeList);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(typePopup != null ){
                            typePopup.refresh();
                        }
                    }
                });
            }
        });
    }

    /**
     * lastResult is the paging cursor whose nextId the next request starts from. localResult keeps
     * the local stage of a LOCAL_AND_NET search so the cursor can fall back to it when the net
     * stage fails.
     */
    private SearchResult lastResult, localResult;
    private boolean endReached = false;
    /**
     * True from the moment a request is sent until a current result ends it. It blocks scroll
     * paging and reconnect retries from sending a second request.
     */
    private boolean searching = false;

    public void search(final String keyWords) {
        // Passing lastResult asks the engine for the page after it; when lastResult is null the
        // engine is asked for the first page. The footer is put into loading state 1 before the
        // request goes out.
        if (!executor.isShutdown()) {
            searchStatus.state = 1;
            adapter.notifyDataSetChanged();
            searching = true;
            AppLogger.info("SearchMainActivity", "search keyWord:" + keyWords);
            SearchEngine.search(searchType, keyWords, getPageSize(), lastResult, new SearchCallback() {//分页载入
                @Override
                public void onResult(final SearchResult result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSearchResult(result);
                        }
                    });
                }
            });
        }
    }

    public void onSearchResult(SearchResult result) {
        AppLogger.info("SearchMainActivity", "result:" + result);
        //判断结果是否当前关键词
        if (!isCurrentResult(result)) {
            // A stale result, for an older keyword or an unexpected start id, is ignored apart
            // from setting the footer back to state 2.
            searchStatus.state = 2;
            adapter.notifyDataSetChanged();
            return;
        }
        // Only a current result ends the running search; the local stage of a two-stage search
        // leaves it running until the net stage arrives.
        if (result.failed || result.source != SearchCallback.Source.LOCAL
                || result.mode != SearchCallback.Mode.LOCAL_AND_NET || !result.needNet) {
            searching = false;
        }
        if (result.failed) {//失败不关心什么阶段
            AppLogger.info("SearchMainActivity", "搜索失败:" + result.error);
            searchStatus.state = SearchViewHelper.hasData(searchType, searchResult) ? 2 : 3;
            adapter.notifyDataSetChanged();
            // When the net stage of a LOCAL_AND_NET search fails, the cursor goes back to the
            // local stage's result, so the next scroll page is requested from where the local
            // stage left off.
            if (result.mode == SearchCallback.Mode.LOCAL_AND_NET && result.source == SearchCallback.Source.NET) {//返回上一层
                lastResult = localResult;
                AppLogger.info("jdoe", "preCallbackInfo=" + lastResult);
            }
        } else {
            if (result.source == SearchCallback.Source.LOCAL) {
                showLocalResult(result, result.mode == SearchCallback.Mode.LOCAL_ONLY);
                if (result.mode == SearchCallback.Mode.LOCAL_AND_NET) {
                    localResult = result;
                    AppLogger.info("jdoe", "localCallbackInfo=" + localResult);
                }
            } else {
                showNetResult(result, result.mode == SearchCallback.Mode.NET_ONLY);
            }
            // In single-source modes, or when no net stage follows, every result becomes the
            // cursor. In a two-stage search only the net stage does, so paging never starts from
            // the local stage alone.
            if (result.mode == SearchCallback.Mode.NET_ONLY || result.mode == SearchCallback.Mode.LOCAL_ONLY || !result.needNet) {
                lastResult = result;
            } else if (result.source == SearchCallback.Source.NET) {
                lastResult = result;
            }
        }

    }

    /**
     * Accepts a result only if its keyword matches the trimmed input and, unless it failed, its
     * startId equals the cursor's nextId. For example, with lastResult.nextId = 20, a page
     * starting at 20 is accepted and a late first page starting at 0 is dropped. With no cursor,
     * only startId 0 passes.
     */
    public boolean isCurrentResult(SearchResult result) {
        if (result == null) {
            return false;
        }
        long lastId = lastResult == null ? 0 : lastResult.nextId;
        if (result.keyword == null) {
            result.keyword = "";//防止空指针
        }
        //lastID超前了直接忽略
        return searchInput.getText().toString().trim().equals(result.keyword.trim())
                && (result.failed || lastId == result.startId);//失败不关心lastId,成功的lastID相等才算
    }

    /**
     * 本地结果
     */
    public void showLocalResult(SearchResult result, boolean localOnly) {
        // A first page (startId 0) for a search that already has rows replaces them instead of
        // being merged under them.
        if (result.startId == 0 && searchResult != null) {
            SearchViewHelper.clear(searchResult, searchType);//重新搜索时，清除结果
        }
        SearchRosterResult stageResult = result.data;
        if (searchResult != null) {
            SearchViewHelper.merge(searchType, searchResult, stageResult);
        } else {
            searchResult = stageResult;
        }
        // In a two-stage search that still needs the net stage, the footer stays in the loading
        // state set by search() until the net result arrives.
        if (localOnly || !result.needNet) {
            searchStatus.state = 2;
        }
        // The empty state 3 is shown only for local-only searches, because in other modes an empty
        // local stage can still be filled by the net stage.
        if (localOnly && SearchViewHelper.getCount(searchResult, searchType) <= 0) {
            searchStatus.state = 3;
        }
        // loadState 1 marks the last page; endReached then stops the scroll listener from asking
        // for more.
        if (result.loadState == 1) {
            endReached = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 网络结果
     */
    public void showNetResult(SearchResult result, boolean isNetOnly) {
        //本阶段允许清除数据的条件是第一页
        if (isNetOnly && result.startId == 0 && searchResult != null) {
            // Only a NET_ONLY first page clears the rows. In LOCAL_AND_NET mode the local stage
            // has already cleared and filled them, and the net rows are merged in on top.
            SearchViewHelper.clear(searchResult, searchType);//重新搜索时，清除结果
        }
        SearchRosterResult stageResult = result.data;
        if (searchResult != null) {
            SearchViewHelper.merge(searchType, searchResult, stageResult);
        } else {
            searchResult = stageResult;
        }
        // Every accepted net result ends loading: the footer shows state 2, or state 3 when the
        // merged rows are still empty.
        searchStatus.state = 2;
        if (SearchViewHelper.getCount(searchResult, searchType) <= 0) {
            searchStatus.state = 3;
        }
        if (result.loadState == 1) {
            endReached = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Footer row model whose state field is 1 while a request is pending, 2 once results are shown
     * and 3 when nothing was found or a search failed with no rows.
     */
    private SearchFooterVo searchStatus;

    /**
     * Contact-style categories (ROSTER and CUSTOMER) fetch 20 rows per page, all others 15.
     */
    public int getPageSize() {
        return searchType == SearchCategory.ROSTER || searchType == SearchCategory.CUSTOMER ?
                20 : 15;
    }

    /**
     * The check runs before the normal dispatch, and the touch is still passed on afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int[] location = new int[2];
            typePopup.getContentView().getLocationOnScreen(location);
            int x = (int) event.getX();
            int y = (int) event.getY();
            // A tap released above the top edge of the popup's content on screen dismisses the
            // popup.
            if (y < location[1] && typePopup.isShowing()) {
                typePopup.dismiss();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Positions are laid out as: separator at 0, offline row at 1 when offlineMode is on, data
     * rows, then the footer last. For example, with 5 rows and offlineMode on there are 8
     * positions: 0 separator, 1 offline, 2 to 6 data, 7 footer.
     */
    public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return SearchViewHelper.createViewHolder(parent, searchType, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemViewType = getItemViewType(position);
            if (itemViewType == SearchViewHelper.TYPE_SEPARATOR) {
                SearchSeparatorViewHolder separatorHolder = (SearchSeparatorViewHolder) holder;
                separatorHolder.separator.setText(SearchViewHelper.getCategoryName(searchType));
                return;
            } else if (itemViewType == SearchViewHelper.TYPE_OFFLINE) {
                return;
            }
            // Number of rows in front of the data, so adapter position minus this gives the data
            // index, for example position 2 maps to index 0 when offline. The footer position maps
            // to the index equal to the row count.
            int search_header = offlineMode ? 2 : 1;
            Object bindObject = SearchViewHelper.getItem(searchResult, position - search_header, searchStatus,
                    getItemViewType(position));
            if (bindObject != null) {
                BaseSearchViewHolder h = (BaseSearchViewHolder) holder;
                h.bindWithWorkers(bindObject, searchInput.getText().toString(), imageWorker, imageFetcher);
                if (holder instanceof SearchCloudViewHolder) {
                    SearchCloudViewHolder cloudHolder = (SearchCloudViewHolder) holder;
                    // Each cloud row is given the image addresses of all image-type cloud lines in
                    // the current results, not only its own.
                    cloudHolder.addImagePaths(getImageUrls());
                }
            }
        }

        public List<String> getImageUrls() {
            List<String> urls = new ArrayList<>();
            if (searchResult != null) {
                List<SearchCloudLineVo> cloudList = searchResult.cloudLines != null ? searchResult.cloudLines : new ArrayList<SearchCloudLineVo>();
                for (int i = 0; i < cloudList.size(); i++) {
                    SearchCloudLineVo v = cloudList.get(i);
                    // Only image-type lines that have an attachment are included; other file types
                    // are skipped.
                    if (v.fileType == FileIcons.ContentKind.IMG && v.attachment != null) {
                        urls.add(v.attachment.value);
                    }
                }
            }
            return urls;
        }

        @Override
        public int getItemCount() {
            // Two extra positions are always present, for the separator and the footer, so even
            // with no rows the list has a separator and footer.
            int total = SearchViewHelper.getCount(searchResult, searchType) + 2;//添加HEADER区域和FOOTER区域
            if (offlineMode) {
                total += 1;
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {//separator
                return SearchViewHelper.TYPE_SEPARATOR;
            } else if (position == getItemCount() - 1) {//FOOTER
                return SearchViewHelper.TYPE_FOOTER;
            } else if (offlineMode && position == 1) {
                return SearchViewHelper.TYPE_OFFLINE;
            }
            // Only IM rows can differ in layout, depending on whether the line belongs to a group
            // of type IM_GROUP. The position is shifted past the separator, and past the offline
            // row when shown, to find the line; an out-of-range index keeps groupType false.
            boolean groupType = false;
            if (searchType == SearchCategory.IM) {
                int realpos = offlineMode ? position - 1 : position;
                int pos = realpos - 1;
                if (searchResult != null && CollectionUtils.isNotEmpty(searchResult.imLines)
                        && CollectionUtils.isValidIndex(searchResult.imLines, pos)) {
                    SearchImLineVo vo = searchResult.imLines.get(pos);
                    groupType = vo.group != null && vo.group.type == GroupType.IM_GROUP;
                }
            }
            return SearchViewHelper.getViewType(searchType, groupType);
        }
    }

    private ImageView searchLine;
    private FrameLayout searchFrame;

    private ConnectivityReceiver connectivityReceiver;

    public void registerConnectivityReceiver() {
        // A new receiver is made on every resume and is removed in onPause, so at most one is
        // registered at a time.
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BroadcastActions.ACTION_SOCKET_CONNECT_STATUS);
        registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Failures while unregistering are caught and printed, so onPause goes on even when no
     * receiver is registered.
     */
    public void unregisterConnectivityReceiver() {
        try {
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 网络监听
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A system connectivity change sets offline when there is no active network or it is
            // not connected. A socket status broadcast sets offline unless the recorder reports
            // CONNECT_SUCCESS.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo == null || !activeNetInfo.isConnected()) {
                    offlineMode = true;
                    lastOfflineMode = true;
                } else {
                    if (activeNetInfo.isConnected()) {
                        offlineMode = false;
                        lastOfflineMode = false;
                    }
                }
                // The real state is kept in lastOfflineMode, but the offline row is only shown for
                // ROSTER and CUSTOMER.
                if (searchType != SearchCategory.ROSTER && searchType != SearchCategory.CUSTOMER) {
                    offlineMode = false;
                }
                adapter.notifyDataSetChanged();
            } else if (BroadcastActions.ACTION_SOCKET_CONNECT_STATUS.equals(intent.getAction())) {
                offlineMode = (connectionMonitor.getStatus() != ConnectStatus.CONNECT_SUCCESS);
                lastOfflineMode = offlineMode;
                if (searchType != SearchCategory.ROSTER && searchType != SearchCategory.CUSTOMER) {
                    offlineMode = false;
                }
                adapter.notifyDataSetChanged();
            }
            // Once online, a typed keyword that has no page cursor yet and no running request is
            // searched again, which retries a search that failed on its first page.
            if (!offlineMode) {//是在线模式且不是null
                String keyWord = searchInput.getText().toString().trim();
                if (keyWord.length() > 0 && lastResult == null && !searching) {
                    search(keyWord);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search_cancel: {
                finish();
                break;
            }
        }
    }

    /**
     * The exit animation is applied after super.finish(), so the cancel button, a tap on the dim
     * background and any other finish() call close the screen the same way.
     */
    @Override
    public void finish() {
        super.finish();
        AndroidUtils.applyExitAnimation(this);
    }
}
