/*
 * Carries the account id, device id and ticket that doVerify puts into the request, with client
 * version and unique code filled in at construction.
 */
package com.garsadex.pocket.login.protocol;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.appinfo.AppInfoUtils;

public class VerifyRequest {

    public long accountId;

    public long deviceId;

    public byte[] ticket;

    public String clientVersion = AndroidUtils.getVersionName(MoaApplication.getInstance());

    public String uniqueCode = AppInfoUtils.getUniqueCode(MoaApplication.getInstance());

}
