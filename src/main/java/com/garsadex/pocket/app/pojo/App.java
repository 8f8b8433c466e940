/*
 * Stores an application as an ORMLite row in table t_app, with appType saved by constant name.
 * Type-specific info lives in the object fields builtInAppInfo, webAppInfo, h5AppInfo and
 * thirdAppInfo, which have no column; only the byte-array fields are persisted. AppType maps wire
 * integers to constants, and equality and hashing use appID alone.
 */
package com.garsadex.pocket.app.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.IsDelete;

/**
 * 应用的数据实体
 */
@DatabaseTable(tableName = "t_app")
public class App extends BaseModel {
    /**
     * 应用ID
     */
    @DatabaseField(columnName = "app_id", canBeNull = false)
    public long appID;
    /**
     * 应用名称
     */
    @DatabaseField(columnName = "app_name")
    public String appName;
    /**
     * 应用描述
     */
    @DatabaseField(columnName = "app_desc")
    public String appDesc;
    /**
     * 分组ID
     */
    @DatabaseField(columnName = "did")
    public long companyID;
    /**
     * Not annotated, so it is not stored; the persisted icon is bAppIcon.
     */
    public Attachment attachment;
    /**
     * 展示图标
     */
    @DatabaseField(columnName = "app_icon", dataType = DataType.BYTE_ARRAY)
    public byte[] bAppIcon;
    /**
     * 应用类型
     */
    @DatabaseField(columnName = "app_type", dataType = DataType.ENUM_STRING)
    public AppType appType;
    /**
     * 是否添加至我的应用的标记
     */
    @DatabaseField(columnName = "isAdd")
    public boolean isAdd = false;
    /**
     * 内置应用信息
     */
    @DatabaseField(columnName = "builtinAppInfo", dataType = DataType.BYTE_ARRAY)
    public byte[] bBuiltInAppInfo;
    /**
     * 网页应用信息
     */
    @DatabaseField(columnName = "webAppInfo", dataType = DataType.BYTE_ARRAY)
    public byte[] bWebAppInfo;
    /**
     * h5应用信息
     */
    @DatabaseField(columnName = "h5AppInfo", dataType = DataType.BYTE_ARRAY)
    public byte[] bH5AppInfo;
    /**
     * 第三方应用信息
     */
    @DatabaseField(columnName = "thirdAppInfo", dataType = DataType.BYTE_ARRAY)
    public byte[] bThirdAppInfo;
    /**
     * 类别
     */
    @DatabaseField(columnName = "classname")
    public String className;
    /**
     * 条目顺序
     */
    @DatabaseField(columnName = "no")
    public long no;

    /**
     * 待办应用的未处理数量
     */
    @DatabaseField(columnName = "handle_count")
    public int needHandleCount;

    /**
     * 标识是否已经打开过，小红点
     */
    @DatabaseField(columnName = "IsOpen")
    public boolean isOpened = false;

    /**
     * 应用版本，同步时较旧的版本不覆盖本地
     */
    @DatabaseField(columnName = "version")
    public int version;

    /**
     * New objects start as IsDelete.NO.
     */
    @DatabaseField(columnName = "is_delete")
    public IsDelete isDelete = IsDelete.NO;

    /**
     * 所属用户
     */
    @DatabaseField(columnName = "own_id")
    public long ownId;

    @DatabaseField(columnName = "client_id")
    public long clientId;

    public void setOwnId(long ownId) {
        this.ownId = ownId;
    }

    //----------------------------------
    public BuiltInAppInfo builtInAppInfo;
    /**
     * Like builtInAppInfo, these have no column; AppConverter.toApp fills at most one of the four,
     * the one matching appType.
     */
    public WebAppInfo webAppInfo;
    public H5AppInfo h5AppInfo;
    public ThirdAppInfo thirdAppInfo;

    /**
     * 应用的类型
     */
    public enum AppType {
        /**
         * 内置应用
         */
        BUILTIN(0),
        /**
         * 网页应用
         */
        WEBAPP(1),
        /**
         * H5应用
         */
        H5APP(2),

        /**
         * 第三方应用
         */
        THIRD(3);

        /**
         * Wire number of each constant, returned by value() and read back by valueOf(int).
         */
        private int value = 0;

        private AppType(int value) {
            this.value = value;
        }

        /**
         * Overload beside the built-in valueOf(String); it returns null for any number other than
         * 0 to 3, so callers must handle a null type.
         */
        public static AppType valueOf(int value) {
            switch (value) {
                case 0:
                    return BUILTIN;
                case 1:
                    return WEBAPP;
                case 2:
                    return H5APP;
                case 3:
                    return THIRD;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    @Override
    public String toString() {
        return "App{" +
                ", appID=" + appID +
                ", appName='" + appName + '\'' +
                ", builtInAppInfo=" + builtInAppInfo +
                ", webAppInfo=" + webAppInfo +
                ", h5AppInfo=" + h5AppInfo +
                ", thirdAppInfo=" + thirdAppInfo +
                '}';
    }


    //  ==============================只根据 appID 判断是否equals ========================

    @Override
    public boolean equals(Object o) {
        // Two App objects are equal when their appIDs match, whatever their other fields hold;
        // null and non-App objects are unequal. Rows with the same appID but different ownId
        // therefore compare equal.
        boolean e = true;
        if (this == o) e = true;
        else if (o == null) e = false;
        else if (o instanceof App) {
            App app = (App) o;
            if (appID != app.appID) e = false;
        } else e = false;
        return e;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into 32 bits so equal appIDs give equal hashes; for example, appID
        // 0x100000003 gives 3 ^ 1 = 2.
        return (int) (appID ^ (appID >>> 32));
    }
}
