/*
 * Translates between configure-module names and ConfigureModule constants, using one static map
 * filled when the class loads. A name lookup reads the map directly. The reverse lookup scans the
 * entries for the same instance. The class can also list every mapped name, or build a default
 * name list whose content depends on whether the profession module is enabled.
 */
package com.garsadex.pocket.store.util;

import com.garsadex.pocket.common.pojo.ConfigureModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigureModuleMapper {
    /**
     * Filled once by an anonymous HashMap subclass's initializer block. Iterating it follows hash
     * order, not the order of the put calls.
     */
    private static final Map<String, ConfigureModule> moduleByName = new HashMap<String, ConfigureModule>() {{
        put("legworkExport", ConfigureModule.DC_LEGWORK_EXPORT);
        put("startupSreen", ConfigureModule.DC_STARTUP_SREEN);
        put("massText", ConfigureModule.DC_MASSTEXT);
        put("globalSearch", ConfigureModule.GLOBAL_SEARCH_STATUS);
        put("workReportExport", ConfigureModule.DC_WORKREPORT_EXPORT);

        put("customerDailyReport", ConfigureModule.DC_CUSTOMER_DAILY_REPORT);
        put("nearbyCustomer", ConfigureModule.CUSTM_STORE_STATUS_NEARBY);
        put("customerFollowupTime", ConfigureModule.CUSTM_STORE_STATUS_FOLLOWUP_TIME);
        put("workReportMerge", ConfigureModule.WORKREPORT_BINDDATA);

        put("customerPhotoAndAttachment", ConfigureModule.CUSTOMER_PHOTOANDATTACHMENT);
        put("attendanceBinding", ConfigureModule.DC_ATTENDANCE_BINDING);
        put("signatureForApproval", ConfigureModule.DC_SIGNATURE_APPROVAL);
        put("reimburseExport", ConfigureModule.DC_EXPENSES_EXPORT);

        put("showCustomerOnMap", ConfigureModule.CUSTOMER_MAP);
        put("webApp", ConfigureModule.DC_WEB_APP_CONFIG);
        put("unreadNotifyRepeatRemind", ConfigureModule.DC_NOTIFY_REMIND);
        put("taskExport", ConfigureModule.MISSION_EXPORT);

        put("imRecordRoam", ConfigureModule.IM_RECORD_ROAM);
        put("happyBirthday", ConfigureModule.DC_HAPPY_BIRTHDAY);
        put("fileSizeUnlimit", ConfigureModule.DC_File_SIZE_UNLIMIT);
        put("photoTimeMark", ConfigureModule.DC_PHOTO_TIMEMARK);

        put("vipService", ConfigureModule.DC_VIP_SERVICE);
        put("showLegworkOnMap", ConfigureModule.LEGWORK_MAP);
        put("workReportRemind", ConfigureModule.DC_WORK_REPORT_REMIND);
        put("kdzlPro", ConfigureModule.DC_PROFESSION);
    }};

    public static ConfigureModule getModuleByName(String name) {
        // A null name returns null without a lookup. Any name not in the map also returns null.
        return name == null ? null : moduleByName.get(name);
    }

    public static String getNameByModule(ConfigureModule module) {
        if (module == null || moduleByName == null || moduleByName.size() == 0) {
            return null;
        }

        Iterator<Map.Entry<String, ConfigureModule>> iterator = moduleByName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConfigureModule> entry = iterator.next();
            // Compares by identity and returns the key of the first matching entry in hash order.
            // A module that is not in the map gives null.
            if (entry.getValue() == module) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call. "kdzlPro" is always included, and "massText" is added when
     * StoreFeatureChecker reports the profession module enabled: enabled gives ["kdzlPro",
     * "massText"], otherwise ["kdzlPro"].
     */
    public static List<String> getDefaultModuleNames() {
        List<String> configureModuleNames = new ArrayList<>();
        configureModuleNames.add("kdzlPro");
        if (StoreFeatureChecker.isProfessionEnabled()) {
            configureModuleNames.add("massText");
        }
        return configureModuleNames;
    }

    /**
     * Returns a new list of every key, in the map's hash order.
     */
    public static List<String> getAllModuleNames() {
        List<String> configureModuleNames = new ArrayList<>();
        Iterator<Map.Entry<String, ConfigureModule>> iterator = moduleByName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConfigureModule> entry = iterator.next();
            if (entry != null) {
                configureModuleNames.add(entry.getKey());
            }
        }
        return configureModuleNames;
    }
}
