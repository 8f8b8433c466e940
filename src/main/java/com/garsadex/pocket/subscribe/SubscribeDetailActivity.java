/*
 * Shows one subscription's name, description and state, and lets the user subscribe or
 * unsubscribe. onCreate sets up the presenter, asks it to load type 3, and starts loader 0 for
 * local data. When loader 0 finishes, loader 1 starts with the current detail to fetch from the
 * server. Only loaders 0 and 1 update this page. The detail field is shared by the button handler
 * and show, and show also keeps the presenter's switch in step with the state.
 */
package com.garsadex.pocket.subscribe;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.subscribe.loader.SubscribeDetailLoader;
import com.garsadex.pocket.subscribe.presenter.PublicAccountPresenter;
import com.garsadex.pocket.subscribe.vo.SubscribeDetailVo;

/**
 * 订阅号详情: 名称、介绍与订阅状态, 可订阅或退订; 其公共账号的推送开关由 PublicAccountPresenter 管理.
 * intent 的 "subscribe_id" 为订阅号ID, "chat_type" 为 0 时显示推送开关. 详情先读本地(加载器 0),
 * 再从服务端刷新(加载器 1); 加载器 2、3 由 PublicAccountPresenter 启动.
 */
public class SubscribeDetailActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Object>,
        View.OnClickListener {

    private long subscribeId;
    private PublicAccountPresenter presenter;
    private SubscribeDetailVo detail;
    private TextView nameText;
    private TextView descText;
    private TextView statusText;
    private Button subscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_detail);
        // 0 when the extra is missing. It serves as the start id of both detail loads.
        subscribeId = getIntent().getLongExtra("subscribe_id", 0);
        nameText = (TextView) findViewById(R.id.subscribe_detail_name);
        descText = (TextView) findViewById(R.id.subscribe_detail_desc);
        statusText = (TextView) findViewById(R.id.subscribe_detail_status);
        subscribeButton = (Button) findViewById(R.id.subscribe_detail_button);
        subscribeButton.setOnClickListener(this);
        // The chat type defaults to 1 when absent.
        presenter = new PublicAccountPresenter(this, subscribeId, getIntent().getIntExtra("chat_type", 1));
        presenter.setupPresenter();
        presenter.loadDataForType(3);
        getSupportLoaderManager().initLoader(0, BaseLoader.createArgs(subscribeId, false, 0, null), this);
    }

    @Override
    public void onClick(View v) {
        // Ignored until a detail has loaded, because the new state is derived from it.
        if (v.getId() == R.id.subscribe_detail_button && detail != null) {
            // 已订阅(1)时退订(2), 否则订阅(1)
            final int status = detail.status == 1 ? 2 : 1;
            // The page is updated at once, before the server call reports. On a successful
            // subscribe, SubscribeHelper also opens the subscription.
            SubscribeHelper.setStatus(this, subscribeId, status);
            detail.status = status;
            show();
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        LoaderRequest request = args.getParcelable("params");
        // Ids 0 and 1 both load type 1, locally and from the server respectively. Higher ids,
        // started by the presenter, load from the server with the id used as the type.
        if (id == 0) {
            return new SubscribeDetailLoader(this, request, false, 1);
        } else if (id == 1) {
            return new SubscribeDetailLoader(this, request, true, 1);
        }
        return new SubscribeDetailLoader(this, request, true, id);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Loaders above 1 belong to the presenter, and data that is not a LoadResult is ignored.
        if (loader.getId() > 1 || !(data instanceof LoadResult)) {
            return;
        }
        LoadResult result = (LoadResult) data;
        if (!result.isError && result.data instanceof SubscribeDetailVo) {
            detail = (SubscribeDetailVo) result.data;
            show();
        }
        if (loader.getId() == 0) {
            // Passes the current detail as loader 1's extra data; it is null if no load has
            // succeeded. initLoader reuses an existing loader 1, so the chain is not restarted.
            getSupportLoaderManager().initLoader(1, BaseLoader.createArgs(subscribeId, false, 0, detail), this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Needs detail to be non-null; both callers set it just before calling.
     */
    private void show() {
        if (detail.subscribe != null) {
            nameText.setText(detail.subscribe.name);
            descText.setText(detail.subscribe.longDesc);
        }
        // Status 1 means subscribed; any other value shows as not subscribed.
        statusText.setText(detail.status == 1 ? R.string.has_subscribe : R.string.has_not_subscribe);
        subscribeButton.setText(detail.status == 1 ? R.string.subscribe_cancel : R.string.subscribe_do);
        presenter.setSwitchChecked(detail.status == 1);
    }
}
