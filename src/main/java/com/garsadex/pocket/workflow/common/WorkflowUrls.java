/*
 * Builds the URLs the workflow feature requests: srv.action server endpoints selected by a method
 * parameter, and bundled asset pages for approval screens. Each builder, directly or through its
 * overload, first passes its base through appendSessionParams. That call adds the ticket, company
 * id and current user id as t, d and p. The builder then appends its own query parameters, each
 * with a leading ampersand. The host comes from JsonArrayHelper.getHost and is read on every call,
 * so a host change shows up in the next URL built.
 */
package com.garsadex.pocket.workflow.common;

import com.garsadex.pocket.ServerClock;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WorkflowUrls {
	/** getJobRelatedInfo */
	public static String getJobRelatedInfoUrl(String processInstanceId) {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=getJobRelatedInfo&v=20");
		StringBuilder buffer = new StringBuilder(baseUrl);
		// The id is appended exactly as given, with no URL encoding and no null substitution.
		buffer.append("&processInstanceId=").append(processInstanceId);
		return buffer.toString();
	}
	
	/** getProcessHistoryUrl */
	public static String getProcessHistoryUrl(String processInstId, int firstRecord, int maxRecord, String lastRecord) {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=loadProcessHistory&v=20");
		StringBuilder buffer = new StringBuilder(baseUrl);
		// A null id or last-record marker becomes an empty value, and the paging ints are written
		// in decimal; for example, 0 and 20 give &firstRecord=0&maxRecord=20.
		buffer.append("&processInstId=").append(processInstId == null ? "" : processInstId);
		buffer.append("&firstRecord=").append(firstRecord);
		buffer.append("&maxRecord=").append(maxRecord);
		buffer.append("&lastRecord=").append(lastRecord == null ? "" : lastRecord);
		return buffer.toString();
	}
	
	/** saveOrEditProcDefForPhone */
	public static String getSaveProcDefUrl() {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=saveOrEditProcDefForPhone&v=20");
		return baseUrl;
	}
	
	/** getAllProcesses */
	public static String getAllProcessesUrl() {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=loadAllProcessesForPhone&v=20");
		return baseUrl;
	}
	
	/** getProcessDef */
	public static String getProcessDefUrl() {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=loadProcessDefForPhone&v=20");
		return baseUrl;
	}
	
	/** deleteProcess */
	public static String getDeleteProcessUrl() {
		// Unlike most builders here, this base has no scheme or host, so the result is a relative
		// URL beginning srv.action?method=deleteProcessForPhone&v=20&t=.
		String baseUrl = WorkflowUrls.appendSessionParams("srv.action?method=deleteProcessForPhone&v=20");
		return baseUrl;
	}
	
	/** getUserPermProcesses */
	public static String getUserPermProcessesUrl() {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=loadUserPermProcesses&v=20");
		return baseUrl;
	}
	
	/** getProcessView */
	public static String getProcessViewUrl() {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=loadProcessView&v=20");
		return baseUrl;
	}
	
	/** startProcess */
	public static String getStartProcessUrl() {
		String baseUrl = WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?method=startProcess&v=20");
		return baseUrl;
	}
	
	/** getProcessType */
	public static String getProcessTypeUrl() {
		// Also relative, with no host prefix.
		String baseUrl = WorkflowUrls.appendSessionParams("srv.action?method=getProcessType&v=20");
		return baseUrl;
	}
	
	/** 添加Url后缀(t/d/p) */
	public static String appendSessionParams(String url) {
		// Returns an empty string rather than the input when the URL is empty or no ticket is
		// held.
		if (TextUtils.isEmpty(url) || ServerClock.getTicket() == null) {
			return "";
		}
		// Ticket, company id and user id are read fresh on each call, so a change of login shows
		// up in the next URL.
		String t = new String(ServerClock.getTicket());
		String d = String.valueOf(MoaApplication.getInstance().getCompanyId());
		String p = String.valueOf(MoaApplication.getInstance().getCurrentUserId());

		if (!url.contains("?")) {
			url += "?t=";
		} else {
			url += "&t=";
		}
		
		url += (t + "&d=" + d + "&p=" + p);
		
		return url;
	}
	
	/** 获取工作流 base Url */
	public static String getBaseUrl() {
		// No method parameter is set; the base already contains ?v=20, so the session parameters
		// follow with &t=.
		return WorkflowUrls.appendSessionParams("https://"+JsonArrayHelper.getHost()+"/WorkFlowPlatform/srv.action?v=20");
	}
	
	/** 获取审批列表可跳转任务初始Url */
	public static String getInstanceUrl(String tid, String processId, String taskOrigin) {
		// Passes a null taskType, which the four-argument form writes as an empty tasktype value.
		return getInstanceUrl(tid, processId, taskOrigin, null);
	}
	
	/** 获取审批列表可跳转任务初始Url */
	public static String getInstanceUrl(String tid, String processId, String taskOrigin, String taskType) {
		// Builds a relative loadInstance URL. appVersion is added only when the version name is
		// non-empty, so the parameter may be absent.
		String baseUrl = WorkflowUrls.appendSessionParams("srv.action?method=loadInstance&v=20");
		StringBuilder buffer = new StringBuilder(baseUrl);
		buffer.append("&tid=").append(tid);
		buffer.append("&processId=").append(processId);
		buffer.append("&taskOrigin=").append(taskOrigin == null ? "" : taskOrigin);
		buffer.append("&tasktype=").append(taskType == null ? "" : taskType);
		String appVersion = AndroidUtils.getVersionName(MoaApplication.getInstance());
		if(!TextUtils.isEmpty(appVersion)){
			buffer.append("&appVersion=").append(appVersion);
		}
		return buffer.toString();
	}
	
	/** 获取请假审批Url leavetime */
	public static String getLeaveApproveUrl(String tid, String processId, String taskOrigin) {
		return getLeaveApproveUrl(tid, processId, taskOrigin, null);
	}
	
	/** 获取请假审批Url leavetime */
	public static String getLeaveApproveUrl(String tid, String processId, String taskOrigin, String taskType) {
		// Points to a bundled asset page. Its path has no ?, so appendSessionParams opens the
		// query with ?t=, and every later parameter uses &, including the v=20 added near the end.
		String baseUrl = WorkflowUrls.appendSessionParams("file:///android_asset/garsadex/leaveflow/approve.html");
		StringBuilder buffer = new StringBuilder(baseUrl);
		buffer.append("&tid=").append(tid);
		buffer.append("&processId=").append(processId);
		buffer.append("&taskOrigin=").append(taskOrigin == null ? "" : taskOrigin);
		buffer.append("&tasktype=").append(taskType == null ? "" : taskType);
		String appVersion = AndroidUtils.getVersionName(MoaApplication.getInstance());
		if(!TextUtils.isEmpty(appVersion)){
			buffer.append("&appVersion=").append(appVersion);
		}
		buffer.append("&v=20");
		
		String host = "";
		try {
			// The host is URL-encoded because it travels as a query value. Java always supports
			// UTF-8, so the catch leaves host as an empty string only in theory.
			host = URLEncoder.encode(JsonArrayHelper.getHost(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		buffer.append("&host=").append(host);
		return buffer.toString();
	}
	
	/** 加班审批地址 */
	public static String getOvertimeApproveUrl(String tid, String processId, String taskOrigin){
		return getOvertimeApproveUrl(tid, processId, taskOrigin, null);
	}
	
	public static String getOvertimeApproveUrl(String tid, String processId, String taskOrigin, String taskType){
		// Same steps and parameter order as getLeaveApproveUrl; only the asset path differs.
		String baseUrl = WorkflowUrls.appendSessionParams("file:///android_asset/garsadex/overtime/approve.html");
		StringBuilder buffer = new StringBuilder(baseUrl);
		buffer.append("&tid=").append(tid);
		buffer.append("&processId=").append(processId);
		buffer.append("&taskOrigin=").append(taskOrigin == null ? "" : taskOrigin);
		buffer.append("&tasktype=").append(taskType == null ? "" : taskType);
		String appVersion = AndroidUtils.getVersionName(MoaApplication.getInstance());
		if(!TextUtils.isEmpty(appVersion)){
			buffer.append("&appVersion=").append(appVersion);
		}
		buffer.append("&v=20");
		
		String host = "";
		try {
			host = URLEncoder.encode(JsonArrayHelper.getHost(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		buffer.append("&host=").append(host);
		return buffer.toString();
	}
	
	/** 通用修改及审批页Url */
	public static String getComFlowApproveUrl(String tid, String processId, String taskOrigin) {
		return getComFlowApproveUrl(tid, processId, taskOrigin, null);
	}
	
	public static String getComFlowApproveUrl(String tid, String processId, String taskOrigin, String taskType){
		String baseUrl = WorkflowUrls.appendSessionParams("file:///android_asset/comflow/approve.html");
		StringBuilder buffer = new StringBuilder(baseUrl);
		// Unlike the leave and overtime variants, tid and processId are null-checked too.
		buffer.append("&tid=").append(tid == null ? "" : tid);
		buffer.append("&processId=").append(processId == null ? "" : processId);
		buffer.append("&taskOrigin=").append(taskOrigin == null ? "" : taskOrigin);
		buffer.append("&tasktype=").append(taskType == null ? "" : taskType);
		String appVersion = AndroidUtils.getVersionName(MoaApplication.getInstance());
		if(!TextUtils.isEmpty(appVersion)){
			buffer.append("&appVersion=").append(appVersion);
		}
		// Appending the int 20 produces the same &v=20 text the other builders write as a string.
		buffer.append("&v=").append(20);
		String host = "";
		try {
			host = URLEncoder.encode(JsonArrayHelper.getHost(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		buffer.append("&host=").append(host);
		return buffer.toString();
	}

}
