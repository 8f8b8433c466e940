/*
 * Expenses home screen. It builds two fixed rows, each carrying the intent it opens, and shows
 * them in a list whose clicks start that intent. On every resume a background task syncs purchases
 * from the server, counts those still usable, and writes the count into the first row's badge.
 */
package com.garsadex.pocket.expenses.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.activity.manager.CheckApprovalStepActivity;
import com.garsadex.pocket.expenses.activity.purchase.PurchaseChooseListActivity;
import com.garsadex.pocket.expenses.adapter.ExpensesMainAdapter;
import com.garsadex.pocket.expenses.dao.PurchaseDaoImpl;
import com.garsadex.pocket.expenses.service.PurchaseService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销首页：我要报销（角标为可报销的消费记录数）、报销审批步骤。每次回到首页时从服务器同步消费记录。
 */
public class ExpensesMainActivity extends BaseExpensesActivity {

    /**
     * Row order matters: index 0 must stay the create-expense row, because loadData writes the
     * badge count into rows.get(0).
     */
    private final List<ExpensesMainAdapter.ListItemValue> rows = new ArrayList<ExpensesMainAdapter.ListItemValue>();
    private ExpensesMainAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses_main);
        titleBar = TitleBar.createTitleWithListener(this, R.string.expenses_main_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        rows.add(row(R.drawable.v2__apps_ic__expense, R.string.create_expenses_title, PurchaseChooseListActivity.class));
        rows.add(row(R.drawable.workflow_step_check, R.string.set_expenses_step, CheckApprovalStepActivity.class));
        // The anonymous subclass fills the adapter's inherited fields in an instance initializer.
        // items is this same rows list, so changing a row and calling notifyDataSetChanged is
        // enough to redraw it.
        adapter = new ExpensesMainAdapter() {
            {
                inflater = getLayoutInflater();
                items = rows;
            }
        };
        ListView list = (ListView) findViewById(R.id.lv_expenses_main);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes rows directly, because the adapter shows rows in the
                // same order.
                startActivity(rows.get(position).intent);
            }
        });
    }

    /**
     * Builds one menu row: an icon resource, the label resolved from its string id, and an
     * explicit intent for the target screen.
     */
    private ExpensesMainAdapter.ListItemValue row(int icon, int name, Class<?> screen) {
        ExpensesMainAdapter.ListItemValue value = new ExpensesMainAdapter.ListItemValue();
        value.resId = icon;
        value.name = getString(name);
        value.intent = new Intent(this, screen);
        return value;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume rather than onCreate refreshes the badge each time the user comes
        // back, for example after an expense has used up some purchases.
        loadData();
    }

    /** 同步消费记录，再数出可报销的 */
    @Override
    protected void loadData() {
        new BackgroundTask<Object, Object, Long>() {
            @Override
            protected Long doInBackground(Object... params) {
                // Sync runs first so that the count reflects server changes. Both steps run off
                // the main thread.
                PurchaseService.sync();
                try {
                    return PurchaseDaoImpl.getInstance().countPurchases();
                } catch (Exception e) {
                    AppLogger.error("[ExpensesMainActivity.loadData]", e);
                    // A failed count shows as 0 on the badge rather than aborting the update.
                    return 0L;
                }
            }

            @Override
            protected void onPostExecute(Long count) {
                // Skips touching views of a screen that is already closing when the task finishes.
                if (isFinishing()) {
                    return;
                }
                rows.get(0).hintNum = count.intValue();
                adapter.notifyDataSetChanged();
            }
        }.start();
    }
}
