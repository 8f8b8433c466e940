/*
 * Sends reimbursement create and update requests and fetches a reimbursement's detail, translating
 * between the Expense model and the server JSON. create and update share save, which builds the
 * body from the Expense, makes the call on its own thread, writes the returned id back into the
 * same Expense object and signals ExpenseDataManager before calling back. getDetail returns a
 * CallbackResult whose data comes from toDetail, which fills absent numbers with 0, absent strings
 * with an empty string and looks people up through ContactService.
 */
package com.garsadex.pocket.expenses.service;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.data.ExpenseDataManager;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.vo.ExpenseDetailVo;
import com.garsadex.pocket.expenses.vo.PurchaseTypeVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 报销单的新建（createReimburse）、修改（updateReimburse）与详情（getReimburseDetail）。
 * 新建与修改在后台线程请求，回调也在后台线程；详情为同步调用，不可在主线程调用。
 * 服务端的报销单：{"id","applicant","title","remark","assistance","totalAmount","lines":[明细],"actExts":[{"approver":id}],"cashier":id,
 * "state":0 审批中|1 已通过|2 已退回,"current":当前步骤的审批人id}
 */
public class ExpenseService {

    /**
     * Both create and update go through save; the only difference is the remote method name.
     */
    public static void create(final Expense expense, final ResultCallback2<Expense> callback) {
        save("createReimburse", expense, callback);
    }

    public static void update(final Expense expense, final ResultCallback2<Expense> callback) {
        save("updateReimburse", expense, callback);
    }

    /**
     * Changes the passed Expense: on success serverId is overwritten from the response, so the
     * caller's object holds the server id afterwards.
     */
    private static void save(final String method, final Expense expense, final ResultCallback2<Expense> callback) {
        new Thread("ExpenseService." + method) {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                // An id is sent only when serverId is positive; a new expense with serverId 0 goes
                // out without one.
                if (expense.serverId > 0) {
                    body.addProperty("id", expense.serverId);
                }
                body.addProperty("title", expense.title);
                body.addProperty("remark", expense.remark);
                body.addProperty("assistance", expense.assistance);
                body.addProperty("totalAmount", expense.totalAmount);
                // Null lines become an empty JSON array so the body always has a lines key;
                // non-null lines are turned into JSON by Gson from their fields.
                body.add("lines", new Gson().toJsonTree(expense.lines == null ? new ArrayList<Object>() : expense.lines));
                ExpenseNetService.Result r = ExpenseNetService.call(method, body);
                // A success response without an object carrying an id is treated as failure, and
                // the response's errorCode is passed on.
                if (r.success && r.data != null && r.data.isJsonObject() && r.data.getAsJsonObject().has("id")) {
                    expense.serverId = r.data.getAsJsonObject().get("id").getAsLong();
                    // The change notification comes before the callback, so listeners hear of the
                    // change before the caller continues.
                    ExpenseDataManager.notifyDataChanged();
                    callback.onSuccess(expense, null);
                } else {
                    callback.onFailure(r.errorCode);
                }
            }
        }.start();
    }

    public static ResultCallback.CallbackResult<ExpenseDetailVo> getDetail(String serverId) {
        ResultCallback.CallbackResult<ExpenseDetailVo> result = new ResultCallback.CallbackResult<ExpenseDetailVo>();
        JsonObject body = new JsonObject();
        body.addProperty("id", serverId);
        ExpenseNetService.Result r = ExpenseNetService.call("getReimburseDetail", body);
        if (r.success && r.data != null && r.data.isJsonObject()) {
            result.data = toDetail(r.data.getAsJsonObject());
        } else {
            result.isError = true;
            result.errorCode = r.errorCode;
            result.message = r.msg;
        }
        return result;
    }

    static ExpenseDetailVo toDetail(JsonObject json) {
        ExpenseDetailVo vo = new ExpenseDetailVo();
        // Numeric fields use has() checks and fall back to 0 when the key is absent, while string
        // fields go through string(), which also covers JSON null.
        vo.serverId = json.has("id") ? json.get("id").getAsLong() : 0;
        vo.createdBy = string(json, "applicant");
        vo.title = string(json, "title");
        vo.remark = string(json, "remark");
        vo.assistance = json.has("assistance") ? json.get("assistance").getAsDouble() : 0;
        vo.totalAmount = json.has("totalAmount") ? json.get("totalAmount").getAsDouble() : 0;
        vo.lines = new ArrayList<ExpenseDetailVo.PurchaseItem>();
        JsonElement lines = json.get("lines");
        if (lines != null && lines.isJsonArray()) {
            for (JsonElement e : lines.getAsJsonArray()) {
                // Each entry in lines must be a JSON object; getAsJsonObject throws otherwise and
                // the whole detail parse fails.
                JsonObject o = e.getAsJsonObject();
                ExpenseDetailVo.PurchaseItem it = new ExpenseDetailVo.PurchaseItem();
                it.serverId = o.has("purchaseId") ? o.get("purchaseId").getAsLong() : 0;
                it.type = new PurchaseTypeVo();
                it.type.id = o.has("typeId") ? o.get("typeId").getAsLong() : 0;
                it.type.name = string(o, "typeName");
                it.date = o.has("date") ? o.get("date").getAsLong() : 0;
                it.money = o.has("money") ? o.get("money").getAsDouble() : 0;
                it.description = string(o, "description");
                JsonElement images = o.get("images");
                if (images != null && images.isJsonArray()) {
                    // Only the file key is kept for each image; other picture fields are not set
                    // here.
                    for (JsonElement key : images.getAsJsonArray()) {
                        ImJsonParser.ImPictureOrFile p = new ImJsonParser.ImPictureOrFile();
                        p.fileKey = key.getAsString();
                        // pictures is created along with each PurchaseItem, so adding needs no
                        // null check.
                        it.pictures.add(p);
                    }
                }
                vo.lines.add(it);
            }
        }
        vo.actExts = new ArrayList<ExpenseDetailVo.ActExt>();
        JsonElement acts = json.get("actExts");
        if (acts != null && acts.isJsonArray()) {
            for (JsonElement e : acts.getAsJsonArray()) {
                // Approval steps whose approver is null, absent or not found locally are skipped,
                // so actExts can have fewer entries than the server array.
                Contact c = contact(e.getAsJsonObject().get("approver"));
                if (c != null) {
                    ExpenseDetailVo.ActExt act = new ExpenseDetailVo.ActExt();
                    act.approver = c;
                    vo.actExts.add(act);
                }
            }
        }
        vo.cashier = contact(json.get("cashier"));
        // State falls back to 0, the in-approval value, when the key is absent.
        vo.state = json.has("state") ? json.get("state").getAsInt() : 0;
        // Read through string(), so a numeric id arrives as its text form, for example 42 becomes
        // "42".
        vo.currentApprover = string(json, "current");
        return vo;
    }

    /**
     * Turns a JSON id into a local contact; an absent or JSON null id gives null without a lookup.
     */
    private static Contact contact(JsonElement id) {
        return id == null || id.isJsonNull() ? null : ContactService.getContact(id.getAsLong());
    }

    /**
     * Returns an empty string for absent or JSON null keys, so the detail's string fields are
     * never null.
     */
    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

}
