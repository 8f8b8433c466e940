/*
 * Hosts the customer analysis report for one period. It supplies the header layout the report is
 * drawn in and forwards loader callbacks to CusAnalysisinfoDelegate. The delegate is built before
 * super.onCreate and gets its own onCreate afterwards.
 */
package com.garsadex.pocket.subscribe;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.delegate.CusAnalysisinfoDelegate;

/**
 * 一天(周、月)的客户分析报表: intent 的 "data" (CdaIntentData) 给出时间段; 报表的内容与加载由
 * CusAnalysisinfoDelegate 处理.
 */
public class CusAnalysisInfoActivity extends BaseListLoaderActivity {

    private CusAnalysisinfoDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CdaIntentData data = (CdaIntentData) getIntent().getSerializableExtra("data");
        // A missing extra falls back to an empty CdaIntentData, so the delegate never gets a null
        // period.
        delegate = new CusAnalysisinfoDelegate(this, data == null ? new CdaIntentData() : data);
        // 报表放在列表的页头里, 由 super.onCreate 建好后 delegate 才能找到它的视图
        super.onCreate(savedInstanceState);
        // The title comes from the delegate, which is why the delegate has to exist before this
        // line.
        titleBar.setCenterTitle(delegate.getDateTitle());
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(com.garsadex.natgas.R.layout.header_cus_analysis_info, container, false);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return delegate.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results are cast to LoadResult; both success and error go to the delegate.
        delegate.onLoadFinished(loader, (LoadResult) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
