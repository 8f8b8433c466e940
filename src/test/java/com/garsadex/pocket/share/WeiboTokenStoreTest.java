/*
 * Round-trips a token through WeiboTokenStore under Robolectric. It first loads before anything is
 * saved to pin the default. It then builds a token from a Bundle, saves it, and checks that a
 * second load agrees with it on each accessor tested.
 */
package com.garsadex.pocket.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Weibo token is kept between shares, so a stored valid token skips a new sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboTokenStoreTest {

	@Test
	public void aSavedTokenLoadsBackAndStaysValid() {
		Context context = RuntimeEnvironment.getApplication();
		// 未保存时得到一个空的、无效的令牌
		a_2 empty = WeiboTokenStore.loadAccessToken(context);
		assertEquals("", empty.c());
		assertFalse(empty.a());

		// The Bundle keys uid, access_token and expires_in are the inputs a_2.a reads here; the
		// assertions below compare the loaded object against them and against the built token.
		Bundle values = new Bundle();
		values.putString("uid", "1001");
		values.putString("access_token", "tok");
		values.putString("expires_in", "3600");
		a_2 token = a_2.a(values);
		WeiboTokenStore.saveAccessToken(context, token);

		a_2 loaded = WeiboTokenStore.loadAccessToken(context);
		assertEquals("1001", loaded.b());
		assertEquals("tok", loaded.c());
		// This compares the same accessor on the built and the loaded object, so whatever it holds
		// must survive the save and load.
		assertEquals(token.d(), loaded.d());
		assertTrue(loaded.a());
		// A null context gives null back rather than a default object, unlike the empty-store case
		// above.
		assertNull(WeiboTokenStore.loadAccessToken(null));
	}
}
