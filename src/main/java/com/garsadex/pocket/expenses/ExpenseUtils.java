/*
 * Helpers for the expense screens: a local lookup of the step-setting workflow, plus money and
 * headcount formatting.
 */
package com.garsadex.pocket.expenses;

import android.content.Context;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

/**
 * 报销模块的公共方法
 */
public class ExpenseUtils {
    /** 报销审批步骤设置流程的类型（permType 20） */
    public static final String STEP_PROCESS_TYPE = "20";

    /**
     * 我发起的、尚未结束的报销审批步骤设置流程；没有或读库失败时返回null
     */
    public static WorkflowEntity getWorkflowEntity(Context context) {
        try {
            // A SQLException is logged and turned into null, the same result as when no workflow
            // exists.
            return WorkflowDbHelper.getInstance().queryWorkflowByType(STEP_PROCESS_TYPE);
        } catch (SQLException e) {
            AppLogger.error("[ExpenseUtils.getWorkflowEntity]", e);
            return null;
        }
    }

    /**
     * 金额显示
     */
    public static class MoneyFormatter {

        /** 保留两位小数（四舍五入），去掉末尾多余的0：12.5 -> "12.5"，3 -> "3"，0.126 -> "0.13" */
        public static String formatMoney(double money) {
            // String.valueOf avoids the binary expansion of the double; HALF_UP rounds 2.345 to
            // 2.35.
            BigDecimal value = new BigDecimal(String.valueOf(money)).setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            // Any value that rounds to zero, such as 0.004 or -0.004, is returned as "0".
            if (value.signum() == 0) {
                return "0";
            }
            // toPlainString avoids exponent form: 1000 after stripping is 1E+3 but prints as
            // "1000".
            return value.toPlainString();
        }

        /** 步骤人数显示，如 "3人" */
        public static String formatStepPeople(int stepPeople) {
            return Math.max(stepPeople, 0) + "人";
        }
    }
}
