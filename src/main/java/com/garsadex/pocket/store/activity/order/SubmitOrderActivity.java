/*
 * Collects the quantity, people and coupon for one store product, keeps the shown total current,
 * and creates the order before handing it to payment. onCreate reads the product and billing
 * period from the Intent, builds and fills the views, listens for payment-success broadcasts and
 * starts an asynchronous lookup of the latest coupon. Each change to quantity, people or coupon
 * recomputes the total through StoreOrderHelper.calcTotalText with the same five values.
 * submitOrder sends one JSON item to StoreService.createOrder. On success the coupon is marked
 * used, an Order is priced locally, and the payment screen opens while this one finishes.
 */
package com.garsadex.pocket.store.activity.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.StoreOrderHelper;
import com.garsadex.pocket.store.widget.StoreTextFieldView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商城 提交订单界面
 */
public class SubmitOrderActivity extends BaseOrderActivity implements View.OnClickListener {
    /*自定义UI*/
    private TitleBar titleBar;
    private StoreTextFieldView titleField;
    private TextFieldView personField;
    private TextImageNormalForm couponForm;

    private TextView unitText;
    private ImageButton decreaseButton;
    private TextView numText;
    private ImageButton increaseButton;

    private TextFieldView totalMoneyField;
    private Button submitButton;

    /*业务数据*/
    private Product product;

    /**
     * Number of units bought. The buttons keep it at 1 or more, and it multiplies every count and
     * price computed below.
     */
    private int quantity = 1;
    /**
     * People the order covers, taken from the Intent and later from the person picker; either
     * source can leave it null, which the code below checks. Each person multiplies the local
     * order price.
     */
    private ArrayList<PersonInfo> persons = new ArrayList<PersonInfo>();
    /**
     * Read from the Intent and passed unchanged to the payment screen.
     */
    private Class returnClass;
    private String unitSuffix = "";
    /**
     * The defaults match a yearly product; loadProductFromIntent switches the suffix and this
     * resource to monthly when periodTimeType is "2".
     */
    private int priceUnitRes = R.string.price_unit_year;
    /**
     * Periods per unit, parsed from the product extra "periodTimeNum". The displayed count is
     * quantity times this value.
     */
    private int periodNum = 1;
    private String periodTimeType = "1";
    /*针对群发短信*/
    private int massCount = 1;
    /**
     * This field has three states. Null means no coupon is known and the coupon row is hidden.
     * Coupon.NONE means the user chose not to use one. Any other value is applied to the order.
     */
    private Coupon selectedCoupon;

    private AsyncTaskHandle<Void, Void, Coupon> couponTask;

    /**
     * Runs StoreService.getLatestCoupon off the UI thread. On a non-null result it adopts that
     * coupon and redraws the coupon row and total. A null result leaves the current value, and a
     * still-hidden row, unchanged.
     */
    private void loadCoupon() {
        couponTask = new AsyncTaskHandle<Void, Void, Coupon>() {

            @Override
            protected Coupon doInBackground(Void... params) {
                return StoreService.getLatestCoupon();
            }

            @Override
            protected void onPostExecute(Coupon result) {
                super.onPostExecute(result);
                if (result != null) {
                    selectedCoupon = result;
                    refreshCouponText();
                }
            }
        };
        couponTask.execute();
    }

    private void refreshCouponText() {
        if (selectedCoupon != null) {
            if (selectedCoupon != Coupon.NONE) {
                // Type 1 is a discount whose num is in tenths, so num 85 displays as 8.5. Type 2
                // is cash whose num is in hundredths, so num 1500 displays as 15.00. Any other
                // type leaves the row text as it was.
                if (selectedCoupon.type == 1) {
                    couponForm.setValue(getString(R.string.discount_coupon_s_count,
                            DistanceFormatter.formatDecimal(selectedCoupon.num / 10.0, 1)));
                } else if (selectedCoupon.type == 2) {
                    couponForm.setValue(getString(R.string.cash_coupon_s_yuan,
                            DistanceFormatter.formatDecimal(selectedCoupon.num / 100.0, 2)));
                }
            } else {
                couponForm.setValue(getString(R.string.not_used));
            }
            couponForm.setVisibility(View.VISIBLE);
        } else {
            couponForm.setVisibility(View.GONE);
        }
        // The total is recomputed because the coupon changes the payable amount.
        refreshTotalMoney();
    }

    private void refreshTotalMoney() {
        totalMoneyField.setTextItemValue(StoreOrderHelper.calcTotalText(product, quantity, massCount, selectedCoupon, persons));
    }

    @Override
    public void finish() {
        // Cancels the pending coupon lookup so that its result is not applied to a closing screen.
        if (couponTask != null) {
            couponTask.cancel(true);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_submit_order_activity);
        // Yearly defaults are set before loading the product, so a product without extras still
        // shows yearly units.
        unitSuffix = getString(R.string.year);
        priceUnitRes = R.string.price_unit_year;
        loadProductFromIntent();
        initViews();

        refreshProductInfo();
        refreshPersonInfo();

        //监听 支付成功的广播，支付成功就关闭当前界面
        IntentFilter filter = new IntentFilter();
        // Either payment-success broadcast closes this screen. This registration is paired with
        // unregisterReceiver in onDestroy.
        filter.addAction("payment_wechatpay_success");
        filter.addAction("payment_alipay_success");
        registerReceiver(paymentReceiver, filter);

        // The lookup starts after initViews, because its onPostExecute writes to couponForm.
        loadCoupon();
    }

    BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("payment_wechatpay_success".equals(intent.getAction())
                    || "payment_alipay_success".equals(intent.getAction())) {
                finish();
            }
        }
    };


    /**
     * Reads the product and persons from their extra keys. periodTimeType "1" selects year units
     * and "2" selects month units. Any other value keeps the earlier units, though periodTimeType
     * itself still takes that value, even null. An unparsable periodTimeNum is logged and
     * periodNum stays 1.
     */
    private void loadProductFromIntent() {
        if (getIntent() != null) {
            this.product = getIntent().getParcelableExtra("extra_product_key");
            this.persons = getIntent().getParcelableArrayListExtra("key_extra");
            if (this.product != null) {
                HashMap<String, String> params = this.product.getExtras();
                if (params != null) {
                    periodTimeType = params.get("periodTimeType");
                    if ("1".equals(periodTimeType)) {
                        unitSuffix = getString(R.string.year);
                        priceUnitRes = R.string.price_unit_year;
                    } else if ("2".equals(periodTimeType)) {
                        unitSuffix = getString(R.string.store_month);
                        priceUnitRes = R.string.price_unit_month;
                    }
                    String tmpNumStr = params.get("periodTimeNum");
                    if (!TextUtils.isEmpty(tmpNumStr)) {
                        try {
                            periodNum = Integer.parseInt(tmpNumStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (this.product.getType() == ProductType.MASS_TEXT) {
                    massCount = this.product.getUnitCount();
                    // For mass text the suffix is cleared, so the count shows a bare number of
                    // messages.
                    unitSuffix = "";
                }
            }
            this.returnClass = (Class) getIntent().getSerializableExtra("extra_return_when_bought");
        }
        // Nothing can be priced without a product, so the activity finishes.
        if (product == null) {
            finish();
        }
    }

    private void initViews() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.store_submit_order_title, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);

        titleField = (StoreTextFieldView) findViewById(R.id.title_value);
        titleField.setTextItemLabelColor(this.getResources().getColor(R.color.store_pay_order_label));
        titleField.setTextItemValueColor(this.getResources().getColor(R.color.store_pay_order_label));

        personField = (TextFieldView) findViewById(R.id.tfv_select_person);
        personField.setTextItemValueSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        personField.setTextItemLabelColor(this.getResources().getColor(R.color.store_pay_order_label));
        personField.setTextItemValueColor(this.getResources().getColor(R.color.store_pay_order_label));

        personField.setTextItemLabel(R.string.order_detail_count_of_people);
        // Placeholder text until refreshPersonInfo writes the real count.
        personField.setTextItemValue("0" + getString(R.string.person));
        personField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SubmitOrderActivity.this, PayContactListActivity.class);
                intent.putParcelableArrayListExtra("key_extra", persons);
                // The current list is passed so the picker starts from it. Request code 10002 is
                // matched in onActivityResult.
                startActivityForResult(intent, 10002);
            }
        });

        unitText = (TextView) findViewById(R.id.tv_unit_name);
        numText = (TextView) findViewById(R.id.tv_num);

        decreaseButton = (ImageButton) findViewById(R.id.btn_decrease);
        increaseButton = (ImageButton) findViewById(R.id.btn_increase);

        submitButton = (Button) findViewById(R.id.btn_submit);

        decreaseButton.setOnClickListener(this);
        increaseButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        totalMoneyField = (TextFieldView) findViewById(R.id.tfv_total_money);
        totalMoneyField.setTextItemLabelColor(this.getResources().getColor(R.color.store_pay_order_label));
        totalMoneyField.setTextItemValueColor(this.getResources().getColor(R.color.total_money_color));
        totalMoneyField.setTextItemLabelSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        totalMoneyField.setTextItemValueSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        totalMoneyField.setTextItemLabel(R.string.order_detail_pay_amount);

        couponForm = (TextImageNormalForm) findViewById(R.id.tinf_coupon);
        couponForm.setName(R.string.order_detail_conpon_used);
        couponForm.setOnClickListener(this);
    }

    private void refreshProductInfo() {
        if (product != null) {
            titleField.setTextItemLabel(product.name);

            // Only yearly pricing gets the first unit label; monthly pricing and everything else
            // get the second.
            if (priceUnitRes == R.string.price_unit_year) {
                unitText.setText(R.string.store_unit_title);
            } else {
                unitText.setText(R.string.store_unit_title2);
            }

            String priceText = StoreOrderHelper.formatPriceText(this, priceUnitRes, product, periodTimeType, periodNum);
            titleField.setTextItemValue(priceText);

            // The five listed types show the person picker and its divider line. MASS_TEXT
            // relabels the unit line for message counts. Other types leave the layout as inflated.
            switch (product.getType()) {
                case CUSTOMER_DAILY_REPORT:
                case NEARBY_CUSTOMER:
                case CUSTOMER_FOLLOWUP_TIME:
                case STORE_LEGWORK_MAP:
                case WORK_REPORT_REMIND:
                    personField.setVisibility(View.VISIBLE);
                    findViewById(R.id.select_person_line).setVisibility(View.VISIBLE);
                    break;
                case MASS_TEXT:
                    unitText.setText(R.string.store_sms_num);
                    break;
            }
            totalMoneyField.setTextItemValue(StoreOrderHelper.calcTotalText(product, quantity, massCount, selectedCoupon, persons));
        }
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.store_submit_order_title);
    }

    private void refreshNumText() {
        // For example, quantity 2 with periodNum 3 shows "6" plus the year suffix. A mass-text
        // product with 500 messages per unit and quantity 3 shows "1500" with no suffix.
        numText.setText(String.valueOf(quantity * periodNum * massCount) + unitSuffix);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.btn_decrease:
                // Decrease stops at 1, and the styling that follows gives the button its disabled
                // look once quantity is back at 1.
                if (quantity > 1) {
                    this.quantity--;
                    refreshNumText();
                    totalMoneyField.setTextItemValue(StoreOrderHelper.calcTotalText(product, quantity, massCount, selectedCoupon, persons));

                }
                if (quantity > 1) {
                    decreaseButton.setBackgroundResource(R.drawable.btn_increase_selector);
                    decreaseButton.setImageResource(R.drawable.store_sub1);
                } else {
                    decreaseButton.setBackgroundResource(R.drawable.store_order_rounded_bg);
                    decreaseButton.setImageResource(R.drawable.store_sub0);
                }
                break;
            case R.id.btn_increase:
                // Increase has no upper bound, so the decrease button's style is updated here as
                // well.
                quantity++;
                refreshNumText();
                totalMoneyField.setTextItemValue(StoreOrderHelper.calcTotalText(product, quantity, massCount, selectedCoupon, persons));

                if (quantity > 1) {
                    decreaseButton.setBackgroundResource(R.drawable.btn_increase_selector);
                    decreaseButton.setImageResource(R.drawable.store_sub1);
                } else {
                    decreaseButton.setBackgroundResource(R.drawable.store_order_rounded_bg);
                    decreaseButton.setImageResource(R.drawable.store_sub0);
                }

                break;
            case R.id.tinf_coupon:
                // Coupon.NONE is translated to null, so the picker gets no preselection. Request
                // code 11001 is matched in onActivityResult.
                IntentLauncher.StoreNavigator.openCouponSelect(this, selectedCoupon != Coupon.NONE ? selectedCoupon : null, 11001);
                break;
            case R.id.btn_submit:
                submitOrder();
                break;
        }

    }

    public void submitOrder() {
        // Without a network the method returns before building anything or showing the progress
        // dialog.
        if (!NetChangeReciver.isNetworkAvailable()) {
            showCenterToastRes(R.string.workflow_network_failed_msg);
            return;
        }

        JsonArray items = new JsonArray();
        JsonParser parser = new JsonParser();

        JsonObject item = new JsonObject();
        item.addProperty("productId", product.productId);
        // For mass text, num is the total number of messages: quantity 3 with 500 per unit sends
        // 1500.
        if (product.getType() == ProductType.MASS_TEXT) {
            item.addProperty("num", quantity * massCount);
        } else {
            item.addProperty("num", quantity);
        }

        // A non-empty person list is required only for these three types. Returning here means
        // nothing is sent and no progress dialog is shown.
        if (product != null && (product.getType() == ProductType.CUSTOMER_DAILY_REPORT || product.getType() == ProductType.NEARBY_CUSTOMER || product.getType() == ProductType.CUSTOMER_FOLLOWUP_TIME)) {
            if (persons == null || persons.size() == 0) {
                showCenterToastRes(R.string.store_person_num_error);
                return;
            }
        }


        // The serverIds of the chosen people are serialized with Gson and parsed back into a
        // JsonArray stored under "pids". If that fails, the error is logged and the item is sent
        // without pids.
        if (persons != null && persons.size() > 0) {
            try {
                ArrayList<Long> pids = new ArrayList<Long>();
                for (PersonInfo person : persons) {
                    pids.add(person.serverId);
                }
                String personStr = new Gson().toJson(pids);
                JsonArray personArrays = (JsonArray) parser.parse(personStr);
                item.add("pids", personArrays);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.info("", "sbumitOrder--->" + e.toString());
            }
        }

        items.add(item);

        showProgressDialogRes(null, R.string.workflow_submiting_msg);

        // The currency is fixed to CNY. Coupon.NONE is sent as null, so only a real coupon is
        // applied.
        StoreService.createOrder(items, "CNY", selectedCoupon != Coupon.NONE ? selectedCoupon : null, new StoreCallback<String>() {
            @Override
            public void onSuccess(final String tradeId) {
                // Holds the coupon applied to this order, because selectedCoupon is replaced by
                // the next latest coupon just below. The payment screen must receive the one
                // actually applied.
                final Coupon coupon = selectedCoupon;
                if (selectedCoupon != null && selectedCoupon != Coupon.NONE) {
                    try {
                        // A SQLException while marking or reloading the coupon is only logged, and
                        // the order flow continues.
                        StoreService.markCouponUsed(selectedCoupon.couponId);
                        selectedCoupon = StoreService.getLatestCoupon();
                    } catch (SQLException e) {
                        AppLogger.info(SubmitOrderActivity.class.getSimpleName(), Log.getStackTraceString(e));
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The UI is touched only while the activity is still alive, since the
                        // callback can arrive after the activity has closed.
                        if (!isFinishing() && !isActivityDestroyed()) {
                            dismissProgressDialog();
                            AppLogger.info("", "tradeId=" + tradeId);
                            if (TextUtils.isEmpty(tradeId)) {
                                showCenterToastRes(R.string.create_order_fail);
                            } else {
                                //跳转到支付页面
                                Order order = new Order();
                                // The local price is quantity times unit price, multiplied by
                                // messages per unit for mass text, then by the number of people.
                                // For example, quantity 2 at price 30 for 3 people gives 60, then
                                // 180.
                                if (product.getType() == ProductType.MASS_TEXT) {
                                    order.price = quantity * product.price * massCount;
                                    order.num = quantity * massCount;
                                } else {
                                    order.price = quantity * product.price;
                                    order.num = quantity;
                                }

                                if (persons != null && persons.size() > 0) {
                                    order.price = order.price * persons.size();
                                }

                                order.tradeId = tradeId;
                                order.product = product;
                                order.productId = product.productId;
                                order.persons = persons;
                                IntentLauncher.StoreNavigator.openPayment(SubmitOrderActivity.this, order, coupon, returnClass);

                                // This screen closes once the payment screen has been opened.
                                finish();
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final int code, final String des) {
                // The liveness check runs before posting, so no dialog work is queued for a closed
                // activity.
                if (!isFinishing() && !isActivityDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showCenterToast(new ErrorHandler().withError(SubmitOrderActivity.this, code, des));
                        }
                    });
                }
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry data are applied. A cancelled picker keeps the earlier
        // persons or coupon.
        if (resultCode == Activity.RESULT_OK) {
            if (10002 == requestCode && data != null) {
                // This can be null if the picker omits the extra, in which case refreshPersonInfo
                // shows 0 people.
                persons = data.getParcelableArrayListExtra("key_extra");

                refreshPersonInfo();
            } else if (11001 == requestCode && data != null) {
                selectedCoupon = data.getParcelableExtra("extra_coupon_selected");
                // A result without a coupon becomes NONE, so the row stays visible and reads as
                // not used instead of being hidden.
                if (selectedCoupon == null) {
                    selectedCoupon = Coupon.NONE;
                }
                refreshCouponText();
            }
        }
    }

    /**
     * Updates the person count, the total and the unit count together. onCreate relies on this
     * call for the first count display.
     */
    private void refreshPersonInfo() {
        if (persons != null) {
            personField.setTextItemValue(persons.size() + getString(R.string.person));
        } else {
            personField.setTextItemValue("0" + getString(R.string.person));
        }
        totalMoneyField.setTextItemValue(StoreOrderHelper.calcTotalText(product, quantity, massCount, selectedCoupon, persons));
        refreshNumText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(paymentReceiver);
    }
}
