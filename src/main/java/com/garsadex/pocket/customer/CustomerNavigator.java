/*
 * Opens customer-related screens by building Intents, passing the customer id under the extra
 * "customer_sid". Three screens start through IntentLauncher.startWithSourceInfo; openMapModel
 * calls startActivity directly and passes the origin type and permission flag instead of an id.
 */
package com.garsadex.pocket.customer;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.activity.CustmerPhotoAttachmentActivity;
import com.garsadex.pocket.customer.activity.CustomerMapModelActivity;
import com.garsadex.pocket.customer.activity.CustomerNearlyActivity;
import com.garsadex.pocket.customer.activity.CustomerNoneAddrActivity;

public class CustomerNavigator {

    public static void openCustomerNearby(Activity activity, long customerId, MapPosition position) {
        // Without a position the no-address screen opens instead, so the nearby screen always
        // receives the lat and lon extras.
        if (position == null) {
            openCustomerNoAddr(activity, customerId);
        } else {
            Intent intent = new Intent(activity, CustomerNearlyActivity.class);
            intent.putExtra("customer_sid", customerId);
            if (position != null) {
                intent.putExtra("position.lat", position.lat);
                intent.putExtra("position.lon", position.lon);
            }
            IntentLauncher.startWithSourceInfo(activity, intent);
        }
    }

    public static void openCustomerNoAddr(Activity activity, long customerId) {
        final Intent intent = new Intent(activity, CustomerNoneAddrActivity.class);
        intent.putExtra("customer_sid", customerId);
        IntentLauncher.startWithSourceInfo(activity, intent);
    }

    public static void openPhotoAttachment(Activity activity, long customerId) {
        Intent intent = new Intent(activity, CustmerPhotoAttachmentActivity.class);
        intent.putExtra("customer_sid", customerId);
        IntentLauncher.startWithSourceInfo(activity, intent);
    }

    public static void openMapModel(Activity activity, int fromType, boolean hasPermission) {
        Intent intent = new Intent(activity, CustomerMapModelActivity.class);
        intent.putExtra("from_type", fromType);
        intent.putExtra("has_permission", hasPermission);
        activity.startActivity(intent);
    }
}
