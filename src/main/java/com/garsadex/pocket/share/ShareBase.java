/*
 * Holds helpers inherited by the share classes: building invite title and summary text from the
 * application's current state, and checking whether a package is installed by scanning the full
 * installed-package list.
 */
package com.garsadex.pocket.share;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;

import java.util.List;

public class ShareBase {

    /**
     * Returns a two-element array of title then summary, or null when MoaApplication has no
     * current contact; the summary is formatted with the company id boxed as a Long.
     */
    public String[] getInviteTexts(Context context) {
        String[] inviteText;
        MoaApplication ma = MoaApplication.getInstance();
        if (ma.getCurrentContact() == null) {
            return null;
        }
        inviteText = new String[2];
        ma.getPreferences().getString("company");
        String title = context.getString(R.string.qq_invite_title);
        String content = context.getString(R.string.qq_invate_summary_2, Long.valueOf(ma.getCompanyId()));
        inviteText[0] = title;
        inviteText[1] = content;

        return inviteText;
    }
    
    /**
     * Loads every installed package with flags 0 and compares names ignoring case, stopping at the
     * first match; an empty list gives false.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pkgList = pm.getInstalledPackages(0);
        boolean retun = false;
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo pI = pkgList.get(i);
            if (pI.packageName.equalsIgnoreCase(packageName)) {
                retun = true;
                break;
            }
        }
        return retun;
    }

}
