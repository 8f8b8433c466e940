/*
 * Submitted and unsubmitted counts for a group or contact list; the resolved Group and Contact
 * objects are transient, so only sids serialize.
 */
package com.garsadex.pocket.workreport.vo;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * 一期报告按部门（group）或按一组人（contactList）统计的已交、未交人数。
 */
public class WrkGroupStat {

	public long groupSid;
	public List<Long> contactSids;
	public transient Group group;
	public transient List<Contact> contactList;
	public int submitCount;
	public int unsubmitCount;
}
