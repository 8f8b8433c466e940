/*
 * Holds the process definition that the create and edit screens fill in: name, description, skip
 * rule, steps, copy-to ids and names, the copy-to contacts shown on screen, and the form design.
 * The step and copy-to lists are replaced with a clear-then-add pattern, so the list objects
 * themselves stay the same. The getters return the live lists and the live object.
 */
package com.garsadex.pocket.workflow.manager.param;

import com.garsadex.pocket.roster.pojo.Contact;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建/编辑流程类型时提交的流程定义
 */
public class ProcessParam {
    /**
     * Starts as an empty string, so getId never returns null, even for a new definition.
     */
    private String id = "";
    private String name;
    private String desc;
    /** 审批人为空时是否可跳过：1 可以，0 不可以 */
    private int allowSkip = 1;
    /** 审批步骤 */
    private List<WorkflowStep> steps = new ArrayList<WorkflowStep>();
    /** 抄送人 */
    private List<IDName> copyTo = new ArrayList<IDName>();
    /** 抄送人（联系人，用于界面显示） */
    private List<Contact> copyToContacts = new ArrayList<Contact>();
    /** 表单设计 */
    private JsonObject formDesign = new JsonObject();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(int allowSkip) {
        this.allowSkip = allowSkip;
    }

    public List<WorkflowStep> getSteps() {
        return steps;
    }

    /**
     * Use this with addSteps to replace the steps; addSteps on its own appends, and it ignores a
     * null list.
     */
    public void clearSteps() {
        steps.clear();
    }

    public void addSteps(List<WorkflowStep> list) {
        if (list != null) {
            steps.addAll(list);
        }
    }

    public List<IDName> getCopyTo() {
        return copyTo;
    }

    public void clearCopyTo() {
        copyTo.clear();
    }

    public void addCopyTo(List<IDName> list) {
        if (list != null) {
            copyTo.addAll(list);
        }
    }

    public List<Contact> getCopyToContacts() {
        return copyToContacts;
    }

    public void setCopyToContacts(List<Contact> contacts) {
        // Keeps the given list itself, not a copy; null becomes a new empty list, so
        // getCopyToContacts never returns null.
        this.copyToContacts = contacts == null ? new ArrayList<Contact>() : contacts;
    }

    public JsonObject getFormDesign() {
        // Returns the live object, so fields that callers add go straight into this definition.
        return formDesign;
    }
}
