package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.LoadStatus;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.customer.CustomerInfoPresenter;
import com.garsadex.pocket.customer.CustomerNavigator;
import com.garsadex.pocket.customer.CustomerSummaryPanel;
import com.garsadex.pocket.customer.adapter.BaseRecordAdapter;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;
import com.garsadex.pocket.customer.wedget.CustomerInfoView;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户主页: 客户名称、地址与联系人, 可进入客户详情、新建跟进和修改跟进人; 下方的概要(CustomerSummaryPanel)由
 * CustomerInfoPresenter 填入销售机会、日程、周边客户与图片附件的数量, 点周边客户、图片附件进入其页面;
 * 最下面是跟进记录与拜访的时间线(BaseRecordAdapter), 拜访草稿可签退
 */
public class CustomerInfoActivity extends Activity implements CustomerInfoView {

    /**
     * Defaults to 0 when the intent has no customer_sid, and that value is passed on unchanged to
     * the presenter, the adapter and every screen opened from here.
     */
    private long customerSid;
    private TextView infoView;
    private CustomerInfoPresenter presenter;
    private CustomerSummaryPanel summary;
    /**
     * Stays null until showCustomerInfo runs, so a nearby click before then passes a null
     * location.
     */
    private CustomerDetailVo detail;
    /**
     * This same list instance is given to BaseRecordAdapter; showComRecords changes it in place
     * and then notifies the adapter.
     */
    private final List<ComRecordLineVo> records = new ArrayList<ComRecordLineVo>();
    private BaseRecordAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customer_info_title);
        customerSid = getIntent().getLongExtra("customer_sid", 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        infoView = new TextView(this);
        // This local button shadows the detail field, which is why the summary click listener
        // below uses CustomerInfoActivity.this.detail.
        Button detail = new Button(this);
        detail.setText(R.string.detail);
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, CustomerDetailActivity.class);
                intent.putExtra("customer_sid", customerSid);
                startActivity(intent);
            }
        });
        Button record = new Button(this);
        record.setText(R.string.new_comunicate_record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, CustomerComunicateTypeActivity.class);
                intent.putExtra("key_customer", customerSid);
                startActivity(intent);
            }
        });
        Button followers = new Button(this);
        followers.setText(R.string.follow_people);
        followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the customer synchronously on the click and resolves each follower id
                // through ContactService. A null customer or null followIds gives an empty list,
                // and a SQLException leaves the click with no effect.
                ArrayList<Contact> contacts = new ArrayList<Contact>();
                try {
                    Customer c = CustomerService.getCustomer(customerSid);
                    for (Long id : c == null || c.followIds == null ? new ArrayList<Long>() : c.followIds) {
                        contacts.add(ContactService.getContact(id));
                    }
                } catch (SQLException e) {
                    return;
                }
                // customerSid is passed as the id, and it comes back as the Serializable id in
                // FollowersSaver.onSaved.
                IntentLauncher.CustomerNavigator.openFollowmen(CustomerInfoActivity.this, getString(R.string.title_followmen),
                        contacts, new FollowersSaver(), customerSid);
            }
        });
        root.addView(infoView);
        root.addView(detail);
        root.addView(record);
        root.addView(followers);
        // Inflating with attachToRoot false takes the layout params from root without attaching
        // the view; it is added explicitly on the next line.
        View panel = getLayoutInflater().inflate(R.layout.layout_customer_summary_panel, root, false);
        root.addView(panel);
        setContentView(root);
        summary = new CustomerSummaryPanel(this, panel);
        summary.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Each summary item has two container ids that are handled the same way, and
                // clicks on any other id are ignored.
                if (id == R.id.nearly_container || id == R.id.nearly_container1) {
                    CustomerNavigator.openCustomerNearby(CustomerInfoActivity.this, customerSid,
                            CustomerInfoActivity.this.detail == null ? null : CustomerInfoActivity.this.detail.location);
                } else if (id == R.id.photoandattachment_container || id == R.id.photoandattachment_container1) {
                    CustomerNavigator.openPhotoAttachment(CustomerInfoActivity.this, customerSid);
                }
            }
        });
        // The presenter and recordAdapter must exist before onResume, which uses both right after
        // onCreate.
        presenter = new CustomerInfoPresenter(this);
        presenter.setCustomerId(customerSid);
        ListView recordList = new ListView(this);
        recordAdapter = new BaseRecordAdapter(this, records);
        // Pictures and contacts each get their own image loader instance.
        recordAdapter.setPictureWorker(new ImageLoaderBuilder(this).build());
        recordAdapter.setContactWorker(new ImageLoaderBuilder(this).build());
        // The presenter receives the timeline adapter's item actions.
        recordAdapter.setListener(presenter);
        recordAdapter.setCustomerServerId(customerSid);
        recordAdapter.setSignOutEnabled(true);
        recordList.setAdapter(recordAdapter);
        // Added last, with weight 1 so it fills the height left below the summary panel; root is
        // already the content view, so the list still appears.
        root.addView(recordList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.loadSalesOppNumber();
        presenter.loadScheduleCount();
        presenter.loadNearCount();
        presenter.loadRelatedCount();
        presenter.loadComRecords(0, 20, false);
        // 经 presenter 读客户详情, 时间线据其对比签到与客户位置
        presenter.loadCustomerInfo(false);
    }

    /**
     * 跟进人页完成时保存: 加上新选的、去掉移除的, 成功后关闭该页
     */
    static class FollowersSaver implements ShowFollowmenActivity.FollowmenCallback {
        /**
         * Any follower selection is accepted.
         */
        @Override
        public boolean canSave(BaseFragmentActivity activity, ArrayList<Long> localFids) {
            return true;
        }

        @Override
        public void onSaved(final BaseFragmentActivity activity, ArrayList<Long> originalFollowers, ArrayList<Long> fids,
                            ArrayList<Long> addedFollowers, ArrayList<Long> deletedFollowers, Serializable id) {
            // id is the customerSid passed to openFollowmen, boxed as a Long.
            CustomerService.updateFollowers((Long) id, fids, addedFollowers, deletedFollowers, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    // On error the message is shown from the callback and the followers page stays
                    // open; only success posts finish() to the UI thread.
                    if (result.isError) {
                        new ErrorHandler().showError(activity, result.errorCode);
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * The count setters only forward values to the summary panel, and setComRecordCount ignores
     * its value.
     */
    @Override
    public void setSalesOppCount(long count) {
        summary.setSalesCount(count);
    }

    @Override
    public void setScheduleCount(int count) {
        summary.setScheduleCount(count);
    }

    @Override
    public void setNearCount(int count) {
        summary.setNearlyCount(count);
    }

    @Override
    public void setAttachmentCount(int count) {
        summary.setPhotoAttachmentCount(count);
    }

    @Override
    public void setComRecordCount(int count) {
    }

    @Override
    public void showCustomerInfo(DataCallback.ResultSource source, boolean hasPermission, CustomerDetailVo vo) {
        // Results that arrive after the screen has started closing are dropped.
        if (isFinishing()) {
            return;
        }
        // Kept for the nearby-customers click, and the timeline adapter is given the name and
        // redrawn.
        detail = vo;
        recordAdapter.setCustomerName(vo.name);
        recordAdapter.notifyDataSetChanged();
        // Builds the text line by line: the name, then the deleted marker if the customer is
        // deleted, then the address, then one line per contact. For example: "A", then
        // "Address：X", then "Contact：B 1xx".
        StringBuilder text = new StringBuilder(vo.name == null ? "" : vo.name);
        if (vo.deleted) {
            text.append("\n").append(getString(R.string.customer_delte));
        }
        if (vo.address != null) {
            text.append("\n").append(getString(R.string.address)).append("：").append(vo.address);
        }
        // Only the first mobile number of each contact is shown, and a contact without one shows
        // just the name.
        for (CustomerDetailVo.ContactVo c : vo.contacts) {
            text.append("\n").append(getString(R.string.contact_person)).append("：")
                    .append(c.name == null ? "" : c.name);
            if (!c.mobiles.isEmpty()) {
                text.append(" ").append(c.mobiles.get(0));
            }
        }
        infoView.setText(text);
    }

    /**
     * bindCustomer, showPermission, showLabels and setLoadStatus take no action on this screen.
     */
    @Override
    public void bindCustomer(long customerId, CustomerDetailVo detailVo, DataCallback.ResultSource source) {
    }

    @Override
    public void showLoadError(DataCallback.DataResult<?> result) {
        // A failed load replaces the info text with the not-visible-or-missing message.
        if (!isFinishing()) {
            infoView.setText(R.string.customer_not_visible_or_not_exist);
        }
    }

    @Override
    public void showPermission(boolean hasPermission) {
    }

    @Override
    public void showLabels(CustomerLabelDoc labelDoc) {
    }

    @Override
    public void showComRecords(long sid, List<ComRecordLineVo> records) {
        // sid 0 is the first page, which replaces the list; a later page follows it
        if (sid == 0) {
            this.records.clear();
        }
        // A null page only triggers a redraw; with sid 0 it leaves the timeline empty.
        if (records != null) {
            this.records.addAll(records);
        }
        recordAdapter.notifyDataSetChanged();
    }

    @Override
    public void setLoadStatus(LoadStatus status) {
    }
}
