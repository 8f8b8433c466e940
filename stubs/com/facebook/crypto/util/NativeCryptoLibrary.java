/*
 * Stand-in for Facebook Conceal's native library hook (see com.facebook.crypto.Entity).
 */
package com.facebook.crypto.util;

public interface NativeCryptoLibrary {

	void ensureCryptoLoaded();
}
