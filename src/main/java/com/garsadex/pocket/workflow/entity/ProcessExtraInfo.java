/*
 * Holds the extra block of a process message: creation and update times plus source tag, name and
 * id; ProcessShortInfo parses createTime as a long.
 */
package com.garsadex.pocket.workflow.entity;

/**
 * 流程消息中的extra字段.
 */
public class ProcessExtraInfo {


    public String createTime;
    public String updateTime;

    public String sourceTag = "";
    public String sourceName = "";
    public String sourceId = "";

}
