/*
 * Debug screen that lists the log lines held by LogRecorder. It stacks an inflated title container
 * above a ListView and sets up a title bar whose left button closes the screen. An ArrayAdapter
 * over those lines backs the list.
 */
package com.garsadex.pockettest.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.List;

public class ConnectActivity extends FragmentActivity {
    ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Inflating with attachToRoot set to true places the title views first, so the list added
        // next sits below them.
        getLayoutInflater().inflate(R.layout.title_container, contentLayout, true);
        // content
        listView= new ListView(this);
        LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(listView, lp);
        setContentView(contentLayout);
        TitleBar.createTitleWithListener(this, R.string.debug_log, backClickListener);
        List<String> lines = LogRecorder.getInstance().getLogLines();
        if(lines!=null){
            // The separator row is added to the same list the recorder returned, so it shows as
            // the last row.
            lines.add("###############################");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the title's left view finishes the activity; other ids are ignored.
            switch (v.getId()) {
                case R.id.view_title_left:
                    finish();
                    break;
            }
        }
    };

}
