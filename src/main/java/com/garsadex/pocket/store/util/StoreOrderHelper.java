/*
 * Builds the price label and the total-price text for the order submission screen, and picks the
 * controller for a store product detail page. formatPriceText picks a string resource by product
 * type and fills it with the formatted price and a count from formatCountText. calcTotalText
 * multiplies the price by the period count, then by the piece count for mass text or by the number
 * of chosen people for per-staff products, and formats the result with the coupon.
 * createController maps each product type to a controller class, and falls back to the default
 * controller.
 */
package com.garsadex.pocket.store.util;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.BirthdayBlessController;
import com.garsadex.pocket.store.activity.controller.ExpensesExportController;
import com.garsadex.pocket.store.activity.controller.ImRecordRoamController;
import com.garsadex.pocket.store.activity.controller.MissionExportController;
import com.garsadex.pocket.store.activity.controller.NotifyRemindStoreController;
import com.garsadex.pocket.store.activity.controller.SmsSendController;
import com.garsadex.pocket.store.activity.controller.StartUpController;
import com.garsadex.pocket.store.activity.controller.WebAppStoreController;
import com.garsadex.pocket.store.activity.controller.WorkReportBindDataController;
import com.garsadex.pocket.store.activity.controller.WorkflowSignApprovalController;
import com.garsadex.pocket.store.activity.controller.WrkAttBindPhoneController;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.activity.controller.base.DefaultStoreController;
import com.garsadex.pocket.store.activity.controller.base.StaffStoreController;
import com.garsadex.pocket.store.activity.controller.base.StoreControllerBase;
import com.garsadex.pocket.store.activity.order.SubmitOrderActivity;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;

import java.util.ArrayList;

public class StoreOrderHelper {
    public static String formatPriceText(SubmitOrderActivity activity, int stringRes, Product product, String startTime, int periodNum) {
        String str = "";
        // Returns the empty string when activity or product is null. product.getType() must not be
        // null, because switching on a null enum throws NullPointerException.
        if (activity == null || product == null) return str;
        switch (product.getType()) {
            case CUSTOMER_DAILY_REPORT:
            case STORE_LEGWORK_MAP:
            case NEARBY_CUSTOMER:
            case CUSTOMER_FOLLOWUP_TIME:
                // Per-staff products use the per-staff month string, and switch to the per-staff
                // year string only when the caller passed price_unit_year. Any other stringRes
                // gives the month form.
                int id = R.string.staff_price_unit_month;
                if (stringRes == R.string.price_unit_year) {
                    id = R.string.staff_price_unit_year;
                }
                str = activity.getString(id,
                        PriceFormatter.formatPrice(product.price),
                        formatCountText(activity, startTime, periodNum));
                break;
            case MASS_TEXT:
                // Mass text always uses the per-number string, whatever stringRes the caller
                // passed.
                str = activity.getString(R.string.price_unit_num,
                        PriceFormatter.formatPrice(product.price),
                        formatCountText(activity, startTime, periodNum));
                break;
            case WORK_REPORT_REMIND:
                // The unit text is appended directly to the price, with no count.
                str = PriceFormatter.formatPrice(product.price) + PriceFormatter.formatPriceUnit(product, activity);
                break;
            default:
                // All other types use the caller's resource with price and count.
                str = activity.getString(stringRes,
                        PriceFormatter.formatPrice(product.price),
                        formatCountText(activity, startTime, periodNum));
        }
        return str;
    }

    public static String calcTotalText(Product product, int periodNum, int constPiece, Coupon coupon, ArrayList<PersonInfo> personInfos) {
        // A null product gives "0". MASS_TEXT uses periodNum × price × constPiece, so 2 periods
        // and 500 pieces give 1000 × price. The three customer types, and any type with a
        // non-empty personInfos list, multiply by the number of people: 3 people over 12 periods
        // give 36 × price. For the customer types, a null list counts as 0 people and the total is
        // 0. All other cases use periodNum × price. The coupon is applied inside PeriodFormatter.
        return product == null ? "0" :
                product.getType() == ProductType.MASS_TEXT ? PeriodFormatter.formatTotalPrice(periodNum * product.price * constPiece, coupon) :
                        ((product != null && product.getType() == ProductType.CUSTOMER_DAILY_REPORT) || (product != null && product.getType() == ProductType.NEARBY_CUSTOMER) || (product != null && product.getType() == ProductType.CUSTOMER_FOLLOWUP_TIME) || (personInfos != null && personInfos.size() > 0)) ?
                                PeriodFormatter.formatTotalPrice((personInfos == null ? 0 : personInfos.size()) * periodNum * product.price, coupon)
                                : PeriodFormatter.formatTotalPrice(periodNum * product.price, coupon);
    }

    /**
     * With an empty startTime, 1 gives "" and other numbers give their digits, e.g. 3 gives "3".
     * With "2", 1 gives "" and 5 gives "5" followed by the store_ge string. With "1", 1 gives ""
     * and 5 gives "5". Any other non-empty value keeps the number, even 1. If an exception is
     * thrown, the result is "".
     */
    private static String formatCountText(Context context, String startTime, int num) {
        String result = "";
        if (!TextUtils.isEmpty(startTime)) {
            try {
                result += num;
                if ("2".equals(startTime)) {
                    if (num == 1) {
                        result = "";
                    } else {
                        result += context.getString(R.string.store_ge);
                    }
                } else if ("1".equals(startTime)) {
                    if (num == 1) {
                        result = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "";
            }
        } else {
            if (num == 1) {
                result = "";
            } else {
                result += num;
            }
        }
        return result;
    }

    /**
     * Each branch creates a new controller, so the result is never null. The type must not be
     * null, because the enum switch would throw NullPointerException.
     */
    public static StoreControllerBase createController(ProductType type, Product product, BaseStoreDetailActivity page) {
        BaseStoreController sc;
        switch (type) {
            case WORK_REPORT_REMIND:
            case CUSTOMER_FOLLOWUP_TIME:
            case NEARBY_CUSTOMER:
            case CUSTOMER_DAILY_REPORT:
            case STORE_LEGWORK_MAP:
                // These five per-staff types share one controller.
                sc = new StaffStoreController(product, page);
                break;
            case MASS_TEXT:
                sc = new SmsSendController(product, page);
                break;
            case STARTUP_SREEN:
                sc = new StartUpController(product, page);
                break;
            case WORK_REPORT_AGGREGATION:
                sc = new WorkReportBindDataController(product, page);
                break;
            case STORE_CUSTOMER_MAP:
            case LEG_WORK_EXPORT:
            case GLOBALSEARCH:
            case WORK_REPORT_EXPORT:
            case CUSTOMER_PHOTO_AND_ATTACHMENT:
            case VIP_SERVICE:
            case PHOTO_TIME_MARK:
            case FILE_SIZE_UNlIMIT:
                // These types share the default controller with the fallback branch, and have no
                // product-specific controller.
                sc = new DefaultStoreController(product, page);
                break;
            case IM_RECORD_ROAM:
                sc = new ImRecordRoamController(product, page);
                break;
            case WEB_APP:
                sc = new WebAppStoreController(product, page);
                break;
            case NOTIFY_REMIND:
                sc = new NotifyRemindStoreController(product, page);
                break;
            case HAPPY_BIRTHDAY:
                sc = new BirthdayBlessController(product, page);
                break;
            case WORKFLOW_SIGN_APPROVE:
                sc = new WorkflowSignApprovalController(product, page);
                break;
            case WRKATT_BIND_PHONE:
                sc = new WrkAttBindPhoneController(product, page);
                break;
            case MISSION_EXPORT:
                sc = new MissionExportController(product, page);
                break;
            case EXPENSES_EXPORT:
                sc = new ExpensesExportController(product, page);
                break;
            default:
                // Any type not listed above also gets a DefaultStoreController.
                sc = new DefaultStoreController(product, page);
        }
        return sc;
    }
}
