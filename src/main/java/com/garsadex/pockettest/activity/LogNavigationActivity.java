/*
 * Debug menu that lists the entries of the strs_log string array under a title bar; tapping an
 * entry opens a matching screen or runs a task. The click handler maps list positions to actions,
 * so the order of the array's entries must match the positions tested there. The layout is built
 * in code, with an inflated title container above a ListView.
 */
package com.garsadex.pockettest.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garsadex.pocket.test.TestDataHelper;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;

public class LogNavigationActivity extends FragmentActivity {
    ListView listView = null;
    String[] navItems= null;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Inflated into contentLayout with attachToRoot set to true, so the title views come
        // before the list.
        getLayoutInflater().inflate(R.layout.title_container, contentLayout, true);
        // content
        listView= new ListView(this);
        LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(listView, lp);
        setContentView(contentLayout);
        // The left button of this title bar uses backClickListener, which closes the screen.
        TitleBar.createTitleWithListener(this, R.string.debug_log, backClickListener,
                ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker
        );
        // The array's order decides which action each row triggers in itemClickListener.
        navItems = getResources().getStringArray(R.array.strs_log);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, navItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the title's left view finishes the activity.
            switch (v.getId()) {
                case R.id.view_title_left:
                    finish();
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
             // A click counts only when the row is a TextView whose text equals navItems at that
             // position, which guards against a position that does not match the array.
             if(view!=null && view instanceof TextView) {
            	 String name = ((TextView)view).getText().toString();
            	 if (navItems != null && position < navItems.length &&
            			 navItems[position].equals(name)) {
            		 // Position 0 opens NetLogActivity, 1 opens ConnectActivity and 3 opens
            		 // CrashLogActivity. Positions 2 and 4 have no action, and neither does any
            		 // position past 8.
            		 if (position == 0) {
            			 Intent intent = new Intent(LogNavigationActivity.this, NetLogActivity.class);
            			 startActivity(intent);
            		 } else if (position == 1) {
            			 Intent intent = new Intent(LogNavigationActivity.this, ConnectActivity.class);
            			 startActivity(intent);
            		 } else if (position == 2){
            			 // no action for this item
            		 } else if(position == 3){
            			 Intent intent = new Intent(LogNavigationActivity.this, CrashLogActivity.class);
            			 startActivity(intent);
            		 } else if(position == 5) {
            			 // TestDataHelper.execute runs on a new thread, off the main thread. The
            			 // success toast is posted back with runOnUiThread because a Toast must be
            			 // shown from the main thread.
            			 new Thread() {
            				 @Override
            				 public void run() {
            					 super.run();
            					 TestDataHelper.execute();
            					 runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(LogNavigationActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
									}
								});
            				 }
            			 }.start();
            		 } else if(position == 6) {
            			 // Positions 6, 7 and 8 open the location, network and chooser test
            			 // screens.
            			 startActivity(new Intent(LogNavigationActivity.this, TestLocationActivity.class));
            		 } else if(position == 7) {
            			 startActivity(new Intent(LogNavigationActivity.this, TestNetActivity.class));
            		 } else if(position == 8) {
            			 startActivity(new Intent(LogNavigationActivity.this, TestComChooserActivity.class));
            		 }
            	 }
             }
        }
    };


}
