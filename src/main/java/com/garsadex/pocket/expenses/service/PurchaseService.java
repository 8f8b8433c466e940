package com.garsadex.pocket.expenses.service;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.expenses.dao.PurchaseDaoImpl;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.garsadex.pocket.log.AppLogger;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 消费记录的发送（savePurchase）。发送结果写回本地：成功时记下 serverId、version 并置为发送成功，
 * 否则置为发送失败。同步调用，不可在主线程调用。
 */
public class PurchaseService {

    /**
     * @param purchase 本地已保存的消费记录
     * @param successFlag 之前的步骤（如票据上传）是否成功；失败时不再发送，直接记为失败
     */
    public static void send(Purchase purchase, boolean successFlag) {
        if (purchase == null) {
            return;
        }
        boolean sent = false;
        if (successFlag) {
            JsonObject body = new JsonObject();
            body.addProperty("serverId", purchase.serverId);
            body.addProperty("appFlagId", purchase.appFlagId);
            body.addProperty("purchaseDate", purchase.purchaseDate);
            body.addProperty("amount", purchase.amount);
            body.addProperty("purchaseTypeId", purchase.purchaseTypeId);
            body.addProperty("remark", purchase.remark);
            ExpenseNetService.Result r = ExpenseNetService.call("savePurchase", body);
            if (r.success && r.data != null && r.data.isJsonObject()) {
                JsonObject data = r.data.getAsJsonObject();
                purchase.serverId = data.get("serverId").getAsLong();
                if (data.has("version")) {
                    purchase.version = data.get("version").getAsLong();
                }
                sent = true;
            }
        }
        purchase.sendStatus = sent ? SendStatus.SUCCESS : SendStatus.FAILURE;
        try {
            Purchase exist = PurchaseDaoImpl.getInstance().queryById(purchase.id);
            if (exist != null) {
                Dao<Purchase, Integer> dao = DaoProvider.getDao(Purchase.class);
                PurchaseDaoImpl.getInstance().updateExisting(dao, purchase, exist);
            }
        } catch (SQLException e) {
            AppLogger.error("[PurchaseService.send]", e);
        }
    }
}
