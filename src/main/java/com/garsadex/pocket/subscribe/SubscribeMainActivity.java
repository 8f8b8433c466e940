/*
 * Keeps one flat list of subscriptions, subscribed first and unsubscribed after, with bootedCount
 * marking the boundary. The adapter reads both to place group titles and dividers. Loader 0 reads
 * local data, and each time it delivers, loader 1 is restarted with that data for a server sync.
 * Every successful result replaces the list and the boundary together. A tap opens a subscribed
 * line or subscribes an unsubscribed one.
 */
package com.garsadex.pocket.subscribe;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.subscribe.holder.SubscribeLineViewHolder;
import com.garsadex.pocket.subscribe.loader.SubMainLoader;
import com.garsadex.pocket.subscribe.vo.SubscribeLineRspVo;
import com.garsadex.pocket.subscribe.vo.SubscribeLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅号主页: 先用 SubMainLoader 读本地的订阅号(加载器 0), 再从服务端同步(加载器 1, 带上本地的列表).
 * 已订阅的在前、未订阅的在后, 每组第一行带分组标题. 点已订阅的打开其会话, 点未订阅的订阅它.
 */
public class SubscribeMainActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Object> {

    private final List<SubscribeLineVo> lines = new ArrayList<SubscribeLineVo>();
    /** 已订阅的行数: 此前为已订阅组, 此后为未订阅组 */
    private int bootedCount;
    private ImageLoader iconLoader;
    private RecyclerView.Adapter<SubscribeLineViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.subscribe_main_title);
        iconLoader = new ImageLoaderBuilder(this).build();
        RecyclerView listView = new RecyclerView(this);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LineAdapter();
        listView.setAdapter(adapter);
        setContentView(listView);
        getSupportLoaderManager().initLoader(0, BaseLoader.createArgs(0, false, 0, null), this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        LoaderRequest request = args.getParcelable("params");
        // Id 1 is the server sync; any other id reads locally.
        return new SubMainLoader(this, request, id == 1);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        LoadResult result = (LoadResult) data;
        // An error gives null, which keeps the current list but still passes null to the server
        // sync below.
        SubscribeLineRspVo vo = result.isError ? null : (SubscribeLineRspVo) result.data;
        if (vo != null) {
            lines.clear();
            lines.addAll(vo.bootedList);
            lines.addAll(vo.unbootedList);
            // Set together with the list, so the adapter never sees a boundary taken from a
            // different result.
            bootedCount = vo.bootedList.size();
            adapter.notifyDataSetChanged();
        }
        // 本页再显示时(从会话或详情页回来)加载器 0 再送来本地列表: 每次都重新从服务端同步
        if (loader.getId() == 0) {
            getSupportLoaderManager().restartLoader(1, BaseLoader.createArgs(0, false, 0, vo), this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    private void onItemClick(SubscribeLineVo vo) {
        // Subscribe state 1 means subscribed. Any other state starts a subscribe, and on success
        // SubscribeHelper opens the account.
        if (vo.subscribeState == 1) {
            SubscribeHelper.openSubscribeAccount(this, vo.subscribeId);
        } else {
            SubscribeHelper.setStatus(this, vo.subscribeId, 1);
        }
    }

    private class LineAdapter extends RecyclerView.Adapter<SubscribeLineViewHolder> {

        @Override
        public SubscribeLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubscribeLineViewHolder(getLayoutInflater().inflate(R.layout.item_subscribe_line, parent, false));
        }

        @Override
        public void onBindViewHolder(SubscribeLineViewHolder holder, int position) {
            final SubscribeLineVo vo = lines.get(position);
            // 组内最后一行不画分隔线; 组的第一行显示分组标题
            boolean lastOfGroup = position == bootedCount - 1 || position == lines.size() - 1;
            holder.bindData(vo, iconLoader, !lastOfGroup);
            // Rows 0 and bootedCount show a title; for example, 3 subscribed gives titles on rows
            // 0 and 3. With none subscribed, both checks land on row 0. With all subscribed,
            // bootedCount equals the size, so only row 0 has a title.
            boolean firstOfGroup = position == 0 || position == bootedCount;
            holder.sectionHolder.sectionView.setVisibility(firstOfGroup ? View.VISIBLE : View.GONE);
            // A new listener is set on every bind and captures this row's line, so a reused holder
            // acts on the line it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(vo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }
    }
}
