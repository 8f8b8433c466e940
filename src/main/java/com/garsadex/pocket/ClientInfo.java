package com.garsadex.pocket;

/**
 * 客户端信息
 */
public class ClientInfo {

	/**
	 * 设备信息(系统版本、机型、网络)
	 */
	public static class DeviceInfo {
		/** 系统版本与机型的说明 */
		public String description;
		/** 机型 */
		public String device;
		/** 客户端版本 */
		public String version;
		/** 设备标识 */
		public String identifier;
		/** 网络类型 */
		public String network;
	}
}
