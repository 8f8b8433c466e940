package com.garsadex.pocket.cloud.net;

import com.garsadex.pocket.common.vo.JSON_Attachment;

/**
 * Gson body for one cloud-disk entry. Gson leaves null fields out of the JSON it writes, so unset
 * fields are not sent.
 */
public class JSON_CloudDisk {
    public Long id;
    public Long parent_id;// 父id
    public JSON_Attachment attr;// 附件属性，此字段包含hash值
    public Long version;// 版本号
    public Integer type;// 类型
    public String name;// 名称
    public Integer cloud_disk_type;// 云端类型
    public Long create_time;// 创建时间
    public Long modify_time;// 修改时间
    public String create_name;// 创建人姓名
    public Long create_pid;// 创建人id
    public Long modify_pid;// 修改人id
}
