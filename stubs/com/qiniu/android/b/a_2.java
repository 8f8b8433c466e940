/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

/** 上传配置：区域与断点记录 */
public class a_2 {
	l zone;
	int zoneOption;
	com.qiniu.android.b.a.a_2 recorder;
	c keyGenerator;

	@Override
	public String toString() {
		return "{zone:" + (zone == null ? null : zone.hosts[0]) + ", option:" + zoneOption + "}";
	}

	/** 配置的构造器 */
	public static class a_3 {
		private final a_2 conf = new a_2();

		public a_3 a(com.qiniu.android.b.a.a_2 recorder, c keyGenerator) {
			conf.recorder = recorder;
			conf.keyGenerator = keyGenerator;
			return this;
		}

		public a_3 a(l zone, int option) {
			conf.zone = zone;
			conf.zoneOption = option;
			return this;
		}

		public a_2 a() {
			return conf;
		}
	}
}
