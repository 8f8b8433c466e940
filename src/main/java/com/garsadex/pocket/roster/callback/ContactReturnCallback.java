/*
 * Keeps a fetched contact in public fields, so the caller can read them once the callback has run.
 */
package com.garsadex.pocket.roster.callback;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 同步取联系人的结果: 回调返回后读 success 和 contact
 */
public class ContactReturnCallback implements ResultCallback {

    public boolean success;

    public Contact contact;

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        // A non-error result whose data is not a Contact also reads as a failure, and contact is
        // then null.
        success = result != null && !result.isError && result.data instanceof Contact;
        contact = success ? (Contact) result.data : null;
    }
}
