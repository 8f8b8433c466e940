/*
 * Holds one frequent-contact entry, either a recent contact or a collected one as the type field
 * tells, with its contact, content, operation and the name spell used to sort collections; the
 * setters only assign fields.
 */
package com.garsadex.pocket.roster.pojo;

/**
 * 一条常用联系人记录: 最近联系(带联系方式和内容)或收藏的人
 */
public class CollectionRecently {

    /**
     * Either RECENTLY or COLLECTION, set through setDataType.
     */
    public CollectionRecentlyDataType type;

    public Contact contact;

    /** 联系的内容, 如拨出的号码 */
    public String content;

    public OperationType operationType;

    /** 联系人姓名的拼音, 收藏按它排序 */
    public String spell;

    public void setDataType(CollectionRecentlyDataType type) {
        this.type = type;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public void setSpell(String spell) {
        this.spell = spell;
    }
}
