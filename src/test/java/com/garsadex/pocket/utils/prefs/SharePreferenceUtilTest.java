package com.garsadex.pocket.utils.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.pocket.MoaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The encrypted preference store: values go in encrypted under Base64 keys and come back as they
 * were; damaged or foreign values read as missing; older clear-text values are still read.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePreferenceUtilTest {

	private SharePreferenceUtil prefs;
	private SharedPreferences raw;

	@Before
	public void setUp() {
		MoaApplication app = MoaApplication.getInstance();
		prefs = app.getPreferences();
		raw = app.getSharedPreferences("shp", Context.MODE_PRIVATE);
	}

	@Test
	public void valuesRoundTripEncrypted() {
		assertTrue(prefs.saveString("login_account", "张三@example"));
		assertTrue(prefs.saveInt("login_count", 42));
		assertTrue(prefs.saveLong("server_time_tick_range", -1234567890123L));
		assertTrue(prefs.saveBoolean("log_configure", true));

		assertEquals("张三@example", prefs.getString("login_account"));
		assertEquals(42, prefs.getInt("login_count"));
		assertEquals(-1234567890123L, prefs.getLong("server_time_tick_range"));
		assertTrue(prefs.getBoolean("log_configure"));

		// Neither the key nor the value is in the file as clear text.
		for (Map.Entry<String, ?> e : raw.getAll().entrySet()) {
			assertFalse(e.getKey().contains("login"));
			assertFalse(String.valueOf(e.getValue()).contains("张三"));
		}
		String stored = raw.getString(ConcealUtil.encodeText("login_account"), null);
		assertEquals("张三@example", new String(ConcealUtil.decrypt(stored)));

		// The same text encrypts differently each time (fresh IV).
		assertFalse(ConcealUtil.encodeBytes(ConcealUtil.encrypt("x")).equals(ConcealUtil.encodeBytes(ConcealUtil.encrypt("x"))));
	}

	@Test
	public void damagedValueReadsAsMissingAndRemoveClearsBothKeys() {
		prefs.saveString("token", "secret");
		String stored = raw.getString(ConcealUtil.encodeText("token"), null);
		// Flip one byte of the cipher text: the tag check fails, so nothing is returned.
		byte[] bytes = android.util.Base64.decode(stored, android.util.Base64.DEFAULT);
		bytes[bytes.length - 1] ^= 1;
		raw.edit().putString(ConcealUtil.encodeText("token"), android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)).commit();
		assertNull(prefs.getString("token"));
		assertEquals("dflt", prefs.getStringOrDefault("token", "dflt"));

		// An older clear-text value is read when there is no encrypted one; remove drops both.
		raw.edit().putString("legacy", "plain").commit();
		assertEquals("plain", prefs.getString("legacy"));
		prefs.saveString("legacy", "new");
		assertEquals("new", prefs.getString("legacy"));
		prefs.remove("legacy");
		assertNull(prefs.getString("legacy"));
	}

	@Test
	public void numberKeyHoldingTextIsAClassCast() {
		prefs.saveString("count", "not a number");
		try {
			prefs.getInt("count");
			fail();
		} catch (ClassCastException expected) {
		}
	}
}
