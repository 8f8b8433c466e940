/*
 * Sends moment requests to the server as JSON and turns each reply into a ResultCallback result.
 * Every public method fills the Req fields its action needs and passes an action code and a Parser
 * to call, which hands them to JsonRequest.send with Rsp as the reply type. Each Parser reads only
 * the Rsp fields for its action and reports through CallbackUtils or the callback itself. Moment
 * fields in both Req and Rsp go through WithCreateInfo, so transient fields are carried too.
 */
package com.garsadex.pocket.moment.net;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.moment.pojo.MomentCategory;
import com.garsadex.pocket.moment.vo.MomentSendResult;
import com.garsadex.pocket.utils.task.request.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 同事圈的服务器请求: 模块 60(删除是 ActionCodes.MOMENT_DELETE), JSON 包体。
 * 每个方法都在调用线程上阻塞, 返回前回调。
 */
public class MomentProtobufNet {

	/**
	 * Module number sent with every request and used by ActionCodes.build for the action codes
	 * below.
	 */
	public static final int MODULE = 60;
	public static final int ADD = ActionCodes.build(MODULE, 2);
	public static final int LIST = ActionCodes.build(MODULE, 3);
	public static final int GET = ActionCodes.build(MODULE, 4);
	public static final int CATEGORY = ActionCodes.build(MODULE, 5);
	public static final int ACTIVITY_CATEGORY = ActionCodes.build(MODULE, 6);
	public static final int GET_BLACK = ActionCodes.build(MODULE, 7);
	public static final int CHANGE_BLACK = ActionCodes.build(MODULE, 8);
	public static final int CHECK = ActionCodes.build(MODULE, 9);
	public static final int CHECK_BLACK = ActionCodes.build(MODULE, 10);
	public static final int SET_CATEGORY = ActionCodes.build(MODULE, 11);

	/**
	 * 同事圈的 JSON: 公开字段, 连同 BaseModel 中 transient 的创建人、创建时间(列表要显示发表人和时间)
	 */
	public static class WithCreateInfo implements JsonSerializer<Object>, JsonDeserializer<Object> {
		/**
		 * Setting the modifiers replaces Gson's default exclusion of static and transient fields,
		 * so transient fields are now written and read while static and private ones are still
		 * skipped.
		 */
		private static final Gson GSON = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.STATIC | Modifier.PRIVATE).create();

		@Override
		public JsonElement serialize(Object src, Type type, JsonSerializationContext context) {
			// Uses the private Gson rather than the context, so its field rule covers the whole
			// moment.
			return GSON.toJsonTree(src, type);
		}

		@Override
		public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			return GSON.fromJson(json, type);
		}
	}

	/** 请求体 */
	public static class Req {
		@JsonAdapter(WithCreateInfo.class)
		public Moment moment;
		/**
		 * Boxed types let a request leave fields unset as null instead of 0.
		 */
		public Integer count;
		public Long fromSid;
		/** 客户端已有的同事圈: key 为 serverId, value 为版本 */
		public List<KeyValueVo> known;
		public List<Long> userIds;
		public List<String> tagIds;
		public Long serverId;
		public List<Long> blackList;
		public List<MomentCategory> categories;
		public Integer version;
	}

	/** 应答体 */
	public static class Rsp {
		public int result;
		@JsonAdapter(WithCreateInfo.class)
		public Moment moment;
		@JsonAdapter(WithCreateInfo.class)
		public List<Moment> moments;
		public List<Long> deletedServerIds;
		public long serverId;
		public long createdTime;
		/**
		 * -1 when the reply carries no version; it is copied into MomentSendResult and
		 * CategoryResult.
		 */
		public int version = -1;
		public List<MomentCategory> categories;
		public List<MomentCategory> activityCategories;
		public List<Long> blackList;
		public boolean flag;
	}

	/**
	 * Narrows JsonRequest.Parser to Rsp so the parsers below need no type argument.
	 */
	private interface Parser extends JsonRequest.Parser<Rsp> {
	}

	/** 发表: data 为 MomentSendResult */
	public static void add(Moment moment, ResultCallback callback) throws IOException {
		Req req = new Req();
		req.moment = moment;
		call(ADD, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				MomentSendResult r = new MomentSendResult();
				r.serverId = rsp.serverId;
				r.createdTime = rsp.createdTime;
				r.version = rsp.version;
				CallbackUtils.successCallback(cb, r);
			}
		});
	}

	/**
	 * 一页同事圈(serverId 小于 fromSid 的, fromSid 小于等于 0 时从最新的开始), 可按发表人、分类过滤;
	 * known 中的同事圈由服务器核对是否已删除: data 为 MomentListResult
	 */
	public static void list(int count, long fromSid, ArrayList<KeyValueVo> known, List<Long> userIds, List<String> tagIds,
							ResultCallback callback) throws IOException {
		Req req = new Req();
		req.count = count;
		req.fromSid = fromSid;
		req.known = known;
		req.userIds = userIds;
		req.tagIds = tagIds;
		call(LIST, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				MomentListResult r = new MomentListResult();
				r.moments = rsp.moments == null ? new ArrayList<Moment>() : rsp.moments;
				r.deletedServerIds = rsp.deletedServerIds == null ? new ArrayList<Long>() : rsp.deletedServerIds;
				CallbackUtils.successCallback(cb, r);
			}
		});
	}

	/** 一条同事圈: data 为 Moment */
	public static void get(long serverId, ResultCallback callback) throws IOException {
		Req req = new Req();
		req.serverId = serverId;
		call(GET, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// A reply with no moment is reported as an invalid response rather than a success
				// with null data.
				if (rsp.moment == null) {
					CallbackUtils.invalidResponseCallback(cb);
				} else {
					CallbackUtils.successCallback(cb, rsp.moment);
				}
			}
		});
	}

	/** 删除一条同事圈(ActionCodes.MOMENT_DELETE) */
	public static void delete(long serverId, ResultCallback callback) throws IOException {
		Req req = new Req();
		req.serverId = serverId;
		call(ActionCodes.MOMENT_DELETE, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				CallbackUtils.successNoDataCallback(cb);
			}
		});
	}

	/** 普通分类: data 为 CategoryResult */
	public static void getCategory(ResultCallback callback) throws IOException {
		call(CATEGORY, new Req(), callback, categoryParser());
	}

	/**
	 * 设置普通分类; version 为本地分类的版本(没有时为 -1): data 为 CategoryResult(新的分类和版本)
	 */
	public static void setCategory(List<MomentCategory> categories, int version, ResultCallback callback)
			throws IOException {
		Req req = new Req();
		req.categories = categories;
		req.version = version;
		call(SET_CATEGORY, req, callback, categoryParser());
	}

	/** 活动分类: data 为 CategoryResult */
	public static void getActivityCategory(ResultCallback callback) throws IOException {
		call(ACTIVITY_CATEGORY, new Req(), callback, categoryParser());
	}

	/** 我拉黑的人: list 为他们的 serverId */
	public static void getBlack(long fromSid, ResultCallback callback) throws IOException {
		Req req = new Req();
		req.fromSid = fromSid;
		call(GET_BLACK, req, callback, new Parser() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// Built by hand and only list is set; the callback is called directly instead of
				// through CallbackUtils.
				ResultCallback.CallbackResult r = new ResultCallback.CallbackResult();
				r.list = rsp.blackList == null ? new ArrayList<Long>() : rsp.blackList;
				cb.onResult(r);
			}
		});
	}

	/** 设置拉黑名单(整个名单) */
	public static void changeBlack(List<Long> blackList, ResultCallback callback) throws IOException {
		Req req = new Req();
		req.blackList = blackList;
		call(CHANGE_BLACK, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				CallbackUtils.successNoDataCallback(cb);
			}
		});
	}

	/** 是否有没看过的同事圈: data 为 Boolean */
	public static void check(ResultCallback callback) throws IOException {
		call(CHECK, new Req(), callback, flagParser());
	}

	/** 我是否被拉黑: data 为 Boolean */
	public static void checkBlack(ResultCallback callback) throws IOException {
		call(CHECK_BLACK, new Req(), callback, flagParser());
	}

	private static Parser categoryParser() {
		// Categories are passed on as they come, so they may be null, unlike the lists in list().
		return new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				CategoryResult r = new CategoryResult();
				r.version = rsp.version;
				r.categories = rsp.categories;
				r.activityCategories = rsp.activityCategories;
				CallbackUtils.successCallback(cb, r);
			}
		};
	}

	private static Parser flagParser() {
		return new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// Rsp.flag is a primitive, so a reply without it gives false.
				CallbackUtils.successCallback(cb, Boolean.valueOf(rsp.flag));
			}
		};
	}

	private static void call(int action, Req req, ResultCallback callback, Parser parser) {
		// Every request in this class goes out through this one call.
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, parser);
	}
}
