/*
 * Loads, without blocking, the member list of the store-management privilege. It reports through
 * the callback whether the current user's id appears among the contacts, and records the outcome
 * in a static field.
 */
package com.garsadex.pocket.store.util;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.vo.ContactGroupInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.callback.StoreCallback;

/**
 * Checks whether the current user is one of the store managers.
 */
public class StoreMemberChecker {
    /**
     * Holds the outcome of the latest load: false after an error, otherwise the membership result.
     */
    private static boolean cachedMember = false;

    public static void checkMember(final StoreCallback<Boolean> callback) {
        PrivilegeChecker.loadPrivilegeMembers(PrivilegeType.PRVLG_MNG_STORE, new ResultCallback() {
            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                if (result.isError) {
                    cachedMember = false;
                    AppLogger.log(StoreMemberChecker.class.getSimpleName(), "load error:" + result.errorCode);
                    // The error reason is always an empty string; only the code from the load is
                    // passed on.
                    callback.onError(result.errorCode, "");
                } else {
                    // Missing data or a missing contact list is still reported as success with
                    // false, not as an error.
                    boolean isMember = false;
                    if (result.data != null) {
                        // The data is cast directly, so it must be a ContactGroupInfo for this
                        // privilege type.
                        ContactGroupInfo contactGroupInfo = (ContactGroupInfo) result.data;
                        if (contactGroupInfo.contacts != null) {
                            long uid = MoaApplication.getInstance().getCurrentUserId();
                            for (Contact contact : contactGroupInfo.contacts) {
                                // Null contacts are skipped. The loop stops at the first contact
                                // whose serverId equals the current user id.
                                if (contact != null && contact.serverId == uid) {
                                    isMember = true;
                                    break;
                                }
                            }
                        }
                    }
                    cachedMember = isMember;
                    callback.onSuccess(isMember);
                }
            }
        });
    }
}
