/*
 * Stand-in for the Xiaomi MiPush SDK's logger interface (obfuscated as com.xiaomi.a.a.c.a_2 in the
 * SDK build the app was written against), which no registry serves.
 */
package com.xiaomi.a.a.c;

public interface a_2 {

	void a(String content, Throwable t);

	void a(String content);
}
