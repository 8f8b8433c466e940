/*
 * Plain holder for one contact-selection result; it has no behavior, and callers read and write
 * its public fields directly.
 */
package com.garsadex.pocket.login.activity;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;

/**
 * 选择联系人结果类
 */
public class ContactEntry {
	/** 选择联系人 */
	public Contact contact;
	/** 选择联系人备注 */
	public String remark;
	/** 选择联系人联系方式 */
	public PidType pidType;
	/** 选择联系人时间*/
	public long timeStamp;
	public boolean selected;


	public long lastUpdate;

    public byte[] payload;

}
