/*
 * Stand-in for Facebook Conceal's SystemNativeCryptoLibrary (see com.facebook.crypto.Entity).
 * The cipher here is the JVM's own (javax.crypto), so there is no native library to load.
 */
package com.facebook.crypto.util;

public class SystemNativeCryptoLibrary implements NativeCryptoLibrary {

	@Override
	public void ensureCryptoLoaded() {
	}
}
