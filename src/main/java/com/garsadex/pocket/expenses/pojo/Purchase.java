/*
 * Stored purchase record, with ORMLite column mappings, used as the source for expense lines. The
 * images list has no column of its own: PurchaseHelper copies it to and from jsonImages around
 * saves and loads. It is also Serializable so it can be passed as a whole object.
 */
package com.garsadex.pocket.expenses.pojo;

import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 消费记录（报销单的明细来源），本地表 purchase
 */
@DatabaseTable(tableName = "purchase")
public class Purchase extends BaseModel implements Serializable {

    /**
     * Server id of the record. deleteByServerId and batchDelete in the DAO work by this column.
     */
    @DatabaseField(columnName = "server_id")
    public long serverId;

    /** 客户端生成的标识，用于在拿到serverId前后对应同一条记录 */
    @DatabaseField(columnName = "appFlagId")
    public String appFlagId;

    /**
     * Stored as the enum's integer form under ENUM_INTEGER, so reordering SendStatus constants
     * changes what stored values mean.
     */
    @DatabaseField(columnName = "send_status", dataType = DataType.ENUM_INTEGER)
    public SendStatus sendStatus;

    /** 所属用户 */
    @DatabaseField(columnName = "own_id")
    public long ownId;

    @DatabaseField(columnName = "client_id")
    public long clientId;

    /** 服务端版本号，同步时用于判断是否需要更新 */
    @DatabaseField(columnName = "version")
    public long version;

    @DatabaseField(columnName = "created_time")
    public long createdTime;

    /** 消费日期 */
    @DatabaseField(columnName = "purchase_date")
    public long purchaseDate;

    /** 是否已用于报销：0 未使用，1 已使用 */
    @DatabaseField(columnName = "is_used")
    public int isUsed;

    /** 金额（元） */
    @DatabaseField(columnName = "amount")
    public double amount;

    @DatabaseField(columnName = "purchase_type_id")
    public long purchaseTypeId;

    @DatabaseField(columnName = "purchase_type_name")
    public String purchaseTypeName;

    @DatabaseField(columnName = "remark")
    public String remark;

    /** 票据图片，保存时写入 jsonImages */
    public List<String> images = new ArrayList<String>();

    /**
     * JSON text of images, written by PurchaseHelper.beforeSave. It is null when there are no
     * images.
     */
    @DatabaseField(columnName = "json_images")
    public String jsonImages;

    /**
     * Setter for the owning user's id.
     */
    public void setOwnId(long ownId) {
        this.ownId = ownId;
    }

    @Override
    public String toString() {
        // The debug text leaves out type, remark and images.
        return "Purchase{id=" + id + ", serverId=" + serverId + ", appFlagId=" + appFlagId + ", version=" + version
                + ", sendStatus=" + sendStatus + ", purchaseDate=" + purchaseDate + ", amount=" + amount + "}";
    }
}
