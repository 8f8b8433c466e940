/*
 * Posts a new ExpenseChangeEvent on the default EventBus so that registered subscribers refresh.
 * The state field is left at its default of 0.
 */
package com.garsadex.pocket.expenses.data;

import com.garsadex.pocket.expenses.event.ExpenseChangeEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 报销数据有变化时通知各界面（待办、列表）刷新：发出 ExpenseChangeEvent
 */
public class ExpenseDataManager {

    public static void notifyDataChanged() {
        EventBus.getDefault().post(new ExpenseChangeEvent());
    }
}
