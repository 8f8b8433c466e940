/*
 * Shows a store product meant for staff service. The header holds the product's icon, name,
 * description and price, a row of pictures, and the end date and member count of the paid service.
 * createHeaderView fills view fields declared in the base activity, and setupSubclassUi,
 * bindProduct and bindServiceInfo then use them together with the base-class product and
 * serviceInfo. Tapping the product icon clears the app-wide contact selection and opens a
 * multi-select contact chooser. A later intent with has_choose_type 1, or a non-empty list
 * returned from request 10002, is sent to the order submission screen as PersonInfo entries.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.activity.order.KeyPayActivity;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.listener.OnIconClickListener;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, so staffNumField can register it directly. Clicks on any
 * other view still reach the base class's onClick.
 */
public class CustomerAnalysisStoreDetailActivity extends BaseStoreDetailActivity implements
        View.OnClickListener {
    /**
     * Block that holds the member count. It is visible only while the counted persons number at
     * least one and fromIm is false.
     */
    private View serviceInfoView;
    /**
     * Row that bindServiceInfo shows only while the service's end time is later than the start of
     * the current server day.
     */
    private View staffNumLine;
    private TextFieldView staffNumField;

    @Override
    public int getTitleResId() {
        return R.string.staff_service_detail;
    }

    @Override
    public View createHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.store_customer_detail_activity, null);

        // These lookups fill fields declared in the base class. They must run before
        // setupSubclassUi, which attaches the adapter to recyclerView, and before any bind call.
        recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_main);
        detailView = (StoreDetailTextView) headerView.findViewById(R.id.detail);
        staffNumField = (TextFieldView) headerView.findViewById(R.id.staff_num);
        staffNumField.getItemLabelTextView().setMaxWidth(getResources().getDimensionPixelSize(R.dimen.lable_max_width2));
        serviceInfoView = headerView.findViewById(R.id.service_info);
        subtitleView = (TextView) headerView.findViewById(R.id.store_period);
        staffNumLine = headerView.findViewById(R.id.staff_num_line);

        // Both blocks start hidden. bindProduct reveals the detail view and bindServiceInfo
        // decides about the service block once data arrives.
        serviceInfoView.setVisibility(View.GONE);
        detailView.setVisibility(View.GONE);
        staffNumField.setOnClickListener(this);
        staffNumField.setTextItemLabelColor(Color.parseColor("#4FB744"));
        // Pictures scroll sideways in a single row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        return headerView;
    }

    @Override
    public void setupSubclassUi() {
        // Relies on recyclerView having been set by createHeaderView. bindProduct later hands this
        // adapter the product's pictures.
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void bindProduct(Product p, boolean update) {
        // A null product is ignored, so the previous product and everything already shown stay
        // unchanged.
        if (p == null) {
            return;
        }
        this.product = p;
        detailView.setStoreIcon(p.getIcon());
        detailView.setVisibility(View.VISIBLE);
        detailView.setStoreTxt(p.name);
        detailView.setStoreDetail(p.descD);

        // Default price text. It is replaced below when the product extras name a known period
        // type.
        detailView.setStorePriceValue(getString(R.string.price_of_year,
                PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(this.product.extras)));
        detailView.setClickListener(new OnIconClickListener() {
            @Override
            public void onIconClick(View v) {
                // Clearing the shared selection first means handleChooseIntent later sees only the
                // contacts picked in this chooser session.
                MoaApplication.getInstance().getContactSelection().clear();
                ChooserParamHolder.resetAll();
                ChooserParamHolder.Builder b = new ChooserParamHolder.Builder();
                // Configures a person chooser that allows several choices, leaves out the current
                // user and hides its header.
                b.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withExtensionTag(0)
                        .withSingleChoice(false).withIncludeSelf(false)
                        .withActivity(CustomerAnalysisStoreDetailActivity.this).withShowHeader(false)
                        .withChooseType(ChooseMode.TYPE_DISABLE).withTitleName(getString(R.string.customer_store_add_member));
                Intent intent = new Intent(CustomerAnalysisStoreDetailActivity.this, CommonChooseActivity.class);
                intent.putExtra("choose_param", b.build());
                intent.putExtra("animType", true);
                startActivity(intent);
            }
        });

        if (this.product != null && this.product.getExtras() != null) {
            String periodTimeTypeStr = product.extras.get("periodTimeType");
            // periodTimeType "1" picks the yearly staff wording and "2" the monthly one. Any other
            // value, or a missing key, keeps the default text set above.
            if ("1".equals(periodTimeTypeStr)) {
                detailView.setStorePriceValue(getString(R.string.staff_price_of_year,
                        PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(this.product.extras)));
            } else if ("2".equals(periodTimeTypeStr)) {
                detailView.setStorePriceValue(getString(R.string.staff_price_of_month,
                        PriceFormatter.formatPrice(p.price), PeriodFormatter.formatPeriod(this.product.extras)));
            }
        }
        adapter.setPictures(getPictureAttachments(p));

        // The cast assumes the picture list sits directly inside a LinearLayout. The row height
        // follows the adapter's orientation for the current pictures.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        if (adapter.isHorizontal()) {
            params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
        } else {
            params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
        }
        recyclerView.setLayoutParams(params);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //重新购买成员的场景
        handleChooseIntent(intent);
    }

    /**
     * Acts only when has_choose_type is 1; a missing extra reads as 0 and nothing happens. Null
     * contacts are skipped. For example, a selection of three contacts with one null becomes two
     * PersonInfo entries and opens the submit screen, while an empty selection opens nothing.
     */
    public void handleChooseIntent(Intent intent) {
        int intentType = intent.getIntExtra("has_choose_type", 0);
        if (intentType == 1) {
            List<Contact> entities = new ArrayList<Contact>();
            entities.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
            //多选
            if (CollectionUtils.isNotEmpty(entities)) {
                ArrayList<PersonInfo> list = new ArrayList<PersonInfo>();
                for (Contact entity : entities) {
                    if (entity != null) {
                        PersonInfo p = new PersonInfo();
                        p.serverId = entity.serverId;
                        p.contact = entity;
                        list.add(p);
                    }
                }
                if (list != null && list.size() > 0) {
                    //选择完后成员后跳转到提交页
                    IntentLauncher.StoreNavigator.openSubmitOrder(this, product, list, returnWhenBoughtClass);
                }
            }
        }
    }

    @Override
    public void bindServiceInfo(ServerItemInfo result) {
        // sum stays 0 when result is null, so the count then reads 0 and the service block is
        // hidden.
        int sum = 0;
        if (result != null) {
            sum = countValidPersons(result.persons);
            long endTIme = result.endTime;
            long now = 0;
            try {
                // now becomes the start of the current server day: the server time is formatted
                // with PATTERN_DATE, midnight is appended, and the result is parsed back. With the
                // server clock in the afternoon, an endTime three hours after that day's midnight
                // is still greater than now, so the service shows as running. If parsing fails,
                // now stays 0 and any positive endTime counts as running.
                String current = DateUtils.format(ServerClock.getServerTime(), DateUtils.PATTERN_DATE) + " 00:00:00";
                now = DateUtils.parse(current);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AppLogger.info("BaseStoreDetailActivity", "endTIme:" + endTIme + " server time:" + now);
            if (endTIme > now) {
                subtitleView.setText(getString(R.string.buy_service_period, DateUtils.format(endTIme, DateUtils.PATTERN_DATE)));
                subtitleView.setVisibility(View.VISIBLE);
                staffNumLine.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
                staffNumLine.setVisibility(View.GONE);
            }
        } else {
            AppLogger.info("BaseStoreDetailActivity", "data is null");
            subtitleView.setVisibility(View.GONE);
            staffNumLine.setVisibility(View.GONE);
        }

        // The count is shown as the number directly followed by the people suffix string.
        staffNumField.setTextItemValue(sum + getString(R.string.people));
        serviceInfoView.setVisibility(sum > 0 ? View.VISIBLE : View.GONE);
        // fromIm overrides the count rule and hides the block even when people are counted.
        if (fromIm) {
            serviceInfoView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.staff_num:
                // Opens the member list only when the service info has persons. The copy into a
                // new ArrayList is what putParcelableArrayListExtra accepts.
                if (serviceInfo != null && CollectionUtils.isNotEmpty(serviceInfo.persons)) {
                    ArrayList<PersonInfo> persons = new ArrayList<PersonInfo>();
                    persons.addAll(serviceInfo.persons);
                    //跳转到成员列表
                    Intent intent = new Intent(this, KeyPayActivity.class);
                    intent.putParcelableArrayListExtra("key_extra", persons);
                    intent.putExtra("extra_product_key", product);
                    startActivity(intent);
                } else {
                    AppLogger.info("BaseStoreDetailActivity", "数据不合法");
                }
                break;
            default:
                break;
        }
        // Runs for every click, including staff_num, so the base handling still follows after the
        // member list opens.
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 10002 that carries a non-empty key_extra list
        // goes on to order submission. Other results get only the base-class handling.
        if (resultCode == RESULT_OK) {
            if (10002 == requestCode) {
                if (data != null) {
                    ArrayList<PersonInfo> list = data.getParcelableArrayListExtra("key_extra");
                    if (list != null && list.size() > 0) {
                        IntentLauncher.StoreNavigator.openSubmitOrder(this, product, list, returnWhenBoughtClass);
                    }
                }
            }
        }
    }
}
