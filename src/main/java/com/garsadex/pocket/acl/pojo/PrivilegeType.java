package com.garsadex.pocket.acl.pojo;

/**
 * 模块管理权限类型; moduleId 是 t_acl 表 model_id 列的值
 */
public enum PrivilegeType {

    /** 通讯录管理 */
    PRVLG_MNG_ROSTER(1),
    /** 考勤管理 */
    PRVLG_MNG_WORKATD(2),
    /** 审批管理 */
    PRVLG_MNG_WORKFLOW(3),
    /** 客户管理 */
    PRVLG_MNG_CRM(4),
    /** 工作汇报管理 */
    PRVLG_MNG_WORKREPORT(5),
    /** 报销管理 */
    PRVLG_MNG_EXPENSE(6),
    /** 同事圈管理 */
    PRVLG_MNG_MONMENT(7),
    /** 云盘管理 */
    PRVLG_MNG_CLOUDDISK(8),
    /** 应用商店管理 */
    PRVLG_MNG_STORE(9);

    public final int moduleId;

    PrivilegeType(int moduleId) {
        this.moduleId = moduleId;
    }
}
