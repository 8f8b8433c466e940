/*
 * Gives pages a small contact facade. getContact reads the local ContactDao. Collected people live
 * only in a static in-memory map that every instance shares, guarded by synchronizing on the map.
 * addRecently inserts a RecentlyContact row, and refreshContact refetches one person through
 * ContactNetService and stores the result with ContactDao.
 */
package com.garsadex.pocket.roster.net;

import android.content.Context;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.CollectionRecently;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.RecentlyContact;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 页面持有的通讯录请求者(PersonDetailActivity、ContactGroupAdapter 各建一个); 请求本身走 ContactNetService
 */
public class ContactManager {

    private static final String TAG = "ContactManager";

    /** 收藏的人, 按服务端ID (本进程内) */
    private static final Map<Long, CollectionRecently> collections = new HashMap<Long, CollectionRecently>();

    private final Context context;

    public ContactManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the local database only, with no network call. Any SQLException goes to the caller.
     */
    public Contact getContact(long serverId) throws SQLException {
        return ContactDao.instance.queryByServerId(serverId);
    }

    /**
     * Locks the map because add and remove may run on other threads. Returns null for a person who
     * has not been collected in this process.
     */
    public CollectionRecently getCollection(long serverId) {
        synchronized (collections) {
            return collections.get(serverId);
        }
    }

    /**
     * 记一次最近联系
     */
    public void addRecently(CollectionRecently recently) {
        // A null entry, or one with no contact, is dropped without any error.
        if (recently == null || recently.contact == null) {
            return;
        }
        // Each call inserts a new row stamped with the current time, so contacting the same person
        // twice leaves two rows.
        RecentlyContact row = new RecentlyContact();
        row.serverId = recently.contact.serverId;
        row.contactTime = System.currentTimeMillis();
        try {
            Dao<RecentlyContact, Integer> dao = DaoProvider.getDao(RecentlyContact.class);
            dao.create(row);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
        }
    }

    /**
     * Changes only the in-memory map, keyed by serverId, so collecting the same person again
     * replaces the entry. The callback runs at once on the calling thread with a new, empty
     * result.
     */
    public void addCollection(CollectionRecently collection, ResultCallback callback) {
        if (collection != null && collection.contact != null) {
            synchronized (collections) {
                collections.put(collection.contact.serverId, collection);
            }
        }
        callback.onResult(new ResultCallback.CallbackResult<CollectionRecently>());
    }

    /**
     * Removing someone who is not collected is a no-op, and the callback still runs.
     */
    public void removeCollection(CollectionRecently collection, ResultCallback callback) {
        if (collection != null && collection.contact != null) {
            synchronized (collections) {
                collections.remove(collection.contact.serverId);
            }
        }
        callback.onResult(new ResultCallback.CallbackResult<CollectionRecently>());
    }

    /**
     * 从服务端重取此人并存库; 结果的 data 为新的联系人(取不到时为 null)
     */
    public void refreshContact(final long serverId, final ResultCallback callback) {
        ContactBatchRequest request = new ContactBatchRequest();
        request.keyValues = new ArrayList<KeyValueVo>();
        // Version 0 means the person is not held locally, so the server is asked for the full
        // record.
        request.keyValues.add(new KeyValueVo(serverId, 0));
        ContactNetService.fetchContacts(request, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                ResultCallback.CallbackResult<Contact> out = new ResultCallback.CallbackResult<Contact>();
                // Copies the error fields across so the caller sees transport and result-code
                // failures from the fetch.
                out.isError = result.isError;
                out.errorCode = result.errorCode;
                out.message = result.message;
                // Uses only the first contact returned. A failed fetch or an empty list leaves
                // data null.
                if (!result.isError && result.list != null && !result.list.isEmpty()) {
                    Contact contact = (Contact) result.list.get(0);
                    try {
                        // data is the contact as saveContact returns it. If saving throws, data
                        // falls back to the unsaved fetched contact, so the caller still gets it
                        // even though the database was not updated.
                        out.data = ContactDao.instance.saveContact(contact);
                    } catch (SQLException e) {
                        AppLogger.error(TAG, e);
                        out.data = contact;
                    }
                }
                // Runs on the worker thread that fetchContacts called back on.
                callback.onResult(out);
            }
        });
    }
}
