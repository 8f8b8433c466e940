/*
 * Holds one email address of a contact with its WORK or HOME kind, as a serializable value object.
 */
package com.garsadex.pocket.roster.pojo;

import java.io.Serializable;

/**
 * 联系人的一个邮箱及其类别
 */
public class EmailType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 类别 */
    public EType type;

    /** 邮箱地址 */
    public String value;

    public EmailType() {
    }

    /**
     * Keeps both values as given; neither is checked for null.
     */
    public EmailType(EType type, String value) {
        this.type = type;
        this.value = value;
    }

    public enum EType {
        WORK,
        HOME
    }
}
