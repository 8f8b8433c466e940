/*
 * Holds the contact chooser's settings as public mutable fields: which contacts and groups to
 * offer, which to leave out, which start selected, and display switches such as single choice,
 * search box and header style. The long constructor sets fifteen values at once. The short one
 * sets only activity, tag and title and leaves every other field at its declared default. toString
 * joins most fields into one line for logging.
 */
package com.garsadex.pocket.roster.activity.chooser.config;

import android.app.Activity;

import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.option.HeaderStyle;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录选人控件   参数配置类
 */
public class ChooserConfig {
    public Activity activity;
    public boolean animateScale = false;
    public int extensionsTag;
    public boolean enabled = true;
    public boolean autoDeleted = false;
    public String title = "";
    public boolean single = false; //是否是单选
    public boolean selfChecked = false;//自己是否可选
    public boolean showAll = true;
    public boolean showAllSelected = false;
    public HeaderStyle headerType = HeaderStyle.TYPE_DEFAULT;//控制头部的样式
    public boolean showImGroup = false;
    public boolean showOrganGroupOnly = false;
    public boolean showPersonOnly = false;
    public boolean showSearch = true; //控制搜索框的显示
    /**
     * The list fields start as empty lists, so a config built with the short constructor can be
     * iterated without null checks. The long constructor stores whatever list references it is
     * given, including null.
     */
    public List<Contact> contacts = new ArrayList<Contact>();
    public List<Group> groups = new ArrayList<Group>();
    public List<Contact> excludedContacts = new ArrayList<Contact>();
    public List<Group> excludedGroups = new ArrayList<Group>();
    public ChooseMode chosenType = ChooseMode.TYPE_NONE;
    public boolean extraFlag = false;
    public List<Contact> selectedContacts = new ArrayList<Contact>();
    public List<Group> selectedGroups = new ArrayList<Group>();
    public String label;
    public int requestCode;

    /**
     * Lists are assigned by reference, not copied, so changes the caller later makes to them show
     * through this config, and the reverse. animateScale, headerType, chosenType, showAllSelected
     * and the selected lists keep their defaults.
     */
    public ChooserConfig(Activity activity, int extensionsTag, String title, boolean selfChecked, boolean autoDeleted, boolean single,
                         boolean showAll, boolean showImGroup, boolean showOrganGroupOnly, boolean showPersonOnly, boolean showSearch,
                         List<Contact> contacts, List<Group> groups, List<Contact> excludedContacts, List<Group> excludedGroups) {
        this.activity = activity;
        this.extensionsTag = extensionsTag;
        this.title = title;
        this.selfChecked = selfChecked;
        this.autoDeleted = autoDeleted;
        this.single = single;
        this.showAll = showAll;
        this.showImGroup = showImGroup;
        this.showOrganGroupOnly = showOrganGroupOnly;
        this.showPersonOnly = showPersonOnly;
        this.showSearch = showSearch;
        this.contacts = contacts;
        this.groups = groups;
        this.excludedContacts = excludedContacts;
        this.excludedGroups = excludedGroups;
    }

    /**
     * With this form the lists stay empty, single is false, showAll and showSearch are true, and
     * headerType and chosenType keep their default and none values.
     */
    public ChooserConfig(Activity activity, int extensionsTag, String title) {
        this.activity = activity;
        this.extensionsTag = extensionsTag;
        this.title = title;
    }

    @Override
    public String toString() {
        // Calls toString on headerType and chosenType, so setting either of them to null makes
        // this method throw. label, extraFlag and the list fields are not included.
        return "title=" + this.title + ",isAnimateScale=" + this.animateScale + ",extensionsTag="
                + this.extensionsTag + ",isSingle=" + this.single + ",isAutoDeleted=" + this.autoDeleted
                + ",isSelfChecked=" + this.selfChecked + ",isShowAll=" + this.showAll
                + ",isShowAllSelected=" + this.showAllSelected + "isShowImGroup,=" + this.showImGroup
                + ",isShowOrganGroupOnly=" + this.showOrganGroupOnly + ",isShowPersonOnly=" + this.showPersonOnly
                + ",isShowSearch=" + this.showSearch + ",headerType=" + this.headerType.toString() +
                ",mHasChoosedType=" + this.chosenType.toString() + ",requestCode=" + this.requestCode;
    }
}
