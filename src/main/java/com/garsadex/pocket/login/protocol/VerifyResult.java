/*
 * Holds what doVerify hands to the callback: server response fields on success, request ids when
 * already verified, update info when version is too low.
 */
package com.garsadex.pocket.login.protocol;

import com.garsadex.pocket.roster.pojo.PidType;

import java.util.List;

public class VerifyResult {

    public byte[] ticket;

    public long accountId;

    public long deviceId;

    public PidType pidType;

    public WebLoginState webStatus;

    public String latestVersion;

    public String updateUrl;

    public List<String> updateInfo;

    public boolean sheetEnabled;

}
