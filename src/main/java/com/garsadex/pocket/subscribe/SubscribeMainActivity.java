package com.garsadex.pocket.subscribe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.subscribe.model.SubscribeService;
import com.garsadex.pocket.subscribe.vo.SubscribeLineRspVo;
import com.garsadex.pocket.subscribe.vo.SubscribeLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅号主页: 先显示本地的订阅号, 再用服务端的同步结果刷新. 点已订阅的打开其会话, 点未订阅的订阅它.
 */
public class SubscribeMainActivity extends Activity implements AdapterView.OnItemClickListener {

    private final List<SubscribeLineVo> lines = new ArrayList<SubscribeLineVo>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.subscribe_main_title);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        load();
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<SubscribeLineRspVo> local = SubscribeService.getSubscribeLineLocal();
                show(local);
                show(SubscribeService.getSubscribeLineNet(local.isError ? null : local.data));
            }
        }).start();
    }

    private void show(final ResultCallback.CallbackResult<SubscribeLineRspVo> result) {
        if (result == null || result.isError || result.data == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                lines.clear();
                lines.addAll(result.data.bootedList);
                lines.addAll(result.data.unbootedList);
                adapter.clear();
                for (SubscribeLineVo vo : lines) {
                    adapter.add(vo.title + "  " + getString(vo.subscribeState == 1 ? R.string.has_subscribe : R.string.has_not_subscribe));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SubscribeLineVo vo = lines.get(position);
        if (vo.subscribeState == 1) {
            SubscribeHelper.openSubscribeAccount(this, vo.subscribeId);
        } else {
            SubscribeHelper.setStatus(this, vo.subscribeId, 1);
        }
    }
}
