package com.garsadex.pocket.expenses.event;

/**
 * 报销单有变化（推送或本地处理后）时通过 EventBus 发出
 */
public class ExpenseChangeEvent {
    /** 变化后的状态 */
    public int state;
}
