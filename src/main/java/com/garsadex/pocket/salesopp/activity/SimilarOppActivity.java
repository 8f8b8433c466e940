/*
 * Shows the similar opportunities passed in by the caller as a plain one-line list of their
 * content, and opens the detail of the tapped one. The adapter is filled from vos in the same
 * order, so a list position is also an index into vos.
 */
package com.garsadex.pocket.salesopp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.salesopp.vo.SimilarOppVo;

import java.util.ArrayList;

/**
 * 相似的销售机会(extra_similar_vos): 点击查看已有机会的详情.
 */
public class SimilarOppActivity extends Activity implements AdapterView.OnItemClickListener {

    private ArrayList<SimilarOppVo> vos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sales_opp_similar_title);
        vos = getIntent().getParcelableArrayListExtra("extra_similar_vos");
        // A missing extra gives an empty list, so the screen shows no rows instead of failing.
        if (vos == null) {
            vos = new ArrayList<SimilarOppVo>();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        for (SimilarOppVo vo : vos) {
            adapter.add(vo.content);
        }
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes vos directly; this works only because the adapter rows were added
        // in vos order and never re-sorted.
        IntentLauncher.SalesOppNavigator.openSalesOppDetail(this, vos.get(position).serverId, 0, false);
    }
}
