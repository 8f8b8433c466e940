package com.garsadex.pocket.salesopp;

import java.math.BigDecimal;

/**
 * 数字显示: 距离、金额、百分比
 */
public class DistanceFormatter {

    /**
     * 四舍五入到 digits 位小数, 固定显示 digits 位, 如 (1.25, 1) 为 "1.3", (3, 2) 为 "3.00"
     */
    public static String formatDecimal(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(String.valueOf(value)).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 金额: 最多两位小数, 去掉末尾的0, 如 12.50 为 "12.5", 100.0 为 "100"
     */
    public static String format(double value) {
        String s = formatDecimal(value, 2);
        if (s.indexOf('.') >= 0) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }
}
