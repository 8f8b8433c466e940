/*
 * Lists purchases that can be picked for an expense. loadData merges lines already on the expense
 * with local unused purchases on a background thread. showLines binds them to a checkbox list and
 * pre-checks previous picks. The right title button collects the checked rows and either returns
 * them to the caller in edit mode or opens a new expense with them. Positions in the list stay
 * aligned with the lines field throughout.
 */
package com.garsadex.pocket.expenses.activity.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.ExpenseUtils.MoneyFormatter;
import com.garsadex.pocket.expenses.activity.CreateExpensesActivity;
import com.garsadex.pocket.expenses.dao.PurchaseDaoImpl;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要报销的消费记录（本地已同步、未用于报销的记录，编辑时另加报销单上已有的记录）。
 * 新建模式：完成后打开新建报销单；编辑模式（MODE_KEY=EDIT）：把所选记录以 RESULT_OK 带回。
 */
public class PurchaseChooseListActivity extends BasePurchaseCreateActivity {
    public static final String SELECTED_LIST_KEY = "selected_list";
    public static final String MODE_KEY = "mode";
    public static final String ADDED_LINES_KEY = "added_lines";
    public static final String EDITABLE_KEY = "editable";

    /**
     * Create mode is used when the launching intent has no MODE_KEY extra.
     */
    private EditMode mode = EditMode.CREATE;
    private ListView listView;
    private final List<PurchaseLineVo> lines = new ArrayList<PurchaseLineVo>();
    /**
     * Previously chosen lines, used only to pre-check rows. This is null when the caller sends
     * none.
     */
    private ArrayList<PurchaseLineVo> selected;
    /**
     * Lines already on the expense being edited. They are listed first and may be null.
     */
    private ArrayList<PurchaseLineVo> added;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_purchase_choose_activity);
        Intent intent = getIntent();
        String m = intent.getStringExtra(MODE_KEY);
        if (m != null) {
            // The extra must match an EditMode constant name exactly, or valueOf throws
            // IllegalArgumentException.
            mode = EditMode.valueOf(m);
        }
        selected = intent.getParcelableArrayListExtra(SELECTED_LIST_KEY);
        added = intent.getParcelableArrayListExtra(ADDED_LINES_KEY);
        setupTitle();
        setTitleText(getString(R.string.choose_purchase_title));
        listView = (ListView) findViewById(R.id.lv_purchase_choose);
        // Editable defaults to true. With CHOICE_MODE_NONE nothing can be checked, so
        // setItemChecked has no effect, and confirming always shows the empty-selection toast.
        listView.setChoiceMode(intent.getBooleanExtra(EDITABLE_KEY, true) ? ListView.CHOICE_MODE_MULTIPLE
                : ListView.CHOICE_MODE_NONE);
        loadData();
    }

    @Override
    protected void loadData() {
        new BackgroundTask<Object, Object, List<PurchaseLineVo>>() {
            @Override
            protected List<PurchaseLineVo> doInBackground(Object... params) {
                List<PurchaseLineVo> list = new ArrayList<PurchaseLineVo>();
                // Lines already on the expense go first, so in edit mode they head the list.
                if (added != null) {
                    list.addAll(added);
                }
                try {
                    // Passing 0 and 0 starts from the first page of the date-ordered query.
                    for (Purchase p : PurchaseDaoImpl.getInstance().queryByPage(0, 0, -1)) {
                        PurchaseLineVo vo = PurchaseLineVo.from(p);
                        // contains relies on PurchaseLineVo.equals, so a purchase already listed
                        // from added is not listed twice. For example, added [A, B] and stored [B,
                        // C] give [A, B, C].
                        if (!list.contains(vo)) {
                            list.add(vo);
                        }
                    }
                } catch (Exception e) {
                    // On a read failure the lines gathered so far are still shown.
                    AppLogger.error("[PurchaseChooseListActivity.loadData]", e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<PurchaseLineVo> result) {
                // Avoids touching the views of a screen that is closing.
                if (isFinishing()) {
                    return;
                }
                showLines(result);
            }
        }.start();
    }

    private void showLines(List<PurchaseLineVo> result) {
        lines.clear();
        lines.addAll(result);
        List<String> texts = new ArrayList<String>();
        for (PurchaseLineVo vo : lines) {
            // Each row reads "date  type  amount unit". A missing type or type name leaves a blank
            // between the separators.
            texts.add(formatDate(vo.date) + "  " + (vo.type == null || vo.type.name == null ? "" : vo.type.name)
                    + "  " + MoneyFormatter.formatMoney(vo.money) + getString(R.string.unit_yuan));
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, texts));
        for (int i = 0; i < lines.size(); i++) {
            // Every row is set explicitly, checked when it appears in selected, so a reload clears
            // stale checks.
            listView.setItemChecked(i, selected != null && selected.contains(lines.get(i)));
        }
        // The empty view is shown when there are no added lines and no stored purchases.
        if (lines.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    private ArrayList<PurchaseLineVo> checkedLines() {
        ArrayList<PurchaseLineVo> list = new ArrayList<PurchaseLineVo>();
        // This is null when the list is not in a choice mode, which the null check in the loop
        // covers.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < lines.size(); i++) {
            // The index i maps both to the list position and to lines, because the adapter texts
            // were built from lines in order.
            if (checked != null && checked.get(i)) {
                list.add(lines.get(i));
            }
        }
        return list;
    }

    @Override
    protected void onRightClick(View v) {
        ArrayList<PurchaseLineVo> chosen = checkedLines();
        // With nothing checked the screen stays open and shows a hint.
        if (chosen.isEmpty()) {
            showToastRes(R.string.expenses_lines_empty);
            return;
        }
        // In edit mode the caller receives the picks through onActivityResult. Otherwise a new
        // expense is opened with them.
        if (mode == EditMode.EDIT) {
            Intent data = new Intent();
            data.putExtra(SELECTED_LIST_KEY, chosen);
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, CreateExpensesActivity.class);
            intent.putExtra(SELECTED_LIST_KEY, chosen);
            startActivity(intent);
        }
        // Both paths close this screen after handing off the picks.
        finish();
    }
}
