/*
 * Shows a four-column grid of purchase types so the user can pick one, and returns the pick to the
 * caller as the "purchase_type" extra with RESULT_OK. Loading runs on a single-thread executor.
 * When a cache exists, the cached types are shown first without a progress dialog and are then
 * replaced by a remote fetch; on a cold start a loading dialog stays up until the fetch returns.
 * Each result is posted to the UI thread by handleTypesResult, which owns the shared types list
 * and decides whether the retry view is shown.
 */
package com.garsadex.pocket.expenses.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.expenses.adapter.PurchaseTypeAdapter;
import com.garsadex.pocket.expenses.service.PurchaseTypeService;
import com.garsadex.pocket.expenses.vo.PurchaseTypeListVo;
import com.garsadex.pocket.expenses.vo.PurchaseTypeVo;
import com.garsadex.pocket.expenses.wedgit.GridSpaceItemDecoration;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChooseExpensesTypeActivity extends BaseFragmentActivity implements View.OnClickListener {
    private PurchaseTypeAdapter adapter;
    private RecyclerView typeList;
    private TextView retryView;
    private PurchaseTypeVo selectedType;
    /**
     * Single worker thread, so a retry's load queues behind any load still running instead of
     * running beside it; it is created in onCreate before loadTypes first needs it.
     */
    private ExecutorService executor;
    /**
     * The types currently shown; handleTypesResult changes it only on the UI thread.
     */
    private ArrayList<PurchaseTypeVo> types = new ArrayList<PurchaseTypeVo>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_expenese_type);
        executor = Executors.newSingleThreadExecutor();
        initViews();
        loadTypes();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        try {
            if (executor != null && !executor.isShutdown()) executor.shutdown();
        } catch (Exception e) {
        }
    }

    private void initViews() {
        // The caller's current choice, possibly null, goes to the adapter so it can mark that type
        // as selected.
        selectedType = (PurchaseTypeVo) this.getIntent().getParcelableExtra("purchase_type");

        TitleBar.createTitleWithListener(this, R.string.choose_expenses_type,
                ChooseExpensesTypeActivity.this, ImageButton.class,
                R.drawable.new_back_btn,
                TitleBar.separatorMarker);
        retryView = (TextView) findViewById(R.id.try_load);
        typeList = (RecyclerView) findViewById(R.id.choose_type);
        adapter = new PurchaseTypeAdapter(this, selectedType);
        // Four columns, vertical scrolling, not reversed.
        GridLayoutManager glm = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        typeList.setLayoutManager(glm);
        typeList.addItemDecoration(new GridSpaceItemDecoration(this));
        adapter.setOnTypeSelectListener(new PurchaseTypeAdapter.OnTypeSelectListener() {
            @Override public void onTypeSelected(View view, int pos, PurchaseTypeVo vo) {

                Intent data = new Intent();
                data.putExtra("purchase_type", vo);
                // Picking a type closes the screen at once and returns the chosen item under the
                // same key the caller used for the preselection.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        typeList.setAdapter(adapter);
        retryView.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.try_load:
                loadTypes();
                // loadTypes only queues work, so the view is hidden right away, before the new
                // result arrives; a later error can show it again.
                retryView.setVisibility(View.GONE);
                break;
        }
    }

    private void loadTypes() {
        executor.submit(new Runnable() {
            @Override public void run() {

                CallbackResult response = PurchaseTypeService.getCachedTypes();
                // With a cache, the cached list is posted first and then the remote list, so
                // handleTypesResult runs twice and the second result replaces the first.
                if (response.data != null && ((PurchaseTypeListVo) response.data).hasCache) {
                    //如果有缓存，不展示等待对话框
                    handleTypesResult(response);
                    //再加载远程新值
                    response = PurchaseTypeService.fetchTypes();
                    handleTypesResult(response);

                } else {
                    // showLoading is called here on the worker thread; the following
                    // handleTypesResult dismisses it on the UI thread.
                    showLoading(R.string.load_data);
                    response = PurchaseTypeService.fetchTypes();
                    handleTypesResult(response);
                }
            }
        });
    }

    void handleTypesResult(final CallbackResult<PurchaseTypeListVo> result) {
        ChooseExpensesTypeActivity.this.runOnUiThread(new Runnable() {
            @Override public void run() {
                // A result can arrive after the user has left, and it is then dropped before any
                // view is touched.
                if (ChooseExpensesTypeActivity.this.isFinishing()) {
                    return;
                }
                dismissLoadingDialog();
                // On error the list already shown is kept, and the retry view and error toast
                // appear only when types is non-empty, so an error with nothing loaded shows
                // neither.
                if (result.isError) {

                    if (CollectionUtils.isNotEmpty(types)) {//如果已经有缓存数据，提示一下用户
                        retryView.setVisibility(View.VISIBLE);
                        showCenterToast(new ErrorHandler().getErrorMessage(ChooseExpensesTypeActivity.this, result.errorCode));
                    }
                } else {
                    // A successful result empties the list, and the adapter is updated only when
                    // the result carries a type list.
                    types.clear();
                    if (result.data != null && result.data.types != null) {
                        types.addAll(result.data.types);
                        adapter.setData(types);
                    }
                    retryView.setVisibility(View.GONE);
                }

            }
        });
    }
}
