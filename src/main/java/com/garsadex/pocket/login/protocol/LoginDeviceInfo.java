package com.garsadex.pocket.login.protocol;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.protobuf.PB_ClientDevType;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.appinfo.AppInfoUtils;

/**
 * clientVersion, devType and uniqueCode are filled at construction; domainName and loginAccount
 * stay null until set.
 */
public class LoginDeviceInfo {

    public String domainName; //企业域名
    public String loginAccount; //登录账号
    public String clientVersion = AndroidUtils.getVersionName(MoaApplication.getInstance());//android软件版本号
    /**
     * Read once per object; later changes to AndroidUtils.clientDevType leave existing objects
     * unchanged.
     */
    public PB_ClientDevType devType = AndroidUtils.clientDevType; //设备类型
    public String uniqueCode = AppInfoUtils.getUniqueCode(MoaApplication.getInstance());
}
