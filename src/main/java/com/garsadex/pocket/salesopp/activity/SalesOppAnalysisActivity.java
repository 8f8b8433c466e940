/*
 * Reads the chosen member ids from the shared contact selection, falling back to the current user
 * when none were chosen. It then loads both own and copied opportunities into one list. Once both
 * loads report back, it keeps the opportunities that have at least one follower among the members.
 * These are grouped by stage in a TreeMap, with a separate bucket for those without a stage. Each
 * row shows one stage's count and amount sum, and the header shows the overall totals.
 */
package com.garsadex.pocket.salesopp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.pojo.SalesStage;
import com.garsadex.pocket.salesopp.service.SalesOppService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 销售机会分析: 选人页(销售机会-点击分析)选中的同事跟进的机会, 按阶段(由低到高)统计个数与金额,
 * 末行为合计. 没选人时统计我跟进的机会.
 */
public class SalesOppAnalysisActivity extends Activity {

    /**
     * Checked against each follower's pid; a set, so a member selected twice counts once.
     */
    private final Set<Long> memberIds = new HashSet<Long>();
    private final List<SalesOpp> opps = new ArrayList<SalesOpp>();
    private ArrayAdapter<String> adapter;
    private TextView totalView;
    /** 两次加载(我跟进的, 同事跟进的)都回来后才统计 */
    private int pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sales_opp_analysis_title);
        for (Contact c : MoaApplication.getInstance().getContactSelection().getSelectedContacts()) {
            memberIds.add(c.serverId);
        }
        // Cleared right after reading, so the selection does not carry over into the next use of
        // the chooser.
        MoaApplication.getInstance().getContactSelection().clear();
        if (memberIds.isEmpty()) {
            memberIds.add(MoaApplication.getInstance().getCurrentUserId());
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        totalView = new TextView(this);
        // Converts 12 dp to pixels; at density 3.0 this gives 36 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        totalView.setPadding(pad, pad, pad, pad);
        root.addView(totalView);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // Counts down the two loads. Each callback decrements it on the UI thread, and statistics
        // run once when it reaches 0.
        pending = 2;
        for (boolean mine : new boolean[]{true, false}) {
            SalesOppService.loadSalesOpps(mine, new ResultCallback() {
                @Override
                public <T> void onResult(final CallbackResult<T> result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed load still counts down, so the statistics then use only
                            // what the other load returned.
                            if (!result.isError && result.list != null) {
                                for (Object o : result.list) {
                                    opps.add((SalesOpp) o);
                                }
                            }
                            // Statistics are skipped if the screen is finishing.
                            if (--pending == 0 && !isFinishing()) {
                                showStatistics();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true as soon as any follower's pid is a selected member; with no followers, the
     * opportunity is left out.
     */
    private boolean followedByMembers(SalesOpp opp) {
        if (opp.followers != null) {
            for (SalesOpp.Follower f : opp.followers) {
                if (memberIds.contains(f.pid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showStatistics() {
        // Orders by the stages' natural order and breaks ties by id, so two different stages that
        // compare equal keep separate rows. The map finds stages through this comparator, not
        // through equals.
        Map<SalesStage, double[]> byStage = new TreeMap<SalesStage, double[]>(new Comparator<SalesStage>() {
            @Override
            public int compare(SalesStage a, SalesStage b) {
                int c = a.compareTo(b);
                return c != 0 ? c : (a.id < b.id ? -1 : (a.id == b.id ? 0 : 1));
            }
        });
        // Bucket for opportunities without a stage: index 0 is the count, index 1 the amount sum.
        double[] none = new double[2];
        int count = 0;
        double price = 0;
        for (SalesOpp opp : opps) {
            if (!followedByMembers(opp)) {
                continue;
            }
            // sum points at the array stored in the map (or at none), so the increments below
            // update that entry directly.
            double[] sum = none;
            if (opp.saleStep != null) {
                sum = byStage.get(opp.saleStep);
                if (sum == null) {
                    sum = new double[2];
                    byStage.put(opp.saleStep, sum);
                }
            }
            // For example, two stage-A opportunities of 100 and 50 give A = [2, 150]; the totals
            // also include those without a stage.
            sum[0]++;
            sum[1] += opp.salePrice;
            count++;
            price += opp.salePrice;
        }
        List<String> rows = new ArrayList<String>();
        for (Map.Entry<SalesStage, double[]> e : byStage.entrySet()) {
            rows.add(getString(R.string.sales_opp_analysis_row, e.getKey().name, (int) e.getValue()[0], e.getValue()[1]));
        }
        // The no-stage row comes after all stage rows and appears only when it has at least one
        // opportunity.
        if (none[0] > 0) {
            rows.add(getString(R.string.sales_opp_analysis_row, getString(R.string.sales_opp_analysis_no_stage),
                    (int) none[0], none[1]));
        }
        totalView.setText(getString(R.string.sales_opp_analysis_total, count, price));
        // Rows are replaced on each run, not appended.
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }
}
