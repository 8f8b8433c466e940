/*
 * Lists the legworks returned by queryViewableLegworks as two-line text rows and opens the detail
 * page of the tapped one. The query runs once, in onCreate. Its result is applied on the UI
 * thread, where legworks and the adapter are filled in the same order, so a row position indexes
 * the matching record. An error, or a result arriving after the activity starts finishing, leaves
 * the list empty.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 抄送给我的外勤: 我有查看权限的同事的外勤, 点击进入外勤详情.
 */
public class LegWrkCopyToActvity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Kept parallel to the adapter's strings; onItemClick relies on both having the same order and
     * length.
     */
    private final List<LegworkVo> legworks = new ArrayList<LegworkVo>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.legwrk_copy_to_me_title);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        LegWorkService.queryViewableLegworks(new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a result that arrives after the activity starts closing, and
                        // ignores an error result without touching the list.
                        if (isFinishing() || result.isError) {
                            return;
                        }
                        // Both lists are cleared together so their positions stay aligned.
                        legworks.clear();
                        adapter.clear();
                        for (Object o : result.list) {
                            LegworkVo vo = (LegworkVo) o;
                            legworks.add(vo);
                            // Row text is the contact name (empty when there is no contact), two
                            // spaces and the time, then the content on a second line.
                            adapter.add((vo.contact != null ? vo.contact.name : "") + "  " + DateUtils.formatTime(vo.lwtime)
                                    + "\n" + (vo.content == null ? "" : vo.content));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LegworkVo vo = legworks.get(position);
        // Passes 0 as the contact id when the record has no contact.
        IntentLauncher.LegworkNavigator.openLegworkDetail(this, vo.serverId, vo.contact != null ? vo.contact.serverId : 0);
    }
}
