/*
 * Company settings message used in both directions of a sync: the request fills only version, and
 * the reply fills the rest unless the version is unchanged. Its Builder sets fields on one lazily
 * made instance, and build() hands back that same object, so setter calls made after build() still
 * change the returned message.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 公司(域)设置: 同步时请求只带 version, 应答带全部设置(版本未变时只带 version)
 */
public final class PB_DomainSet extends Message {

	/**
	 * INT64 version, sent alone in the sync request; the Long type keeps an unset value null
	 * rather than 0.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long version;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String organization;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer hide_account;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer vip;

	/**
	 * Repeated nested entries; a null list and an empty list both encode to nothing.
	 */
	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_PersonDataStatusDetail> person_data_status;

	public PB_DomainSet() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_DomainSet> {
		private PB_DomainSet m;

		private PB_DomainSet m() {
			if (m == null) m = new PB_DomainSet();
			return m;
		}

		public Builder version(Long v) { m().version = v; return this; }
		public Builder organization(String v) { m().organization = v; return this; }
		public Builder hide_account(Integer v) { m().hide_account = v; return this; }
		public Builder vip(Integer v) { m().vip = v; return this; }
		public Builder person_data_status(List<PB_PersonDataStatusDetail> v) { m().person_data_status = v; return this; }

		@Override
		public PB_DomainSet build() {
			return m();
		}
	}
}
