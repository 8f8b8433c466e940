/*
 * Full record for one person across 22 wire tags. It holds pid and pid_type, the name, spell and
 * name_acronym strings, department and job fields, phone, email and extension lists, a version and
 * status flags. PB_RstGetOrganRsp and PB_RstGetPersonsRsp carry this record, and
 * PB_RstUpdatePersonReq nests it, so a tag change here breaks each of those exchanges with the
 * peer. The nested Builder creates one instance lazily, and its setters write straight into it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstPerson extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String spell;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String name_acronym;

	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String thumb_label;

	/**
	 * pid_type is an enum field, not an integer; its allowed values come from PB_PidType.
	 */
	@ProtoField(tag = 6, type = Message.Datatype.ENUM)
	public PB_PidType pid_type;

	@ProtoField(tag = 7, type = Message.Datatype.INT32)
	public Integer work_status;

	/**
	 * dept_id and the department string are separate fields, and nothing here keeps the department
	 * text in step with dept_id.
	 */
	@ProtoField(tag = 8, type = Message.Datatype.INT64)
	public Long dept_id;

	@ProtoField(tag = 9, type = Message.Datatype.STRING)
	public String department;

	@ProtoField(tag = 10, type = Message.Datatype.STRING)
	public String post;

	/**
	 * employee_id under tag 11 and job_number under tag 18 are two distinct string fields, so
	 * setting one leaves the other null.
	 */
	@ProtoField(tag = 11, type = Message.Datatype.STRING)
	public String employee_id;

	@ProtoField(tag = 12, type = Message.Datatype.INT32)
	public Integer sex;

	@ProtoField(tag = 13, type = Message.Datatype.STRING)
	public String address;

	@ProtoField(tag = 14, type = Message.Datatype.INT32)
	public Integer hide_account;

	@ProtoField(tag = 15, type = Message.Datatype.INT32)
	public Integer version;

	/**
	 * phones reuses the PB_RstPhone type/value pair, the same type as extend_data below. A phone
	 * entry and an extension entry have identical shape and are told apart only by which list
	 * holds them.
	 */
	@ProtoField(tag = 16, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstPhone> phones;

	@ProtoField(tag = 17, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> emails;

	@ProtoField(tag = 18, type = Message.Datatype.STRING)
	public String job_number;

	@ProtoField(tag = 19, type = Message.Datatype.INT64)
	public Long did;

	/**
	 * leave_time is a bare INT64 with no unit fixed by this class.
	 */
	@ProtoField(tag = 20, type = Message.Datatype.INT64)
	public Long leave_time;

	@ProtoField(tag = 21, type = Message.Datatype.BOOL)
	public Boolean deleted;

	/** 扩展信息（民族、出生日期……、企业自定义的项）：每项的名称在 type，取值在 value */
	@ProtoField(tag = 22, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstPhone> extend_data;

	public PB_RstPerson() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstPerson> {
		private PB_RstPerson m;

		private PB_RstPerson m() {
			if (m == null) m = new PB_RstPerson();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder spell(String v) { m().spell = v; return this; }
		public Builder name_acronym(String v) { m().name_acronym = v; return this; }
		public Builder thumb_label(String v) { m().thumb_label = v; return this; }
		public Builder pid_type(PB_PidType v) { m().pid_type = v; return this; }
		public Builder work_status(Integer v) { m().work_status = v; return this; }
		public Builder dept_id(Long v) { m().dept_id = v; return this; }
		public Builder department(String v) { m().department = v; return this; }
		public Builder post(String v) { m().post = v; return this; }
		public Builder employee_id(String v) { m().employee_id = v; return this; }
		public Builder sex(Integer v) { m().sex = v; return this; }
		public Builder address(String v) { m().address = v; return this; }
		public Builder hide_account(Integer v) { m().hide_account = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder phones(List<PB_RstPhone> v) { m().phones = v; return this; }
		public Builder emails(List<String> v) { m().emails = v; return this; }
		public Builder job_number(String v) { m().job_number = v; return this; }
		public Builder did(Long v) { m().did = v; return this; }
		public Builder leave_time(Long v) { m().leave_time = v; return this; }
		public Builder deleted(Boolean v) { m().deleted = v; return this; }
		public Builder extend_data(List<PB_RstPhone> v) { m().extend_data = v; return this; }

		@Override
		public PB_RstPerson build() {
			return m();
		}
	}
}
