/*
 * Converts application records between the protobuf messages used on the wire and the local App
 * entity. toApp reads a PB_ACApp, replaces absent numeric fields with defaults, builds the icon
 * through toAttachment and fills in only the info object that matches the decoded type.
 * toPbAppList goes the other way for a whole list, using toPbAppType for the apptype field and
 * AttachmentConverter for the icon. The methods share no state; the only outside input is the
 * company ID read from the running application instance.
 */
package com.garsadex.pocket.app.b;

import com.garsadex.pocket.MoaApplication;
import android.util.Base64;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.app.pojo.App.AppType;
import com.garsadex.pocket.app.pojo.BuiltInAppInfo;
import com.garsadex.pocket.app.pojo.H5AppInfo;
import com.garsadex.pocket.app.pojo.ThirdAppInfo;
import com.garsadex.pocket.app.pojo.WebAppInfo;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ACApp;
import com.garsadex.pocket.protobuf.PB_ACAppType;
import com.garsadex.pocket.protobuf.PB_ACWebAppInfo;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * pb和pojo转换
 */
public class AppConverter {
    /**
     * Returns null for a null message, and absent id, size and type become 0. When the typeinfo
     * bytes read as the text "bin", the value bytes are parsed as JSON holding a Base64 "buff" and
     * an int "size", and that size overrides attachSize. Otherwise the raw value bytes are kept as
     * attachValue.
     */
    private static Attachment toAttachment(PB_Attachment pbAtta) {
        if (pbAtta == null) {
            return null;
        }
        Attachment attachment = new Attachment();
        attachment.attachId = pbAtta.id == null ? 0 : pbAtta.id.longValue();
        attachment.attachName = pbAtta.name;
        attachment.attachSize = pbAtta.size == null ? 0 : pbAtta.size.longValue();
        attachment.attachType = pbAtta.type == null ? 0 : pbAtta.type.intValue();
        if(pbAtta.typeinfo != null){
            attachment.attachInfo = pbAtta.typeinfo.toByteArray();
        }
        // Both byte arrays are turned into strings with the platform default charset.
        if (pbAtta.typeinfo != null && "bin".equals(new String(pbAtta.typeinfo.toByteArray()))) {
            if (pbAtta.value != null) {
                String json = new String(pbAtta.value.toByteArray());
                try {
                    JSONObject j = new JSONObject(json);
                    String s = j.getString("buff");
                    int size = j.getInt("size");

                    attachment.attachValue = Base64.decode(s, Base64.DEFAULT);
                    attachment.byteSize = size;
                    attachment.attachSize = size;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (pbAtta.value != null) {
                attachment.attachValue = pbAtta.value.toByteArray();
            }
        }
        return attachment;
    }

    /**
     * Returns null for a null message. A missing type field means BUILTIN, but an unknown number
     * makes AppType.valueOf return null, so no type-specific info is filled in. Only the branch
     * matching the type reads its sub-message, so data for other types in the same message is
     * ignored.
     */
    public static App toApp(PB_ACApp pbApp) {
        if (pbApp == null) {
            return null;
        }

        App app = new App();
        app.appDesc = pbApp.appdesc;
        app.appID = pbApp.appid == null ? 0 : pbApp.appid.longValue();
        app.appName = pbApp.appname;
        app.companyID = pbApp.did == null ? 0 : pbApp.did.longValue();
        app.version = pbApp.version == null ? 0 : pbApp.version.intValue();
        app.appType = pbApp.type == null ? AppType.BUILTIN : AppType.valueOf(pbApp.type.intValue());
        app.className = pbApp.classname;
        // An app without an order number gets Integer.MAX_VALUE rather than 0, so it does not rank
        // ahead of numbered apps in an ascending comparison of no.
        app.no = pbApp.no == null ? Integer.MAX_VALUE : pbApp.no.longValue();
        app.attachment = toAttachment(pbApp.icon);

        if (app.appType != null) {
            switch (app.appType) {
                case H5APP:
                    if (pbApp.h5info != null) {
                        H5AppInfo h5AppInfo = new H5AppInfo();
                        // -1 marks an absent server type, here and for built-in apps.
                        h5AppInfo.serverType = pbApp.h5info.servertype == null ? -1 : pbApp.h5info.servertype.intValue();
                        h5AppInfo.clientVersion = pbApp.h5info.client_version;
                        h5AppInfo.url = pbApp.h5info.android_url;
                        h5AppInfo.md5 = pbApp.h5info.android_file_check;
                        h5AppInfo.isDownloaded = false;
                        app.h5AppInfo = h5AppInfo;
                    }
                    break;
                case WEBAPP:
                    if (pbApp.webappinfo != null) {
                        WebAppInfo webAppInfo = new WebAppInfo();
                        webAppInfo.url = pbApp.webappinfo.url;
                        webAppInfo.type = pbApp.webappinfo.type == null ? 0 : pbApp.webappinfo.type.intValue();
                        app.webAppInfo = webAppInfo;
                    }
                    break;
                case BUILTIN:
                    if (pbApp.builtinappinfo != null) {
                        BuiltInAppInfo builtInAppInfo = new BuiltInAppInfo();
                        builtInAppInfo.servertype = pbApp.builtinappinfo.servertype == null ? -1 : pbApp.builtinappinfo.servertype.intValue();
                        app.builtInAppInfo = builtInAppInfo;
                    }
                    break;
                case THIRD:
                    // Third-party info is built only when the Android part is present; no other
                    // platform data is read.
                    if (pbApp.third != null && pbApp.third.android != null) {
                        ThirdAppInfo thirdAppInfo = new ThirdAppInfo();
                        thirdAppInfo.downloadUrl = pbApp.third.android.download_url;
                        thirdAppInfo.jumpInfo = pbApp.third.android.jump_info;
                        thirdAppInfo.packetName = pbApp.third.android.packet_name;
                        app.thirdAppInfo = thirdAppInfo;
                        AppLogger.info(AppConverter.class.getSimpleName(), "thirdAppInfo=" + thirdAppInfo);
                    }
                    break;
            }
        }
        return app;
    }

    /**
     * Never returns null: a null or empty input gives an empty list, and null entries are skipped,
     * so the output can be shorter than the input. Each message takes its company ID from the
     * running application, not from app.companyID.
     */
    public static List<PB_ACApp> toPbAppList(List<App> list) {
        List<PB_ACApp> pbList = new ArrayList<PB_ACApp>();
        if (CollectionUtils.isNotEmpty(list)) {
            PB_ACApp pbApp;
            for (App app : list) {
                if (app == null) continue;
                pbApp = new PB_ACApp();
                // Zero and negative IDs are both sent as 0.
                if (app.appID > 0) pbApp.appid = app.appID;
                else pbApp.appid = 0L;
                pbApp.did = MoaApplication.getInstance().getCompanyId();
                pbApp.appname = app.appName == null ? "" : app.appName;
                if (app.attachment != null) {
                    pbApp.icon = AttachmentConverter.toPbAttachment(app.attachment);
                }
                if (app.appType != null) {
                    // The numeric type uses the enum ordinal, which equals value() only while the
                    // constants stay declared in the order of their values.
                    pbApp.type = app.appType.ordinal();
                    pbApp.apptype = toPbAppType(app.appType);
                }
                if (app.appType == AppType.WEBAPP) {
                    // For WEBAPP an empty PB_ACWebAppInfo is sent even when the app has no
                    // webAppInfo.
                    pbApp.webappinfo = new PB_ACWebAppInfo();
                    if (app.webAppInfo != null) {
                        pbApp.webappinfo.url = app.webAppInfo.url == null ? "" : app.webAppInfo.url;
                        pbApp.webappinfo.type = app.webAppInfo.type;
                    }
                }
                pbList.add(pbApp);
            }
        }
        return pbList;
    }

    /**
     * Returns null for a null type. H5APP and WEBAPP both map to PB_ACAppType.WEBAPP, so this
     * field cannot tell them apart; an H5APP app is sent with type 2 but apptype WEBAPP.
     */
    public static PB_ACAppType toPbAppType(AppType appType) {
        PB_ACAppType pbAppType = null;
        if (appType != null) {
            switch (appType) {
                case BUILTIN:
                    pbAppType = PB_ACAppType.BUILTIN;
                    break;
                case H5APP:
                    pbAppType = PB_ACAppType.WEBAPP;
                    break;
                case WEBAPP:
                    pbAppType = PB_ACAppType.WEBAPP;
                    break;
                case THIRD:
                    pbAppType = PB_ACAppType.THIRD;
                    break;
                default:
                    break;
            }
        }
        return pbAppType;
    }
}
