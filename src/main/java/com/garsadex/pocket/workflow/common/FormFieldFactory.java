/*
 * Builds the JSON field descriptions for workflow forms as Gson arrays, one method per form type.
 * Each method creates fresh JsonObjects and adds them to a new JsonArray in a fixed order. Each
 * entry holds a label (a localized string resolved through the stored Context), id, xtype,
 * allowBlank, leaf and deleteAble, and sometimes an atts object holding max. The first six methods
 * set every property inline. The rest assemble entries from static helpers in the manager package,
 * passing in labels and boolean flags.
 */
package com.garsadex.pocket.workflow.common;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.manager.ApproveFieldFactory;
import com.garsadex.pocket.workflow.manager.ArticleOptionItems;
import com.garsadex.pocket.workflow.manager.ExpenseFieldFactory;
import com.garsadex.pocket.workflow.manager.GoOutFieldFactory;
import com.garsadex.pocket.workflow.manager.LeaveFieldFactory;
import com.garsadex.pocket.workflow.manager.TripFieldFactory;

/**
 * 表单中繁琐的元素json串由代码生成
 * */

public class FormFieldFactory {
	
	/**
	 * In this class the context serves only to resolve label strings from resources, and most
	 * builder methods call getString on it, so it must be non-null before they run.
	 */
	protected Context context;
	
	public FormFieldFactory(Context context)
	{
		// Stores the context without checking it, so a null value fails only later, when a method
		// calls getString.
		this.context = context;
	}
	
	//请假简单版，只保留一条时间
	public JsonArray leaveFields()
	{
		// Returns three entries: leave time, reason and photo. Only the photo entry has allowBlank
		// set to false.
		JsonArray items = new JsonArray();
		JsonObject leavetime = new JsonObject();
		leavetime.addProperty("label",context.getString(R.string.leave_time));
		leavetime.addProperty("id", "leavetime");
		leavetime.addProperty("xtype", "timefield");
		leavetime.addProperty("allowBlank", true);
		JsonObject atts = new JsonObject();
		// max is written as the JSON string "-1" here, while accountFields and businessTripFields
		// write numbers, so the same key appears with both types in this class's output.
		atts.addProperty("max", "-1");
		leavetime.add("atts", atts);
		leavetime.addProperty("leaf", true);
		leavetime.addProperty("deleteAble", false);
		items.add(leavetime);
		
		JsonObject reason = new JsonObject();
		reason.addProperty("label",context.getString(R.string.apply_reason2));
		reason.addProperty("id", "reason");
		reason.addProperty("xtype", "textfield");
		reason.addProperty("allowBlank", true);
		reason.addProperty("leaf", true);
		reason.addProperty("deleteAble", false);
		items.add(reason);
		
		JsonObject photo = new JsonObject();
		photo.addProperty("label",context.getString(R.string.photo_prove));
		photo.addProperty("id", "photo");
		photo.addProperty("xtype", "photofield");
		photo.addProperty("allowBlank", false);
		photo.addProperty("leaf", true);
		photo.addProperty("deleteAble", false);
		items.add(photo);
		
		return items;
	}
	
	//请假复杂版，添加天数和时间段
	public JsonArray leaveTotalDayFields()
	{
		// Keeps the reason and photo entries of leaveFields and puts a totalday entry before them.
		// leavetime switches from timefield to timehourarray, and its atts.max is the string "10".
		JsonArray items = new JsonArray();
		JsonObject totalday = new JsonObject();
		totalday.addProperty("label",context.getString(R.string.leave_totalday));
		totalday.addProperty("id", "totalday");
		totalday.addProperty("xtype", "totaldayfield");
		totalday.addProperty("allowBlank", true);
		totalday.addProperty("leaf", true);
		totalday.addProperty("deleteAble", false);
		items.add(totalday);
		
		JsonObject leavetime = new JsonObject();
		leavetime.addProperty("label",context.getString(R.string.leave_time));
		leavetime.addProperty("id", "leavetime");
		leavetime.addProperty("xtype", "timehourarray");
		leavetime.addProperty("allowBlank", true);
		JsonObject atts = new JsonObject();
		atts.addProperty("max", "10");
		leavetime.add("atts", atts);
		leavetime.addProperty("leaf", true);
		leavetime.addProperty("deleteAble", false);
		items.add(leavetime);
		
		JsonObject reason = new JsonObject();
		reason.addProperty("label",context.getString(R.string.apply_reason2));
		reason.addProperty("id", "reason");
		reason.addProperty("xtype", "textfield");
		reason.addProperty("allowBlank", true);
		reason.addProperty("leaf", true);
		reason.addProperty("deleteAble", false);
		items.add(reason);
		
		JsonObject photo = new JsonObject();
		photo.addProperty("label",context.getString(R.string.photo_prove));
		photo.addProperty("id", "photo");
		photo.addProperty("xtype", "photofield");
		photo.addProperty("allowBlank", false);
		photo.addProperty("leaf", true);
		photo.addProperty("deleteAble", false);
		items.add(photo);
		return items;
	}
	
	//加班
	public JsonArray overtimeFields()
	{
		// Three entries: total hours, a timehourarray for the overtime periods with no atts, and a
		// reason labelled with R.string.reason rather than apply_reason2. There is no photo entry,
		// so every field here has allowBlank set to true.
		JsonArray items = new JsonArray();
		JsonObject totalhours = new JsonObject();
		totalhours.addProperty("label",context.getString(R.string.over_time_length));
		totalhours.addProperty("id", "totalhours");
		totalhours.addProperty("xtype", "totalhoursfield");
		totalhours.addProperty("allowBlank", true);
		totalhours.addProperty("leaf", true);
		totalhours.addProperty("deleteAble", false);
		items.add(totalhours);
		
		JsonObject overtime = new JsonObject();
		overtime.addProperty("label",context.getString(R.string.overtime));
		overtime.addProperty("id", "overtime");
		overtime.addProperty("xtype", "timehourarray");
		overtime.addProperty("allowBlank", true);
		overtime.addProperty("leaf", true);
		overtime.addProperty("deleteAble", false);
		items.add(overtime);
		
		JsonObject reason = new JsonObject();
		reason.addProperty("label",context.getString(R.string.reason));
		reason.addProperty("id", "reason");
		reason.addProperty("xtype", "textfield");
		reason.addProperty("allowBlank", true);
		reason.addProperty("leaf", true);
		reason.addProperty("deleteAble", false);
		items.add(reason);
		return items;
	}
	
	//费用报销
	public JsonArray accountFields()
	{
		// Builds amount, reason and photo entries with the same structure as expensesFields; only
		// the amount label resource differs between the two.
		JsonArray items = new JsonArray();
		JsonObject amount = new JsonObject();
		amount.addProperty("label",context.getString(R.string.account_amount));
		amount.addProperty("id", "amount");
		amount.addProperty("xtype", "amountfield");
		amount.addProperty("allowBlank", true);
		JsonObject atts = new JsonObject();
		// max is added as the number -1, unlike the quoted string form used in leaveFields.
		atts.addProperty("max", -1);
		amount.add("atts", atts);
		amount.addProperty("leaf", true);
		amount.addProperty("deleteAble", false);
		items.add(amount);
		
		JsonObject reason = new JsonObject();
		reason.addProperty("label",context.getString(R.string.reason));
		reason.addProperty("id", "reason");
		reason.addProperty("xtype", "textfield");
		reason.addProperty("allowBlank", true);
		reason.addProperty("leaf", true);
		reason.addProperty("deleteAble", false);
		items.add(reason);
		
		JsonObject photo = new JsonObject();
		photo.addProperty("label",context.getString(R.string.photo_prove));
		photo.addProperty("id", "photo");
		photo.addProperty("xtype", "photofield");
		photo.addProperty("allowBlank", false);
		photo.addProperty("leaf", true);
		photo.addProperty("deleteAble", false);
		items.add(photo);
		return items;
	}
	
	//出差申请
	public JsonArray businessTripFields()
	{
		// Five entries: travel locations, departure and return times, transport and reason. All
		// have allowBlank set to true and there is no photo entry. The id is the plural
		// travelLocations even though the Java variable is singular.
		JsonArray items = new JsonArray();
		JsonObject travelLocation = new JsonObject();
		travelLocation.addProperty("label",context.getString(R.string.chuchaididian));
		travelLocation.addProperty("id", "travelLocations");
		travelLocation.addProperty("xtype", "locations");
		travelLocation.addProperty("allowBlank", true);
		JsonObject att = new JsonObject();
		// atts.max is the number 10 here, while leaveTotalDayFields writes "10" as a string.
		att.addProperty("max", 10);
		travelLocation.add("atts", att);
		travelLocation.addProperty("leaf", true);
		travelLocation.addProperty("deleteAble", false);
		items.add(travelLocation);
		
		JsonObject departureTime = new JsonObject();
		departureTime.addProperty("label",context.getString(R.string.chufashijian));
		departureTime.addProperty("id", "departureTime");
		departureTime.addProperty("xtype", "timefieldhour");
		departureTime.addProperty("allowBlank", true);
		departureTime.addProperty("leaf", true);
		departureTime.addProperty("deleteAble", false);
		items.add(departureTime);
		
		JsonObject returnTime = new JsonObject();
		returnTime.addProperty("label",context.getString(R.string.fanhuishijian));
		returnTime.addProperty("id", "returnTime");
		returnTime.addProperty("xtype", "timefieldhour");
		returnTime.addProperty("allowBlank", true);
		returnTime.addProperty("leaf", true);
		returnTime.addProperty("deleteAble", false);
		items.add(returnTime);
		
		JsonObject transport = new JsonObject();
		transport.addProperty("label",context.getString(R.string.vehicle));
		transport.addProperty("id", "transport");
		transport.addProperty("xtype", "transport");
		transport.addProperty("allowBlank", true);
		transport.addProperty("leaf", true);
		transport.addProperty("deleteAble", false);
		items.add(transport);
		
		JsonObject reason = new JsonObject();
		reason.addProperty("label",context.getString(R.string.reason));
		reason.addProperty("id", "reason");
		reason.addProperty("xtype", "textfield");
		reason.addProperty("allowBlank", true);
		reason.addProperty("leaf", true);
		reason.addProperty("deleteAble", false);
		items.add(reason);
		return items;
	}
	
	//审批费用报销
	public JsonArray expensesFields()
	{
		// Same three entries as accountFields; only the amount label uses expenses_amount instead
		// of account_amount.
		JsonArray items = new JsonArray();
		JsonObject amount = new JsonObject();
		amount.addProperty("label",context.getString(R.string.expenses_amount));
		amount.addProperty("id", "amount");
		amount.addProperty("xtype", "amountfield");
		amount.addProperty("allowBlank", true);
		JsonObject atts = new JsonObject();
		atts.addProperty("max", -1);
		amount.add("atts", atts);
		amount.addProperty("leaf", true);
		amount.addProperty("deleteAble", false);
		items.add(amount);
		
		JsonObject reason = new JsonObject();
		reason.addProperty("label",context.getString(R.string.reason));
		reason.addProperty("id", "reason");
		reason.addProperty("xtype", "textfield");
		reason.addProperty("allowBlank", true);
		reason.addProperty("leaf", true);
		reason.addProperty("deleteAble", false);
		items.add(reason);
		
		JsonObject photo = new JsonObject();
		photo.addProperty("label",context.getString(R.string.photo_prove));
		photo.addProperty("id", "photo");
		photo.addProperty("xtype", "photofield");
		photo.addProperty("allowBlank", false);
		photo.addProperty("leaf", true);
		photo.addProperty("deleteAble", false);
		items.add(photo);
		return items;
	}
	
	//外出表单
	public JsonArray goOutFields()
	{
		// One variable is reused for each helper result, which works because each result is added
		// to the array before the variable is overwritten. Labels are resolved here and passed to
		// GoOutFieldFactory as plain strings.
		JsonArray items = new JsonArray();
		JsonObject golocation = null;
		
		//外出时间
		golocation = GoOutFieldFactory.createGoOutTimeField(context.getString(R.string.goout_time));
		items.add(golocation);
		
		//外出返回时间
		golocation = GoOutFieldFactory.createReturnTimeField(context.getString(R.string.goout_return_time));
		items.add(golocation);
		
		//外出总时长
		golocation = GoOutFieldFactory.createTimeLengthField(context.getString(R.string.goout_time_length));
		items.add(golocation);
		
		//事由
		golocation = GoOutFieldFactory.createReasonField(context.getString(R.string.reason),true);
		items.add(golocation);
		return items;
	}
	
	/**
	 * 消耗品批准项
	 * */
	public JsonArray commonApproveFields(){
		// Only the reason label comes from resources here. Article info and executor are built by
		// ArticleOptionItems from a flag alone, and the last entry gets false while the first two
		// get true.
		JsonArray items = new JsonArray();
		JsonObject item =null;
		//消耗品信息
		item = ArticleOptionItems.createArticleInfoField(true);
		items.add(item);
		
		//事由
		item = ArticleOptionItems.createReasonField(context.getString(R.string.reason),true);
		items.add(item);
		
		//执行人
		item = ArticleOptionItems.createExecutorField(false);
		items.add(item);
		
		return items;
	}
	
	/**
	 * 从零创建表单的多文本元素项
	 */
	public JsonArray multiItemFields() {
		// Five entries, all from ApproveFieldFactory. Only the reason call receives a resolved
		// label, and only the execute-time entry is passed false.
		JsonArray items = new JsonArray();
		JsonObject item = null;
		
		//样品信息
		item = ApproveFieldFactory.createSampleInfoField(true);
		items.add(item);
		
		// 数量
		item = ApproveFieldFactory.createQuantityField(true);
		items.add(item);
		
		// 单价
		item = ApproveFieldFactory.createUnitPriceField(true);
		items.add(item);
		
		//事由
		item = ApproveFieldFactory.createReasonField(context.getString(R.string.reason),true);
		items.add(item);
		
		//执行时间
		item = ApproveFieldFactory.createExecuteTimeField(false);
		items.add(item);
		
		return items;
	}
	
	/**
	 * 费用报批项
	 * */
	public JsonArray expenseApproveFields(){
		// Never touches the context. All five entries come from ExpenseFieldFactory, with true for
		// the first four and false for the executor.
		JsonArray items = new JsonArray();
		JsonObject item =null;
		//费用信息
		item = ExpenseFieldFactory.createExpenseInfoField(true);
		items.add(item);
		
		//费用比例
		item = ExpenseFieldFactory.createExpenseRatioField(true);
		items.add(item);
		
		//出发地点
		item = ExpenseFieldFactory.createDeparturePlaceField(true);
		items.add(item);
		
		//目的地点
		item = ExpenseFieldFactory.createDestinationField(true);
		items.add(item);
		
		//执行人
		item = ExpenseFieldFactory.createExecutorField(false);
		items.add(item);
		
		return items;
	}

	/**
	 * 加班申请批准项
	 * */
	public JsonArray overtimeApproveFields(){
		// Builds its six entries entirely from LeaveFieldFactory, with no context lookup. Only the
		// executor entry is passed false.
		JsonArray items = new JsonArray();
		JsonObject item =null;
		
		//请假开始时间
		item = LeaveFieldFactory.createStartTimeField(true);
		items.add(item);
		
		//请假结束时间
		item = LeaveFieldFactory.createEndTimeField(true);
		items.add(item);
		
		//请假总天数
		item = LeaveFieldFactory.createTotalDaysField(true);
		items.add(item);
		
		//请假类型
		item = LeaveFieldFactory.createLeaveTypeField(true);
		items.add(item);
		
		//事由
		item = LeaveFieldFactory.createReasonField(true);
		items.add(item);
		
		//执行人
		item = LeaveFieldFactory.createExecutorField(false);
		items.add(item);
		
		return items;
	}
	
	/**
	 * 出差申请批准项
	 * */
	public JsonArray tripApproveFields(){
		// Adds two reason-type entries: a travel reason built from a flag alone and a general
		// reason with a resolved label. The executor is the only entry passed false.
		JsonArray items = new JsonArray();
		JsonObject item =null;
		//出行事由
		item= TripFieldFactory.createTravelReasonField(true);
		items.add(item);
		
		//出发时间
		item= TripFieldFactory.createDepartureTimeField(true);
		items.add(item);
		
		//返回时间
		item= TripFieldFactory.createReturnTimeField(true);
		items.add(item);
		
		//事由
		item= TripFieldFactory.createReasonField(context.getString(R.string.reason),true);
		items.add(item);
		
		//执行人
		item= TripFieldFactory.createExecutorField(false);
		items.add(item);
		
		return items;
	}
}
