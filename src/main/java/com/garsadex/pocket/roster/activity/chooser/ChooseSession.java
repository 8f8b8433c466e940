/*
 * Keeps the contacts picked in the chooser, in pick order, and applies the choice mode. Every add
 * goes through addContact, which ignores null and already-present contacts (matched by equals)
 * and, in single choice, replaces the earlier pick. setSelectedContacts, addAll and toggle all
 * route through addContact, so bulk and single changes follow the same rules.
 */
package com.garsadex.pocket.roster.activity.chooser;

import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 选人界面中已选的人员, 按选择的先后排列; 单选时最多一人
 */
public class ChooseSession {

    /**
     * The getter returns this list itself, so edits made through it are not checked against the
     * duplicate or single-choice rules.
     */
    private final List<Contact> selectedContacts = new ArrayList<Contact>();

    private ChoiceMode choiceMode = ChoiceMode.MUTI_CHOICE;

    /**
     * 已选的人员(可直接修改)
     */
    public List<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * 以给定的人员替换已选人员, 重复的只留一个
     */
    public void setSelectedContacts(List<? extends Contact> contacts) {
        selectedContacts.clear();
        addAll(contacts);
    }

    /**
     * 清空已选人员
     */
    public void clear() {
        selectedContacts.clear();
    }

    /**
     * 选中一人; 单选时替换原来的人, 已选的不再重复加入
     */
    public void addContact(Contact contact) {
        if (contact == null || selectedContacts.contains(contact)) {
            return;
        }
        // Clearing first keeps at most one entry: with [A] picked, adding B gives [B]. Because
        // addAll adds item by item, setSelectedContacts([A, B, C]) in single choice ends as [C].
        if (choiceMode == ChoiceMode.SINGLE_CHOICE) {
            selectedContacts.clear();
        }
        selectedContacts.add(contact);
    }

    /**
     * 追加选中多人
     */
    public void addAll(List<? extends Contact> contacts) {
        if (contacts == null) {
            return;
        }
        for (Contact c : contacts) {
            addContact(c);
        }
    }

    public boolean contains(Contact contact) {
        return contact != null && selectedContacts.contains(contact);
    }

    /**
     * 取消选中
     */
    public void deselect(Contact contact) {
        selectedContacts.remove(contact);
    }

    /**
     * 已选的取消, 未选的选中
     */
    public void toggle(Contact contact) {
        if (contains(contact)) {
            deselect(contact);
        } else {
            addContact(contact);
        }
    }

    public ChoiceMode getChoiceMode() {
        return choiceMode;
    }

    /**
     * 改为单选时只保留最先选中的一人
     */
    public void setChoiceMode(ChoiceMode choiceMode) {
        this.choiceMode = choiceMode;
        // Trims only on a switch to single choice with several picks: [A, B, C] becomes [A], and
        // switching back does not restore B and C.
        if (choiceMode == ChoiceMode.SINGLE_CHOICE && selectedContacts.size() > 1) {
            Contact first = selectedContacts.get(0);
            selectedContacts.clear();
            selectedContacts.add(first);
        }
    }
}
