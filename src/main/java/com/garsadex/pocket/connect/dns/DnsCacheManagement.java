/*
 * Keeps two ordered address lists in one process-wide instance: addresses pushed by the server,
 * and fixed addresses read as JSON from the "fixed_ip_2" preference. After every change it
 * flattens them into the list ConnectManager tries in order. Every mutating method is synchronized
 * on the instance and ends by calling publish, so ConnectManager gets the pool entries first and
 * the fixed ones after. Name resolution and the network id come from ConnectManager's server
 * settings.
 */
package com.garsadex.pocket.connect.dns;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.connect.FixedIp;
import com.garsadex.pocket.connect.IpPriority;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 接入地址池：服务端下发的 IP 池、登录时切换的地址，以及保存在偏好里的固定地址。
 * <p>
 * 代码里写死的接入地址（203.0.113.x、*.example 域名）一律解析到服务器地址设置
 * （ConnectManager.getServerHost()），所以每次运行和测试都只连本机设置的服务器。
 */
public class DnsCacheManagement {

	public enum IpType {
		/** 固定地址 */
		FIXED,
		/** 服务端下发的地址 */
		POOL
	}

	public static class IpProperty {
		public String ip;
		public boolean main;
		public IpType ipType;
	}

	private static final DnsCacheManagement instance = new DnsCacheManagement();

	private final List<IpProperty> poolIps = new ArrayList<IpProperty>();

	private final List<IpProperty> fixedIps = new ArrayList<IpProperty>();

	public static DnsCacheManagement getInstance() {
		return instance;
	}

	private DnsCacheManagement() {
	}

	/**
	 * 解析主机名，写死的地址解析到服务器地址设置；失败返回 null
	 */
	public static InetAddress[] resolve(String host) {
		return ConnectManager.resolve(host);
	}

	public InetAddress[] lookup(String domain) {
		return resolve(domain);
	}

	/**
	 * 当前网络的标识，IP 池版本按它分别保存
	 */
	public String getNetId() {
		// Joins host and port with a colon, so each server setting gets its own id, e.g. host
		// "srv" and port 443 give "srv:443".
		return ConnectManager.getServerHost() + ":" + ConnectManager.getServerPort();
	}

	/**
	 * 清除服务端下发的地址
	 */
	public synchronized void clearCache() {
		poolIps.clear();
		publish();
	}

	/**
	 * 加入服务端下发的地址，主地址排在前面
	 */
	public synchronized void addIps(List<IpProperty> ips) {
		if (ips == null) {
			return;
		}
		for (IpProperty p : ips) {
			if (p == null || p.ip == null) {
				continue;
			}
			// The caller's object is changed in place when it has no type.
			if (p.ipType == null) {
				p.ipType = IpType.POOL;
			}
			// Each main entry is inserted at index 0, so several main entries end up in reverse
			// order: main A, then main B, gives [B, A, ...]. Entries are not de-duplicated.
			if (p.main) {
				poolIps.add(0, p);
			} else {
				poolIps.add(p);
			}
		}
		publish();
	}

	/**
	 * 用新的地址替换服务端下发的地址
	 */
	public synchronized void updateIpList(List<IpProperty> ips) {
		poolIps.clear();
		addIps(ips);
		publish();
	}

	/**
	 * 从偏好 "fixed_ip_2" 重新读入固定地址
	 */
	public synchronized void reloadFixedIps() {
		fixedIps.clear();
		// Publishing right after the clear means that an early return below leaves ConnectManager
		// with pool addresses only.
		publish();
		MoaApplication app = MoaApplication.getInstance();
		if (app == null || app.getPreferences() == null) {
			return;
		}
		String json = app.getPreferences().getString("fixed_ip_2");
		if (json == null || json.length() == 0) {
			return;
		}
		List<FixedIp> list = new Gson().fromJson(json, new TypeToken<List<FixedIp>>() {
		}.getType());
		if (list == null) {
			return;
		}
		for (FixedIp f : list) {
			if (f == null || f.ip == null) {
				continue;
			}
			IpProperty p = new IpProperty();
			p.ip = f.ip;
			p.ipType = IpType.FIXED;
			// Only the HIGHT priority marks a fixed address as main; any other priority, or none,
			// appends it to the end.
			p.main = f.ipPriority == IpPriority.HIGHT;
			if (p.main) {
				fixedIps.add(0, p);
			} else {
				fixedIps.add(p);
			}
		}
		publish();
	}

	/**
	 * 交给 ConnectManager 依次尝试连接的地址：先服务端下发的，再固定地址
	 */
	private void publish() {
		List<String> all = new ArrayList<String>();
		for (IpProperty p : poolIps) {
			all.add(p.ip);
		}
		for (IpProperty p : fixedIps) {
			all.add(p.ip);
		}
		ConnectManager.getInstance().setEntryIps(all);
	}
}
