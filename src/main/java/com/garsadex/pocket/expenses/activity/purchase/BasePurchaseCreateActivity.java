/*
 * Base for the purchase screens, adding a shared display format for purchase dates.
 */
package com.garsadex.pocket.expenses.activity.purchase;

import com.garsadex.pocket.expenses.activity.BaseExpensesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消费记录界面的基类：消费日期的显示格式
 */
public abstract class BasePurchaseCreateActivity extends BaseExpensesActivity {

    /** 消费日期（毫秒）显示为 yyyy-MM-dd */
    public static String formatDate(long date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device time zone. For example, 0 gives "1970-01-01" in a UTC+8 zone, since that
        // is 08:00 on that day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(date));
    }
}
