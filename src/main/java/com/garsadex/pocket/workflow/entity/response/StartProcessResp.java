/*
 * Holds the success flag, the message and a nested Data with the process and task instance ids;
 * toString nests Data.toString and prints "null" when data is absent.
 */
package com.garsadex.pocket.workflow.entity.response;

/**
 * 流程发起的时候返回的数据
 */
public class StartProcessResp {
    public boolean success;

    public String msg;

    public Data data;

    @Override
    public String toString() {
        return "StartProcessResp{" +
                "success=" + success +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    public static class Data {
        public String processInstID;

        public String taskInstID;

        @Override
        public String toString() {
            return "Data{" +
                    "processInstID='" + processInstID + '\'' +
                    ", taskInstID='" + taskInstID + '\'' +
                    '}';
        }
    }
}
