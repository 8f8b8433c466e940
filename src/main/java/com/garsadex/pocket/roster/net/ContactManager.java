package com.garsadex.pocket.roster.net;

import android.content.Context;

/**
 * 页面持有的通讯录请求者(PersonDetailActivity、ContactGroupAdapter 各建一个); 请求本身走 ContactNetService
 */
public class ContactManager {

    private final Context context;

    public ContactManager(Context context) {
        this.context = context;
    }
}
