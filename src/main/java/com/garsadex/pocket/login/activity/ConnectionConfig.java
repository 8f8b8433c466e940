/*
 * Sets up where the app connects, keeping server addresses in shared preferences and the in-memory
 * DNS cache. initDomainSettings writes a default domain when none is stored, resolves it in the
 * background, makes sure a fixed domain entry exists and then calls initFixedIps. initFixedIps
 * writes the fixed IP list to preferences only when none is saved yet. resetNetworkCache deletes
 * the saved keys so that the next initFixedIps rebuilds them. buildIpList returns the same
 * addresses as IpProperty entries without saving them.
 */
package com.garsadex.pocket.login.activity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.connect.FixedIp;
import com.garsadex.pocket.connect.IpPriority;
import com.garsadex.pocket.connect.dns.DnsCacheManagement;
import com.garsadex.pocket.connect.dns.DnsCacheManagement.IpProperty;
import com.garsadex.pocket.connect.dns.DnsCacheManagement.IpType;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class ConnectionConfig {


    /**
     * 初始化服务地址配置
     */
    public void initDomainSettings() {
        SharePreferenceUtil prefs = MoaApplication.getInstance().getPreferences();
        String domainDnsCache = prefs.getString("domain_name");
        // On a fresh install the key is empty, so the default domain string is saved here and is
        // read back on later runs.
        if (TextUtils.isEmpty(domainDnsCache)){
            domainDnsCache = "svr#.server.example";
            prefs.saveString("domain_name",domainDnsCache);
        }
        if (!TextUtils.isEmpty(domainDnsCache)) {
            resolveDomain(domainDnsCache);
        }

        String fixedIps = prefs.getString("fixed_domain_name");
        if (TextUtils.isEmpty(fixedIps)) {
            // Only the empty case is handled, so a saved value is never replaced here; the value
            // read on the line above is not used further.
            prefs.saveString("fixed_domain_name","svr#.server.example");
        }

        initFixedIps();
    }

    /**
     * 重置服务地址配置;将服务地址恢复为默认
     */
    public void resetNetworkCache() {
        SharePreferenceUtil prefs = MoaApplication.getInstance().getPreferences();
        // With fixed_ip_2 gone, the next call to initFixedIps sees an empty value and writes the
        // defaults again.
        prefs.remove("fixed_ip_2");
        prefs.remove("domain_dns_cache_4");
        prefs.remove("port_and_type");

        //清除dns缓存
        DnsCacheManagement.getInstance().clearCache();
    }

    /**
     * 初始化固定地址
     */
    public void initFixedIps() {
        SharePreferenceUtil prefs = MoaApplication.getInstance().getPreferences();
        String domainCache = prefs.getString("fixed_ip_2");
        // The list is built only when nothing is stored, so a saved list stays as it is until
        // resetNetworkCache removes it.
        if (TextUtils.isEmpty(domainCache)) {
            List<FixedIp> fixedIpList = new ArrayList<FixedIp>();
            String domainTest = prefs.getString("domain_name_test");
            // A test address entered in settings replaces all three defaults and becomes the
            // single HIGHT entry; otherwise the first default is HIGHT and the other two are
            // NORMAL.
            if (!TextUtils.isEmpty(domainTest)) {//优先使用设置里面输入的地址
                FixedIp ip = new FixedIp();
                ip.ip = domainTest;
                ip.ipPriority = IpPriority.HIGHT;
                fixedIpList.add(ip);
            } else {
                FixedIp fixedIp = new FixedIp();
                fixedIp.ip = "203.0.113.1";
                fixedIp.ipPriority = IpPriority.HIGHT;
                fixedIpList.add(fixedIp);
                FixedIp fixedIp2 = new FixedIp();
                fixedIp2.ip = "203.0.113.2";
                fixedIp2.ipPriority = IpPriority.NORMAL;
                fixedIpList.add(fixedIp2);
                FixedIp fixedIp3 = new FixedIp();
                fixedIp3.ip = "203.0.113.3";
                fixedIp3.ipPriority = IpPriority.NORMAL;
                fixedIpList.add(fixedIp3);
            }
            // The list is stored as Gson JSON, so whatever reads fixed_ip_2 must parse it back
            // into FixedIp objects.
            String fixedIpsJson = new Gson().toJson(fixedIpList);
            prefs.saveString("fixed_ip_2", fixedIpsJson);
            //更新一下内存中的ip列表
            DnsCacheManagement.getInstance().reloadFixedIps();
        }
    }

    public List<DnsCacheManagement.IpProperty> buildIpList() {
        List<DnsCacheManagement.IpProperty> list = new ArrayList<DnsCacheManagement.IpProperty>();
        SharePreferenceUtil prefs = MoaApplication.getInstance().getPreferences();
        String domainTest = prefs.getString("domain_name_test");
        if (!TextUtils.isEmpty(domainTest)) {
            IpProperty ip = new IpProperty();
            ip.ip = domainTest;
            ip.ipType = IpType.FIXED;
            ip.main = true;
            list.add(ip);

            AppLogger.log("connect", "set customer ip : ip = " + domainTest);
        } else {
            IpProperty fixedIp = new IpProperty();
            fixedIp.ip = "203.0.113.1";
            fixedIp.ipType = IpType.FIXED;
            fixedIp.main = true;
            list.add(fixedIp);
            IpProperty fixedIp2 = new IpProperty();
            fixedIp2.ip = "203.0.113.2";
            fixedIp2.ipType = IpType.FIXED;
            list.add(fixedIp2);
            IpProperty fixedIp3 = new IpProperty();
            fixedIp3.ip = "203.0.113.3";
            fixedIp3.ipType = IpType.FIXED;
            list.add(fixedIp3);
        }
        return list;
    }


    public void resolveDomain(final String domain) {
        // The null check runs on the caller's thread, so a null domain fails at once and not later
        // inside the worker thread.
        if (null == domain) {
            throw new NullPointerException("domain is null: domain = " + domain);
        }
        // The method returns at once and gives the caller no result; the address shows up in
        // preferences only after the lookup ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InetAddress[] inetAddresses = DnsCacheManagement.getInstance().lookup(domain);
                // If the lookup returns null or no addresses, the "ip" value saved earlier is left
                // unchanged.
                if (inetAddresses != null && inetAddresses.length > 0) {
                    // Only the first address that is returned is kept, stored as its text form.
                    String tempIp = inetAddresses[0].getHostAddress();
                    SharePreferenceUtil spf = MoaApplication.getInstance().getPreferences();
                    spf.saveString("ip", tempIp);
                }
            }
        }).start();
    }

}
