/*
 * Stand-in for Facebook Conceal's key chain interface (see com.facebook.crypto.Entity).
 */
package com.facebook.crypto.keychain;

/**
 * Source of the cipher key and of fresh IVs.
 */
public interface KeyChain {

	byte[] getCipherKey();

	byte[] getNewIV();
}
