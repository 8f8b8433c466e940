/*
 * Moves purchase records between the server and the local ORMLite store. sync downloads the user's
 * purchases, builds Purchase objects marked as sent and hands the whole list to
 * PurchaseDaoImpl.sync. send posts one local purchase unless an earlier step failed, copies the
 * returned serverId and version back into it, sets its send status and writes it over the existing
 * local row found by its local id.
 */
package com.garsadex.pocket.expenses.service;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.expenses.dao.PurchaseDaoImpl;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.garsadex.pocket.log.AppLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消费记录的发送（savePurchase）与同步（getPurchases）。发送结果写回本地：成功时记下 serverId、
 * version 并置为发送成功，否则置为发送失败。同步调用，不可在主线程调用。
 */
public class PurchaseService {

    /**
     * 取回自己在服务器上的消费记录写入本地（用于报销单的记为已用）
     *
     * @return 是否取回并写入
     */
    public static boolean sync() {
        // An empty object body, rather than null, is sent here.
        ExpenseNetService.Result r = ExpenseNetService.call("getPurchases", new JsonObject());
        // Any failure or a non-array payload returns false before touching the database.
        if (!r.success || r.data == null || !r.data.isJsonArray()) {
            return false;
        }
        List<Purchase> list = new ArrayList<Purchase>();
        for (JsonElement e : r.data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Purchase p = new Purchase();
            // serverId, version, purchaseDate and amount are read without has() checks and must be
            // present in every item; the other fields fall back to null or 0.
            p.serverId = o.get("serverId").getAsLong();
            p.appFlagId = o.has("appFlagId") ? o.get("appFlagId").getAsString() : null;
            p.version = o.get("version").getAsLong();
            p.purchaseDate = o.get("purchaseDate").getAsLong();
            p.amount = o.get("amount").getAsDouble();
            p.purchaseTypeId = o.has("purchaseTypeId") ? o.get("purchaseTypeId").getAsLong() : 0;
            p.purchaseTypeName = o.has("purchaseTypeName") ? o.get("purchaseTypeName").getAsString() : null;
            p.remark = o.has("remark") ? o.get("remark").getAsString() : null;
            p.isUsed = o.has("isUsed") ? o.get("isUsed").getAsInt() : 0;
            // Downloaded records already exist on the server, so each is marked SUCCESS.
            p.sendStatus = SendStatus.SUCCESS;
            list.add(p);
        }
        try {
            return PurchaseDaoImpl.getInstance().sync(list);
        } catch (SQLException e) {
            AppLogger.error("[PurchaseService.sync]", e);
            return false;
        }
    }

    /**
     * @param purchase 本地已保存的消费记录
     * @param successFlag 之前的步骤（如票据上传）是否成功；失败时不再发送，直接记为失败
     */
    public static void send(Purchase purchase, boolean successFlag) {
        // A null purchase returns at once without touching the database.
        if (purchase == null) {
            return;
        }
        boolean sent = false;
        if (successFlag) {
            JsonObject body = new JsonObject();
            // The body carries the current serverId and appFlagId, so sending a record that
            // already has ids again reuses them.
            body.addProperty("serverId", purchase.serverId);
            body.addProperty("appFlagId", purchase.appFlagId);
            body.addProperty("purchaseDate", purchase.purchaseDate);
            body.addProperty("amount", purchase.amount);
            body.addProperty("purchaseTypeId", purchase.purchaseTypeId);
            body.addProperty("remark", purchase.remark);
            ExpenseNetService.Result r = ExpenseNetService.call("savePurchase", body);
            if (r.success && r.data != null && r.data.isJsonObject()) {
                JsonObject data = r.data.getAsJsonObject();
                // serverId is always taken from the response; version only when the response holds
                // it, otherwise the old value stays.
                purchase.serverId = data.get("serverId").getAsLong();
                if (data.has("version")) {
                    purchase.version = data.get("version").getAsLong();
                }
                sent = true;
            }
        }
        // Set on every path, so both a skipped send and a failed call leave the record as FAILURE.
        purchase.sendStatus = sent ? SendStatus.SUCCESS : SendStatus.FAILURE;
        try {
            // The record is written only if a row with this local id already exists; otherwise the
            // new status lives only in the passed object.
            Purchase exist = PurchaseDaoImpl.getInstance().queryById(purchase.id);
            if (exist != null) {
                Dao<Purchase, Integer> dao = DaoProvider.getDao(Purchase.class);
                PurchaseDaoImpl.getInstance().updateExisting(dao, purchase, exist);
            }
        } catch (SQLException e) {
            // Database errors are logged and not rethrown, so the caller cannot tell that the
            // status write failed.
            AppLogger.error("[PurchaseService.send]", e);
        }
    }
}
