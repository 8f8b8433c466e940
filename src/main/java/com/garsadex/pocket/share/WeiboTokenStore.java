/*
 * Persists a Weibo token's three values in the com_weibo_sdk_android preferences file and rebuilds
 * a token from them. saveAccessToken writes the values of accessToken.b(), c() and d() under uid,
 * access_token and expires_in, and loadAccessToken reads the same keys back into a new token.
 */
package com.garsadex.pocket.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.a_2;

/**
 * 保存accesstoken到本地
 */
public class WeiboTokenStore {


    public static void saveAccessToken(Context context, a_2 accessToken) {
        // A null context or token makes this a no-op; commit writes the values synchronously.
        if (context != null && accessToken != null) {
            SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("uid", accessToken.b());
            editor.putString("access_token", accessToken.c());
            editor.putLong("expires_in", accessToken.d());
            editor.commit();
        }
    }

    /**
     * Returns null only for a null context; otherwise a token is returned even when nothing was
     * saved, filled with the defaults passed to each getter.
     */
    public static a_2 loadAccessToken(Context context) {
        a_2 accessToken = null;
        if (context != null) {
            accessToken = new a_2();
            SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
            accessToken.a(pref.getString("uid", ""));
            accessToken.b(pref.getString("access_token", ""));
            accessToken.a(pref.getLong("expires_in", 0L));
        }
        return accessToken;
    }
}
