/*
 * Store detail screen for an export service. It shows the product card, the service expiry and,
 * for managers only, which members may export. bindServiceInfo loads the saved member choice
 * through ContactSelectHelper with key 3 and keeps selectedId and selectedContacts. A tap opens
 * CommonChooseActivity with startActivity. The answer comes back through onNewIntent into
 * applyChooserResult, which hands selectedId and the same key 3 to handleSelectResult and rewrites
 * selectedContacts. Throughout, a list holding only one contact whose serverId is 1 stands for all
 * members, and this is what the form's value and the chooser's isAll flag are based on.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.fragments.ChooserHelper;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.ContactSelectHelper;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MissionExportDetailActivity extends BaseStoreDetailActivity {

    private TextImageNormalForm exportMembersForm;
    private TextImageNormalForm expireTimeForm;
    /**
     * The id given by loadSelectedContacts and passed back to handleSelectResult. It stays 0 until
     * that callback runs.
     */
    private long selectedId;
    /**
     * Shared by the load callback, the click listener and applyChooserResult. It is never
     * reassigned, only cleared and refilled.
     */
    private List<Contact> selectedContacts = new ArrayList<Contact>();
    private View serviceInfoView;

    @Override
    public View createHeaderView() {
        View view = LayoutInflater.from(this).inflate(R.layout.store_mission_export_detail_activity, null);
        // RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(MissionExportDetailActivity.this, LinearLayoutManager.HORIZONTAL, false));

        detailView = (StoreDetailTextView) view.findViewById(R.id.detail);
        detailView.setVisibility(View.GONE);

        expireTimeForm = (TextImageNormalForm) view.findViewById(R.id.tinf_expire_time);
        exportMembersForm = (TextImageNormalForm) view.findViewById(R.id.tinf_members_who_can_export);
        serviceInfoView = view.findViewById(R.id.service_info);
        // This listener only lasts until onContactsSelected runs, which replaces it with one that
        // calls startContactChooser. After that, onClick no longer sees taps on this form.
        exportMembersForm.setOnClickListener(this);
        return view;
    }

    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }

    @Override
    public void setupSubclassUi() {
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindProduct(Product p, boolean isLoad) {
        if (p != null) {
            product = p;
            detailView.setStoreIcon(p.getIcon());
            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(p.name);
            detailView.setStoreDetail(p.descD);
            if (p.getUnitCount() != 1) {
                String.valueOf(p.getUnitCount());
            }
            // The stored price is divided by 100 in floating point, so 12345 becomes 123.45, and
            // formatted with 2 decimal places. The unit text follows it.
            detailView.setStorePriceValue(getString(R.string.the_price_is) + DistanceFormatter.formatDecimal((double) p.price / 100, 2) + PriceFormatter.formatPriceUnit(p, MissionExportDetailActivity.this));
            //绑定resource
            adapter.setPictures(getPictureAttachments(p));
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
    public void bindServiceInfo(ServerItemInfo info) {
        if (info != null) {
            // The panel is shown for any non-null info. It can still be hidden below for
            // non-managers with no expiry, or when fromIm is set.
            serviceInfoView.setVisibility(View.VISIBLE);
            //只有当服务有效时候，才显示服务期限。否则直接隐藏
            if (isServiceValid(info)) {
                expireTimeForm.setName(getString(R.string.buy_service_period, DateUtils.format(info.endTime, DateUtils.DATE_PATTERN)));
                expireTimeForm.setVisibility(View.VISIBLE);
            } else {
                expireTimeForm.setVisibility(View.GONE);
            }
        } else {
            // With no info the whole panel goes away, so the expiry and member rows inside it are
            // hidden too.
            AppLogger.log("BaseStoreDetailActivity", "data is null");
            serviceInfoView.setVisibility(View.GONE);
        }
        // Non-managers never see the member form. If the expiry is hidden as well, the panel would
        // be empty, so it is hidden.
        if (!isManager) {
            exportMembersForm.setVisibility(View.GONE);
            if (expireTimeForm.getVisibility() == View.GONE) {
                serviceInfoView.setVisibility(View.GONE);
            }
        } else {
            // For managers the saved selection is loaded again on each bind, and the form's value
            // is written in the callback.
            exportMembersForm.setVisibility(View.VISIBLE);
            // The same 3 is passed to handleSelectResult in applyChooserResult.
            ContactSelectHelper.loadSelectedContacts(this, 3, new ContactSelectHelper.ContactsSelectCallback() {

                @Override
                public void onContactsSelected(long selectId, List<Contact> contacts) {
                    selectedId = selectId;
                    // A null contacts list keeps the previous selection instead of clearing it.
                    if (contacts != null) {
                        selectedContacts.clear();
                        selectedContacts.addAll(contacts);
                    }
                    // Example: a single contact with serverId 1 shows the all_member text, while
                    // three ordinary contacts show "3" followed by person_title.
                    int memberCount = selectedContacts == null ? 0 : selectedContacts.size();
                    if (memberCount == 1 && selectedContacts.get(0).serverId == 1) {//（返回的data是全体成员的话判断。。。判断serverId =1 可能不靠谱啊。。。
                        exportMembersForm.setValue(getString(R.string.all_member));
                    } else {
                        exportMembersForm.setValue(memberCount + getString(R.string.person_title));
                    }
                    // Replaces the listener set in createHeaderView, so from now on taps go to
                    // startContactChooser rather than openExportMemberChooser.
                    exportMembersForm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same all-member test as in onContactsSelected. The result is passed so the
                            // chooser knows the current selection is all members.
                            boolean isAll = selectedContacts.size() == 1 && selectedContacts.get(0).serverId == 1;
                            startContactChooser(MissionExportDetailActivity.this, 
                                    getString(R.string.expenses_export_staff_select), isAll, selectedContacts);
                        }
                    });
                }
            });
        }
        // Opened from IM, the whole service panel is hidden whatever was decided above.
        if (fromIm) {
            serviceInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Launches the member chooser directly. The application's contact selection is cleared and
     * ChooserParamHolder is reset first, so an earlier chooser's state does not carry over. The
     * all-member group is then added to the chosen groups before the builder is configured.
     */
    private void openExportMemberChooser() {
        MoaApplication.getInstance().getContactSelection().clear();
        ChooserParamHolder.resetAll();
        MoaApplication.getInstance().getChosenGroups().add(ChooserHelper.createAllMemberGroup(MissionExportDetailActivity.this));
        final ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_CUSTOMIZE)
                .withExtensionTag(0).withSingleChoice(false).withIncludeSelf(false).withActivity(MissionExportDetailActivity.this).withShowHeader(false).withAllMemberEnabled(true)
                .withSkipPage(true).withChooseType(ChooseMode.TYPE_DISABLE).withTitleName(getString(R.string.expenses_export_staff_select));
        // Started without a request code, so no onActivityResult comes back. The result is handled
        // in onNewIntent instead.
        Intent intent = new Intent(MissionExportDetailActivity.this, CommonChooseActivity.class);
        intent.putExtra("choose_param", builder.build());
        intent.putExtra("animType", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tinf_members_who_can_export:
                openExportMemberChooser();
                break;
            default:
                break;
        }
        // The superclass handler runs for every click, including after the export-member case.
        super.onClick(v);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent is passed on, and handleSelectResult decides what it contains.
        applyChooserResult(intent);
    }

    /**
     * The count shown comes from the id list, not from contacts. Example: ids [5, 8] show "2"
     * followed by person_title even if contacts is null.
     */
    public void applyChooserResult(Intent data) {
        ContactSelectHelper.handleSelectResult(data, this, selectedId, 3, new ContactSelectHelper.ContactsResultCallback() {

            @Override
            public void onResult(List<Long> exportMembersList, List<Contact> contacts) {
                int exportMembersLength = exportMembersList == null ? 0 : exportMembersList.size();
                // Example: ids [1] mean all members. The Long is unboxed to compare with 1.
                if (exportMembersLength == 1 && exportMembersList.get(0) == 1) {//（返回的data是全体成员的话判断
                    selectedContacts.clear();
                    // A placeholder contact with serverId 1 is rebuilt so that the click
                    // listener's isAll test and later checks recognise the all-member choice.
                    Contact con = new Contact();
                    con.serverId = 1;//全体成员
                    selectedContacts.add(con);
                    exportMembersForm.setValue(getString(R.string.all_member));
                } else {
                    selectedContacts.clear();
                    if (contacts != null) {
                        selectedContacts.addAll(contacts);
                    }
                    exportMembersForm.setValue(exportMembersLength + getString(R.string.person_title));
                }
            }
        });
    }
}
