/*
 * Carries two lists, contacts and groups, as public fields filled by the code that builds it.
 */
package com.garsadex.pocket.schedule.service;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * ScheduleService.loadContactsAndGroups 的结果：按 id 找到的日程成员（联系人和群）。
 */
public class RepeatResult {

	public List<Contact> contacts;

	public List<Group> groups;
}
