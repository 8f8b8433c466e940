/*
 * Plain public-field holders describing a push payload: texts, open type, arrival and click times,
 * display style, and a nested custom_content. In custom_content a DataType enum marks which
 * sub-object applies. The only behaviour is a Parcel constructor that restores just the type.
 */
package com.garsadex.pocket.moapush.service;

import android.os.Parcel;

/**
 * 推送消息json转化类
 * 
 *
 */
public class PushMessageJsonEntity {
    /**内容区*/
    public String description;
    /**标题区*/
    public String title;
    /**自定义内容*/
    public CustomContentJsonData custom_content;
    /**
     * 打开方式<br>
     * 1, 2, 3, 4。<br>
     * 1：打开Activity，2：打开URI，3：不跳转<br>
     * 4: APP 优先级跳转逻辑：寻找制定包名的APP。若找不到指定包名的APP，则根据URI打开网页
     * */
    public int open_type;
    
    /**到达时间*/
    public long arrivedTime;
    /**点击时间*/
    public long clickTime;
    
    /**额外变量*/
    /**
     * 展示风格<br>
     * <br>
     * 1 标准式样<br>
     * 2 大文本式样<br>
     * 3 大图式样
     */
    public int notification_basic_style;
    public int notification_builder_id;
    
    /**
     * Holds the typed part of a push. Per the field notes below, im is expected for IM and notice
     * for NOTICE.
     */
    public static class CustomContentJsonData {
        /** 消息类型 */
        public DataType type;

        public CustomContentJsonData(Parcel in) {
            // Only type is read back from the parcel, so every sub-object field stays null after
            // this constructor. A parcel holding a different serializable class makes the cast
            // throw ClassCastException.
            this.type = (DataType) in.readSerializable();
        }
        
        /**
         * 消息数据类型
         *
         */
        public enum DataType {
            /**
             * 聊天
             */
            IM,
            /**
             * 通知
             */
            NOTICE,
            /**
             * 审批
             */
            WORKFLOW,
            /**
             * 私聊通知
             */
            NOTIFY,
            /**
             * 第三方应用考勤消息
             */
            WORKATTENDANCE,
            /**
             * 注册消息
             */
            REG,
            /**
             * 拜访信息
             */
            TASK,
            /**
             * 踢人消息
             */
            KICK,
            /**
             * 报销审批通知消息
             */
            REIMBURSE,
            /**
             * 点名
             */
            REPEATNOTIFY;
        }

        /**
         * IM聊天类型
         *
         */
        public enum IMType {
            /**
             * 私聊
             */
            CONTACT,
            /**
             * 群聊
             */
            GROUP
        };
        // 当type为DataType.IM时允许为此值
        public IMJsonData im;
        // 当type为DataType.NOTICE时允许为此值
        public NoticeJsonData notice;
        /**
         * notify and repeatnotify share NotifyJsonData, so both carry only a serverId.
         */
        public NotifyJsonData notify;
        public ExpenseJsonData reimburse;
        public NotifyJsonData repeatnotify;
        /**
         * Unlike the other nested holders, WorkflowJsonData's fields have package access, so only
         * code in this package can read them directly.
         */
        public WorkflowJsonData workflow;
        
        /** 审批消息json转化类 */
        public static class WorkflowJsonData {
            /** 流程id */
            long proccessId;
            /** 任务id */
            long taskId;
            /** 任务来源 */
            String taskOrigin;
            /** 任务类型：todo 待我审批，copyto 抄送我的，submit 我发起的；没有时为待我审批 */
            String taskType;
            /** 流程已删除：撤下本地这个流程的任务（恢复时再按任务推送） */
            boolean deleted;
            /** 已读状态："1"为已读（恢复的流程里我已审批过的任务）；没有时未读 */
            String readState;
        }
        /** IM消息json 转换 */
        public static class IMJsonData {
            /** 消息id */
            public long pid;
            /** 服务器id */
            public long serverId;
            /** im类型 */
            public IMType imType;
        }
        /** 通知json 转换*/
        public static class NoticeJsonData {
            /** 服务器id */
            public long serverId;
        }
        public static class NotifyJsonData {
            /** 服务器id */
            public long serverId;
        }
        /**
         * Type of the reimburse field; it carries only the process instance id.
         */
        public static class ExpenseJsonData {
            /** 报销id */
            public long processInstId;
        }
    }
}
