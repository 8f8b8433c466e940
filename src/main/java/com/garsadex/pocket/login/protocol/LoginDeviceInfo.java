package com.garsadex.pocket.login.protocol;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.protobuf.PB_ClientDevType;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.appinfo.AppInfoUtils;

/**
 * deviceId, devType and appVersion are filled at construction; deviceName and osVersion stay null
 * until set.
 */
public class LoginDeviceInfo {

    public String deviceName; //设备名称
    public String osVersion; //设备OS版本
    public String deviceId = AndroidUtils.getVersionName(MoaApplication.c());//android软件版本号
    /**
     * Read once per object; later changes to AndroidUtils.clientDevType leave existing objects
     * unchanged.
     */
    public PB_ClientDevType devType = AndroidUtils.clientDevType; //设备类型
    public String appVersion = AppInfoUtils.getAppVersion(MoaApplication.c());
}
