/*
 * Wraps the template endpoints of server module 38: each public method fills a Req, sends it with
 * JsonRequest.send, and a Parser turns the Rsp into a callback result. The single-template actions
 * share call, which reports rsp.template as data, or a success without data. getTemplates has its
 * own parser that returns a list.
 */
package com.garsadex.pocket.common.business.template;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.utils.task.request.JsonRequest;
import com.garsadex.pocket.workreport.pojo.WrkReport.ReportType;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义表单模板的服务器接口（模块 38，JSON 正文）：取、建、改、删，按类型列出。
 */
public class ComTemplateService {

	static final short MODULE = 38;
	/**
	 * Action codes put the module in the high 16 bits and the action in the low bits. For example,
	 * GET = (38 << 16) | 1 = 2490369 and LIST = 2490373.
	 */
	static final int GET = (MODULE << 16) | 1;
	static final int CREATE = (MODULE << 16) | 2;
	static final int MODIFY = (MODULE << 16) | 3;
	static final int DELETE = (MODULE << 16) | 4;
	static final int LIST = (MODULE << 16) | 5;

	/** 请求正文 */
	static class Req {
		long serverId;
		ComTemplate template;
		Integer module;
		Integer type;
	}

	/** 应答正文：result 不为 0 时是错误码 */
	static class Rsp {
		int result;
		ComTemplate template;
		List<ComTemplate> templates;
	}

	/**
	 * 工作汇报类型对应的模板类型（即类型的序号，也是 template_type 数组的下标）。
	 */
	public static int getTemplateType(ReportType reportType) {
		return reportType.ordinal();
	}

	/**
	 * 选择模板适用部门时，按汇报类型分开保存上次的选择。
	 */
	public static String getCacheKey(ReportType reportType) {
		// Example: a ReportType with ordinal 2 gives the key wrkreport_template_dept_2.
		return "wrkreport_template_dept_" + getTemplateType(reportType);
	}

	/**
	 * 同步读取模板（在工作线程调用），data 为 ComTemplate。
	 */
	public static ResultCallback.CallbackResult getTemplate(long serverId) {
		Req req = new Req();
		req.serverId = serverId;
		// The array lets the anonymous callback write back a result. holder[0] is read as soon as
		// call returns, so it stays null unless the callback ran inside that call.
		final ResultCallback.CallbackResult[] holder = new ResultCallback.CallbackResult[1];
		call(GET, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				holder[0] = result;
			}
		});
		return holder[0];
	}

	/**
	 * 新建模板，成功时 data 为带 serverId 的模板。
	 */
	public static void createTemplate(ComTemplate template, ResultCallback callback) {
		Req req = new Req();
		req.template = template;
		call(CREATE, req, callback);
	}

	public static void modifyTemplate(ComTemplate template, ResultCallback callback) {
		Req req = new Req();
		req.serverId = template.serverId;
		req.template = template;
		call(MODIFY, req, callback);
	}

	public static void deleteTemplate(long serverId, ResultCallback callback) {
		Req req = new Req();
		req.serverId = serverId;
		call(DELETE, req, callback);
	}

	/**
	 * 某汇报类型已保存的模板（在工作线程调用），list 为 ComTemplate。
	 */
	public static void getTemplates(ReportType reportType, ResultCallback callback) {
		Req req = new Req();
		// Module 1 is work reports. module and type are boxed, so other requests leave them null.
		req.module = 1;
		req.type = getTemplateType(reportType);
		JsonRequest.send(MODULE, LIST, req, Rsp.class, callback, new JsonRequest.Parser<Rsp>() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				ResultCallback.CallbackResult<ComTemplate> result = new ResultCallback.CallbackResult<ComTemplate>();
				// A missing templates array becomes an empty list, so receivers can iterate
				// without a null check.
				result.list = rsp.templates == null ? new ArrayList<ComTemplate>() : rsp.templates;
				cb.onResult(result);
			}
		});
	}

	private static void call(int action, Req req, ResultCallback callback) {
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, new JsonRequest.Parser<Rsp>() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				if (rsp.template != null) {
					CallbackUtils.successCallback(cb, rsp.template);
				} else {
					CallbackUtils.successNoDataCallback(cb);
				}
			}
		});
	}
}
