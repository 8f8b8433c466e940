/*
 * Shows colleagues' follow-up records of one record type as a plain text list. onCreate starts
 * loader 0, which reads local data. When loader 0 finishes, loader 1 is started with that result,
 * so the server refresh can build on it. Each successful result replaces the whole list. The lines
 * field and the adapter are kept index-aligned, so a clicked position maps straight to its record.
 */
package com.garsadex.pocket.subscribe;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.legwork.service.ComRecordService.LegworkRecordType;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.subscribe.loader.ComRecordNewsLoader;
import com.garsadex.pocket.subscribe.vo.SubscribeLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 同事的跟进动态: 订阅号 1 为外勤与客户跟进(类型 0), 订阅号 2 为商机跟进(类型 1). intent 的 "record_type"
 * 为类型. 先读本地(加载器 0), 再从服务端刷新(加载器 1), 都由 ComRecordNewsLoader 加载; 点一条打开它的详情.
 */
public class ComRecordNewsActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Object>,
        AdapterView.OnItemClickListener {

    /**
     * Page size given to both loaders. Each load asks from start 0, so this page shows only the
     * first page.
     */
    private static final int PAGE_SIZE = 20;

    private int recordType;
    /**
     * Records in adapter order. onItemClick indexes into this list by list position, so it must
     * always be refilled together with the adapter.
     */
    private final List<ComRecordLineVo> lines = new ArrayList<ComRecordLineVo>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is absent. It also decides which detail page a non-legwork
        // record opens.
        recordType = getIntent().getIntExtra("record_type", 0);
        setTitle(R.string.com_record_news_title);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        getSupportLoaderManager().initLoader(0, BaseLoader.createArgs(0, false, PAGE_SIZE, null), this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        LoaderRequest request = args.getParcelable("params");
        // Loader 1 is the server load (third argument true); any other id, here 0, reads locally.
        return new ComRecordNewsLoader<Object>(this, request, id == 1, recordType);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        LoadResult result = (LoadResult) data;
        // Errors and results of any other type leave the list as it is, but the chain to loader 1
        // below still runs.
        if (!result.isError && result.data instanceof SubscribeLineVo) {
            lines.clear();
            lines.addAll(((SubscribeLineVo) result.data).lineVos);
            adapter.clear();
            for (ComRecordLineVo vo : lines) {
                // Each row reads "name: content"; a record without a contact shows ": content".
                adapter.add((vo.contact != null ? vo.contact.getName() : "") + ": " + vo.content);
            }
            adapter.notifyDataSetChanged();
        }
        // Only the local load starts the server load and passes its data along. initLoader reuses
        // loader 1 if it already exists instead of recreating it.
        if (loader.getId() == 0) {
            getSupportLoaderManager().initLoader(1, BaseLoader.createArgs(0, false, PAGE_SIZE, result.data), this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ComRecordLineVo vo = lines.get(position);
        // Legwork records open the legwork detail whatever the record type. Other records open a
        // sales opportunity record when recordType is 1, and a customer record otherwise.
        if (vo.type == LegworkRecordType.LEGWORK) {
            IntentLauncher.LegworkNavigator.openLegworkDetail(this, vo.serverId, vo.contactPid);
        } else if (recordType == 1) {
            IntentLauncher.RecordNavigator.openSalesOppRecord(this, vo.serverId, false);
        } else {
            IntentLauncher.RecordNavigator.openCustomerRecord(this, vo.serverId, false);
        }
    }
}
