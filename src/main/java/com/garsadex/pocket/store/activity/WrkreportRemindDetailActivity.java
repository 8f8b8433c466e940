/*
 * Shows a per-person store product detail page with a product card, a picture strip and a count of
 * people who hold the service. Clicking the card icon clears the application-wide contact
 * selection and opens a multi-person chooser. When an Intent with has_choose_type 1 arrives
 * through onNewIntent, pickMembersFromIntent reads that same selection and opens the order screen
 * for the chosen people. Clicking the member count opens a screen listing the people from
 * serviceInfo.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.store.activity.order.KeyPayActivity;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.listener.OnIconClickListener;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class WrkreportRemindDetailActivity extends BaseStoreDetailActivity {

    /**
     * Both views are looked up in createHeaderView. The form's clicks go to this activity's
     * onClick.
     */
    private LinearLayout serviceInfoLayout;
    private TextImageNormalForm membersForm;

    @Override
    public View createHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.store_wrkreport_remind_detail_activity, null);
        this.recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_main);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        this.detailView = (StoreDetailTextView) headerView.findViewById(R.id.detail);
        this.detailView.setVisibility(View.GONE);// 先把底块隐藏起来
        this.serviceInfoLayout = (LinearLayout) headerView.findViewById(R.id.service_info);
        this.membersForm = (TextImageNormalForm) headerView.findViewById(R.id.tinf_members_who_bought);
        this.membersForm.setOnClickListener(this);
        return headerView;
    }

    @Override
    public int getTitleResId() {
        return R.string.staff_service_detail;
    }

    @Override
    public void setupSubclassUi() {
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pickMembersFromIntent(intent);
    }

    /**
     * Nothing happens unless has_choose_type is 1; a missing extra counts as 0. Null contacts are
     * skipped, and the order screen opens only when at least one PersonInfo was built. It uses the
     * product that bindProduct set.
     */
    public void pickMembersFromIntent(Intent data) {
        if (data.getIntExtra("has_choose_type", 0) != 1) return;
        List<Contact> mList = new ArrayList<Contact>();
        // The selection is copied into a new list, so the loop walks that copy and not the
        // application-wide selection.
        mList.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
        if (CollectionUtils.isNotEmpty(mList)) {
            ArrayList<PersonInfo> infos = new ArrayList<PersonInfo>();
            for (Contact c : mList) {
                if (c != null) {
                    PersonInfo info = new PersonInfo();
                    info.serverId = c.serverId;
                    info.contact = c;
                    infos.add(info);
                }

            }
            if (infos != null && infos.size() > 0)
                IntentLauncher.StoreNavigator.openSubmitOrder(this, product, infos, returnWhenBoughtClass);
        }
    }

    @Override
    public void bindProduct(Product product, boolean dataChanged) {
        if (product != null) {
            this.product = product;
            detailView.setStoreIcon(product.getIcon());
            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(product.name);
            detailView.setStoreDetail(product.descD);
            String nLimit = "";
            if (product.getUnitCount() != 1) {
                nLimit = String.valueOf(product.getUnitCount());
            }
            // The price is divided by 100.0 and shown with two decimals, for example 1999 becomes
            // 19.99. The unit text from PriceFormatter follows it.
            detailView.setStorePriceValue(getString(R.string.the_price_is) + DistanceFormatter.formatDecimal(product.price / 100.0, 2) + PriceFormatter.formatPriceUnit(product, this));
            detailView.setClickListener(new OnIconClickListener() {

                @Override
                public void onIconClick(View v) {
                    // The shared selection and chooser parameters are reset first, so earlier
                    // picks do not remain in the selection that pickMembersFromIntent reads later.
                    MoaApplication.getInstance().getContactSelection().clear();
                    ChooserParamHolder.resetAll();
                    ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
                    // The chooser allows multiple choice, leaves out the current user and shows no
                    // header. The built parameters travel in the choose_param extra.
                    builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                            .withExtensionTag(0)
                            .withSingleChoice(false)
                            .withIncludeSelf(false)
                            .withActivity(WrkreportRemindDetailActivity.this)
                            .withShowHeader(false)
                            .withChooseType(ChooseMode.TYPE_DISABLE)
                            .withTitleName(WrkreportRemindDetailActivity.this.getString(R.string.customer_store_add_member));

                    Intent intent = new Intent(WrkreportRemindDetailActivity.this, CommonChooseActivity.class);
                    intent.putExtra("choose_param", builder.build());
                    intent.putExtra("animType", true);
                    startActivity(intent);

                }
            });
            adapter.setPictures(getPictureAttachments(product));
            // The cast requires the strip's parent to be a LinearLayout; setLayoutParams applies
            // the chosen height.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            if (adapter.isHorizontal()) {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
            } else {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
            }
            recyclerView.setLayoutParams(params);
        }
    }

    @Override
    public void bindServiceInfo(ServerItemInfo data) {
        // The count stays 0 when data is null, so the form shows 0 people and the block is hidden.
        // For example, 3 valid persons show 3 followed by the people string and reveal the block.
        int valid = 0;

        if (data != null) {
            valid = countValidPersons(data.persons);
        }

        membersForm.setValue(valid + getString(R.string.people));
        serviceInfoLayout.setVisibility(valid > 0 ? View.VISIBLE : View.GONE);

        // This check runs last, so it hides the block even when people were counted.
        if (fromIm) {
            serviceInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tinf_members_who_bought:
                // This reads the serviceInfo field and passes its full persons list, not only the
                // people countValidPersons counted. The ArrayList copy is the type that
                // putParcelableArrayListExtra accepts.
                if (serviceInfo != null && CollectionUtils.isNotEmpty(serviceInfo.persons)) {
                    ArrayList<PersonInfo> personInfoList = new ArrayList<PersonInfo>();
                    personInfoList.addAll(serviceInfo.persons);
                    Intent intent = new Intent(this, KeyPayActivity.class);
                    intent.putParcelableArrayListExtra("key_extra", personInfoList);
                    intent.putExtra("extra_product_key", product);
                    startActivity(intent);
                } else {
                    AppLogger.log("BaseStoreDetailActivity", "数据不合法");
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
