/*
 * Lists sales opportunities for the current user when isMine is true, or those copied to them when
 * a subclass returns false, and reloads the list on every resume. In the own view it adds buttons
 * to create an opportunity, a manage entry gated by permission, the viewable-opportunities hint
 * and the analysis chooser; the copied view shows only the list. The opps list is shared with the
 * adapter and is cleared and refilled by each load. A tap opens the detail screen and passes
 * isMine along.
 */
package com.garsadex.pocket.salesopp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.activity.BasePermissionActivity;
import com.garsadex.pocket.acl.activity.SalesPermissionActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.service.SalesOppService;
import com.garsadex.pocket.subscribe.adapter.SalesOppStatisticsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售机会: 我跟进的机会(每行名称、客户、金额与阶段, 如新增销售机会列表), 可新建; 点击进入详情; 客户管理员可进入销售机会管理(如客户列表的管理); 可查看的销售机会(如客户列表的可查看的客户);
 * 销售机会分析(选人页 [销售机会-点击分析] 选定同事后打开).
 * 子类 MySalesOppListActivity 列出抄送给我的.
 */
public class SalesOppActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Shared with the adapter by reference, so it is changed in place and never reassigned.
     */
    private final List<Object> opps = new ArrayList<Object>();
    private SalesOppStatisticsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass switches the title through isMine.
        setTitle(isMine() ? R.string.sales_opp_title : R.string.sales_opp_copy_to_me_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (isMine()) {
            Button create = new Button(this);
            create.setText(R.string.sales_opp_new_title);
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.SalesOppNavigator.openNewOpp(SalesOppActivity.this);
                }
            });
            root.addView(create);
        }
        // Asked for only in the own view; when the helper returns null, no button is added.
        Button manage = isMine() ? BasePermissionActivity.manageButton(this, SalesPermissionActivity.class,
                LegWorkPermission.PermissionType.PERMISSION_SALES_CHANGE, R.string.sales_opp_manager) : null;
        if (manage != null) {
            root.addView(manage);
        }
        if (isMine()) {
            // 可查看的销售机会: 有查看权限时打开抄送给我的列表, 否则提示向管理员申请
            Button viewable = new Button(this);
            viewable.setText(R.string.sales_could_permission);
            viewable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the user's permission level and admin for sales changes, then opens
                    // the hint screen with them; nothing opens on error or while the activity is
                    // finishing.
                    CustomerService.requestPermissionInfo(new ResultCallback() {
                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            if (!result.isError && !isFinishing()) {
                                CustomerService.PermissionInfo info = (CustomerService.PermissionInfo) result.data;
                                IntentLauncher.CustomerNavigator.openCustomerPermissionHint(SalesOppActivity.this, info.level, info.admin, null);
                            }
                        }
                    }, LegWorkPermission.PermissionType.PERMISSION_SALES_CHANGE);
                }
            });
            root.addView(viewable);
            Button analysis = new Button(this);
            analysis.setText(R.string.sales_opp_analysis_title);
            analysis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears any earlier contact selection so the chooser starts empty; the
                    // analysis screen reads and clears this same shared selection.
                    MoaApplication.getInstance().getContactSelection().clear();
                    ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
                    // Several people may be chosen, or none at all.
                    builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withActivity(SalesOppActivity.this)
                            .withExtensionTag(18).withSingleChoice(false).withAllowEmpty(true);
                    startActivity(new Intent(SalesOppActivity.this, CommonChooseActivity.class).putExtra("choose_param", builder.build()));
                }
            });
            root.addView(analysis);
        }
        ListView list = new ListView(this);
        adapter = new SalesOppStatisticsAdapter(this, 3, opps);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Height 0 with weight 1 lets the list fill the space below the buttons.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /** 我跟进的(true)还是抄送给我的(false) */
    protected boolean isMine() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the new or edit screen shows current data.
        SalesOppService.loadSalesOpps(isMine(), new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error the previous rows stay as they were.
                        if (isFinishing() || result.isError) {
                            return;
                        }
                        // The list is cleared and refilled in one UI-thread pass before the
                        // adapter is notified, so the adapter never sees a half-filled list.
                        opps.clear();
                        for (Object o : result.list) {
                            SalesOpp opp = (SalesOpp) o;
                            // 行上的客户是服务端随机会给出的那个; 没有时行上显示已被删除
                            if (opp.custName != null) {
                                // Only the name is set on the new Customer; an opportunity without
                                // a name keeps whatever customer it already had.
                                opp.customer = new Customer();
                                opp.customer.name = opp.custName;
                            }
                            opps.add(opp);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes opps directly, which works because no header rows are added to the
        // list.
        IntentLauncher.SalesOppNavigator.openSalesOppDetail(this, ((SalesOpp) opps.get(position)).serverId, 0, isMine());
    }
}
