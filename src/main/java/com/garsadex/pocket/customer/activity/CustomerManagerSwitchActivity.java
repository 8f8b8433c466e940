/*
 * Single-choice picker over a string-array resource. onCreate loads the array named by
 * string_data_id and checks the row whose text equals index_text; onItemClick returns the tapped
 * text under index_text and closes.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 单选一项: 选项来自 string_data_id 指定的字符串数组, index_text 为当前值, title_name 为标题.
 * 选中后以 index_text 返回所选文字.
 */
public class CustomerManagerSwitchActivity extends Activity implements AdapterView.OnItemClickListener {

    private String[] items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        items = getResources().getStringArray(intent.getIntExtra("string_data_id", 0));
        String title = intent.getStringExtra("title_name");
        if (title != null) {
            setTitle(title);
        }
        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items));
        String current = intent.getStringExtra("index_text");
        // A null or unmatched index_text leaves nothing checked. If several rows match, each call
        // moves the single check, so the last match stays checked.
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(current)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // The text itself, not its position, is returned.
        data.putExtra("index_text", items[position]);
        setResult(RESULT_OK, data);
        finish();
    }
}
