/*
 * Screen for granting cloud-disk admin permission to contacts. It fills views inherited from
 * BasePrivilegeActivity (tipsText, overTimePayFieldView, stepFieldView, reasonEdit,
 * deleteClickListener). loadData fetches the PERMISSION_CLOUD_DISK list, keeps it in permissionVos
 * and shows its contacts. Newly picked contacts (onChooseResult) and a deleted contact (the delete
 * listener) both go to the server through commitChanges. commitChanges changes permissionVos and
 * the contact view only after the server reports success. Callbacks return early once the activity
 * is finishing or destroyed, and their UI work is posted to the main thread.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.service.LegWorkRequests;
import com.garsadex.pocket.legwork.vo.LegWorkPermissionVo;
import com.garsadex.pocket.notify.activity.BasePrivilegeActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 云盘管理员授权
 */
public class CloudPermissionRecordActivity extends BasePrivilegeActivity {

    public static final String TAG = CloudPermissionRecordActivity.class.getSimpleName();

    /**
     * Local copy of the saved permissions. Each load replaces it, and each successful add or
     * delete changes it. findVoByContact and onChooseResult read it.
     */
    private List<LegWorkPermissionVo> permissionVos = new ArrayList<LegWorkPermissionVo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshTitle();
    }

    /**
     * Colours the first occurrence of the highlight string inside the full tip text, and leaves
     * the text plain if it is not found. Example: highlight found at index 3 with length 5 gives a
     * span over characters 3 to 7, with end index 8 exclusive.
     */
    public void refreshTitle() {
        String fullText = getString(R.string.look_cloud_permission, com.garsadex.pocket.ServerClock.getDomainName());
        Spannable span = new SpannableString(fullText);
        String highlightText = getString(R.string.look_cloud_permission_color, com.garsadex.pocket.ServerClock.getDomainName());
        if (fullText.contains(highlightText)) {
            int index = fullText.indexOf(highlightText);
            int length = highlightText.length();
            span.setSpan(new ForegroundColorSpan(
                            getResources().getColor(R.color.headline_yellow)), index, index
                            + length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tipsText.setText(span);
    }

    @Override
    public void loadData() {
        showLoadingView(R.string.load_data);
        LegWorkRequests.loadPermissions(new DataCallback() {

            @Override
            public <T> void onResult(final DataCallback.DataResult<T> result) {
                // Stops here when the screen is closing, so no views of a finished activity are
                // touched.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                AndroidUtils.runOnUiThread(CloudPermissionRecordActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        if (!result.isError) {
                            // The load request is taken to deliver a List<LegWorkPermission>, and
                            // the cast relies on that.
                            permissionVos = LegWorkPermissionVo.fromPermissions((List<LegWorkPermission>) result.data);
                            onDataLoaded(true, toContacts(permissionVos));
                        } else {
                            onDataLoaded(false, null);
                        }
                        // The loading dialog is dismissed after onDataLoaded on both success and
                        // failure.
                        dismissLoadingDialog();
                    }
                });

            }
        }, LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK, true);
    }

    /**
     * vos are the rows to add or delete. position is the row index in the contact view for
     * deletes, and -1 for adds, where it is not read.
     */
    private void commitChanges(final List<LegWorkPermissionVo> vos, final ContactOperationOptions options, final int position) {
        showLoading(R.string.commiting);
        LegWorkRequests.savePermissions(LegWorkPermissionVo.toPermissions(vos), options,
                LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK, new ResultCallback() {

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                AndroidUtils.runOnUiThread(CloudPermissionRecordActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // On error neither the view nor permissionVos changes, so both keep the
                        // pre-request state.
                        if (result.isError) {
                            new ErrorHandler().showError(CloudPermissionRecordActivity.this, result.errorCode);
                        } else {
                            // A delete removes the row by position, refreshes from the view's
                            // remaining contacts, then drops vos from the local list. removeAll
                            // relies on LegWorkPermissionVo equality.
                            if (options == ContactOperationOptions.TYPE_DEL) {
                                overTimePayFieldView.removeItem(position);
                                onDataLoaded(true, overTimePayFieldView.getContacts());
                                permissionVos.removeAll(vos);
                            } else if (options == ContactOperationOptions.TYPE_ADD) {
                                // Added rows are appended to both the local list and the view.
                                permissionVos.addAll(vos);
                                overTimePayFieldView.addItems(toContacts(vos));
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onChooseResult(Intent data) {
        // Acts only when "has_choose_type" is 1. A missing extra defaults to 0 and is ignored.
        if (data.getIntExtra("has_choose_type", 0) == 1) {
            stepFieldView.setVisibility(View.VISIBLE);
            reasonEdit.setVisibility(View.GONE);
            int type = 0;
            List<Contact> currentContacts = new ArrayList<Contact>();
            // Copies the shared selection, because the selection is cleared before the commit.
            currentContacts.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
            List<LegWorkPermissionVo> sameVos = new ArrayList<LegWorkPermissionVo>();
            // Drops contacts that already hold the permission, matched by Contact equality.
            // Example: selecting A, B and C while B is already listed adds only A and C.
            if (CollectionUtils.isNotEmpty(permissionVos)) {
                for (LegWorkPermissionVo vo : permissionVos) {
                    if (currentContacts.contains(vo.contact)) {
                        sameVos.add(vo);
                    }
                }
                currentContacts.removeAll(toContacts(sameVos));
                // New rows take the type of the first non-null existing row. With no existing rows
                // the type stays 0.
                for (int i = 0; i <= permissionVos.size() - 1; i++) {
                    if (permissionVos.get(i) != null) {
                        type = permissionVos.get(i).type;
                        break;
                    }
                }
            }
            List<LegWorkPermissionVo> addVos = new ArrayList<LegWorkPermissionVo>();
            addVos.addAll(LegWorkPermissionVo.fromContacts(currentContacts, type));
            // Clears the shared selection so the next picker starts empty.
            MoaApplication.getInstance().getContactSelection().clear();
            // Runs even when every picked contact was already listed, in which case addVos is
            // empty.
            commitChanges(addVos, ContactOperationOptions.TYPE_ADD, -1);
        }
    }

    /**
     * Replaces the shared deleteClickListener. The clicked view's tag must hold the row position
     * as an Integer.
     */
    @Override
    public void bindDeleteListener(final Contact contact) {
        deleteClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int postion = (Integer) v.getTag();
                List<LegWorkPermissionVo> vos = new ArrayList<LegWorkPermissionVo>();
                // If no stored row matches the contact, an empty list is committed with TYPE_DEL.
                if (null != findVoByContact(contact)) {
                    vos.add(findVoByContact(contact));
                }
                commitChanges(vos, ContactOperationOptions.TYPE_DEL, postion);
            }
        };
    }

    /**
     * Skips null entries and entries without a contact, so the result can be shorter than vos. A
     * null or empty input gives an empty list.
     */
    private List<Contact> toContacts(List<LegWorkPermissionVo> vos) {
        List<Contact> contacts = new ArrayList<Contact>();
        if (vos != null && vos.size() > 0) {
            for (LegWorkPermissionVo vo : vos) {
                if (vo != null && vo.contact != null) {
                    contacts.add(vo.contact);
                }
            }
        }
        return contacts;
    }

    /**
     * Matches on server id rather than Contact equality and returns the first hit. A null contact
     * or an empty list gives null.
     */
    private LegWorkPermissionVo findVoByContact(Contact contact) {
        if (CollectionUtils.isNotEmpty(permissionVos) && contact != null) {
            for (LegWorkPermissionVo vo : permissionVos) {
                if (vo != null && vo.contactServerId == contact.serverId) {
                    return vo;
                }
            }
            return null;
        }
        return null;
    }
}
