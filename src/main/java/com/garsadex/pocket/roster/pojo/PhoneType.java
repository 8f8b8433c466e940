/*
 * Holds one phone number of a contact together with its label, and is serializable so the pair can
 * be stored or passed as one value.
 */
package com.garsadex.pocket.roster.pojo;

import java.io.Serializable;

/**
 * 联系人的一个电话号码及其类别
 */
public class PhoneType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 类别 */
    public Label type;

    /** 号码 */
    public String value;

    public PhoneType() {
    }

    /**
     * Wraps the type name in a new Label; the name is not checked against the listed kinds.
     */
    public PhoneType(String typeName, String value) {
        this.type = new Label(typeName);
        this.value = value;
    }

    /**
     * 号码类别, name 为 OFTEN/WORK/HOME/MOBILE 之一
     */
    public static class Label implements Serializable {

        private static final long serialVersionUID = 1L;

        public String name;

        public Label(String name) {
            this.name = name;
        }
    }
}
