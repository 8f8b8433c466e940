/*
 * Shows an order form for a multi-year enterprise product purchase and submits it. onCreate reads
 * a BuyPro from the launching intent and seeds the year count, user count, discount and sign from
 * it. It then loads a domain number in the background and rounds it up into a minimum scale. Next
 * it fetches the product, whose "items" extension list supplies the enterprise-scale tiers and
 * their prices. The year steppers and the scale picker change the shared fields years, userCount,
 * selectedScale and product.price, and each change recomputes the total. Both buy buttons go
 * through a confirmation dialog into submitOrder, which creates the order remotely and then opens
 * payment or a contract-success screen.
 */
package com.garsadex.pocket.store.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.BuyPro;
import com.garsadex.pocket.store.entity.EnterpriseScaleItem;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.widget.AlxUrlTextView;
import com.garsadex.pocket.store.widget.OrderConfirmDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfessionalSubmitOrderActivity extends BaseOrderActivity implements View.OnClickListener {
    protected TitleBar titleBar;
    private LinearLayout contentLayout;

    /**
     * Stays hidden until a product has loaded, so the form is never shown with unpriced data.
     */
    private ScrollView scrollView;

    /**
     * 企业信息
     */
    private TextView companyNameView;

    /**
     * 空白提示
     */
    private TextView emptyTipView;

    /**
     * 年数布局
     */
    private RelativeLayout numLayout;
    private TextView unitNameView;
    private TextView numView;
    private ImageButton decreaseButton;
    private ImageButton increaseButton;

    /**
     * 选择人数
     */
    private TextFieldView selectPersonField;

    /**
     * 优惠金额
     */
    private TextFieldView discountField;

    /**
     * 总金额
     */
    private TextFieldView totalMoneyField;

    private TextView buyImmediatelyView;
    private TextView getContractView;
    private TextView payDescView;
    private TextView dealDescView;
    private TextView introduceTitleView;
    private AlxUrlTextView introduceDescView;

    private BuyPro buyPro = null;
    private Product product = null;

    /**
     * Number of years being bought; starts from buyPro.years, and the decrease button never takes
     * it below 1.
     */
    private int years;
    /**
     * Seat count sent with the order; it follows selectedScale.count after the product loads or
     * after a scale is picked.
     */
    private int userCount;
    /**
     * Fixed discount from the intent, subtracted once from the whole total rather than once per
     * year.
     */
    private long discountPrice;
    /**
     * Passed unchanged to StoreService.createOrder; onCreate refuses to open the screen when it is
     * empty.
     */
    private String sign;

    /**
     * 企业规模选项
     */
    private ArrayList<EnterpriseScaleItem> scaleItems = new ArrayList<EnterpriseScaleItem>();
    /**
     * The current tier choice; its count starts as buyPro.userCnt and its price and text are
     * filled in from the matching tier in scaleItems.
     */
    private EnterpriseScaleItem selectedScale;

    /**
     * 选择最小规模值
     */
    protected int minNum = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up the views, and buyPro must be read
        // before it is validated, since initViews dereferences it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_professional_submit_order_activity);
        loadIntentData();
        // Without a BuyPro or its sign the order cannot be submitted, so the activity closes at
        // once instead of showing the form.
        if (null == buyPro || TextUtils.isEmpty(buyPro.sign)) {
            AppLogger.info("Store", "ProfessionalSubmitOrderActivity, defaultValue=" + buyPro);
            finish();
            return;
        }
        initTitleBar();
        initViews();
        // The loading indicator stays up through both chained async steps, loadMinNum and then
        // loadProductData, and is dismissed in the product callback.
        showLoading("");
        loadMinNum();
    }

    protected void loadIntentData() {
        buyPro = getIntent().getParcelableExtra("product_default_value");
    }

    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.store_professional_submit_order, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
    }

    protected void initViews() {
        scrollView = (ScrollView) findViewById(R.id.sv_main_layout);
        scrollView.setVisibility(View.GONE);

        companyNameView = (TextView) findViewById(R.id.tv_company_name);
        companyNameView.setText(ServerClock.getCompanyName());

        emptyTipView = (TextView) findViewById(R.id.empty_bg_tip);
        // Retry path: tapping the empty tip reloads only the product after a 500 ms delay; minNum
        // keeps whatever value it already had.
        emptyTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emptyTipView != null) {
                    emptyTipView.setVisibility(View.GONE);
                }
                showLoading("");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadProductData();
                    }
                }, 500);
            }
        });

        contentLayout = (LinearLayout) findViewById(R.id.ll_content_main);
        numLayout = (RelativeLayout) findViewById(R.id.ll_num_layout);
        unitNameView = (TextView) findViewById(R.id.tv_unit_name);
        numView = (TextView) findViewById(R.id.tv_num);
        decreaseButton = (ImageButton) findViewById(R.id.btn_decrease);
        increaseButton = (ImageButton) findViewById(R.id.btn_increase);


        selectPersonField = (TextFieldView) findViewById(R.id.tfv_select_person);
        discountField = (TextFieldView) findViewById(R.id.tfv_discount);
        totalMoneyField = (TextFieldView) findViewById(R.id.tfv_total_money);

        buyImmediatelyView = (TextView) findViewById(R.id.tv_buy_immediately);
        getContractView = (TextView) findViewById(R.id.tv_get_contract);

        payDescView = (TextView) findViewById(R.id.tv_buy_immediately_desc);
        dealDescView = (TextView) findViewById(R.id.tv_get_contract_desc);
        introduceTitleView = (TextView) findViewById(R.id.tv_introduce_title);
        introduceDescView = (AlxUrlTextView) findViewById(R.id.tv_introduce_desc);


        decreaseButton.setOnClickListener(this);
        increaseButton.setOnClickListener(this);
        selectPersonField.setOnClickListener(this);
        buyImmediatelyView.setOnClickListener(this);
        getContractView.setOnClickListener(this);

        years = buyPro.years;
        userCount = buyPro.userCnt;
        discountPrice = buyPro.disPrice;
        sign = buyPro.sign;
        selectedScale = new EnterpriseScaleItem();
        selectedScale.count = userCount;

        // Initial display comes from the intent values; updateProductView later overwrites the
        // person field once tiers are known.
        numView.setText(years + getString(R.string.year));
        selectPersonField.setTextItemValue(selectedScale.count + getString(R.string.people));
        // With no discount, the discount row and its divider line are hidden completely.
        if (discountPrice == 0) {
            discountField.setVisibility(View.GONE);
            findViewById(R.id.discount_line).setVisibility(View.GONE);
        } else {
            discountField.setTextItemValue(PriceFormatter.formatPrice(discountPrice) + getString(R.string.yuan_name));
        }

        payDescView.setText(buyPro.payDesc);
        dealDescView.setText(buyPro.dealDesc);

        // Returning true consumes the long press, so the view's default long-press handling does
        // not run on the description text.
        introduceDescView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        // Draws the decrease button as disabled when the starting years value is 1 or less.
        updateDecreaseButton(years);

        totalMoneyField.setTextItemLabelColor(getResources().getColor(R.color.store_pay_order_label));
        totalMoneyField.setTextItemValueColor(getResources().getColor(R.color.total_money_color));
        totalMoneyField.setTextItemLabelSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        totalMoneyField.setTextItemValueSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        selectPersonField.setTextItemLabelColor(getResources().getColor(R.color.store_pay_order_label));
        selectPersonField.setTextItemValueSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        discountField.setTextItemLabelColor(getResources().getColor(R.color.store_pay_order_label));
        discountField.setTextItemValueSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    }

    /**
     * Runs DomainService.getDomainNumber in the background, then always continues to
     * loadProductData, whether or not that call succeeded.
     */
    private void loadMinNum() {
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object o) {
                handleMinValue((Long) o);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return loadMinValue(objects);
            }

            protected Long loadMinValue(Object[] objects) {
                Long domainNumber = null;
                try {
                    // Any failure here is swallowed and yields null, which leaves minNum at 0 and
                    // adds no minimum to the tier choice.
                    domainNumber = DomainService.getDomainNumber().data;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return domainNumber;
            }

            protected void handleMinValue(Long domainNumber) {
                AppLogger.info("Store", "minValue, aLong=" + domainNumber);
                if (domainNumber != null) {
                    minNum = domainNumber.intValue();
                    // Rounds up to the next multiple of ten that is strictly greater. For example,
                    // 23 becomes 30, 20 also becomes 30, and 0 becomes 10.
                    minNum = ((minNum / 10) + 1) * 10;
                    AppLogger.info("Store", "minValue=" + minNum);
                }
                loadProductData();
            }
        }.start();
    }

    /**
     * 加载数据
     */
    protected void loadProductData() {
        // Fixed identifiers sent to fetchProductById; the product to load does not depend on the
        // intent.
        final String UID = "144705271616603025848";
        final String PRODUCT_ID = "1";

        StoreService.fetchProductById(UID, PRODUCT_ID, new StoreCallback<Product>() {
            @Override
            public void onSuccess(final Product product) {
                AppLogger.info("Store", "getProductById-->data=" + product);
                // The callback may arrive after the user has left, so stale results are dropped
                // before any views are touched.
                if (isFinishing() ||
                        ProfessionalSubmitOrderActivity.this.isActivityDestroyed()) {
                    return;
                }
                // View updates are posted to the main thread, whichever thread the callback
                // arrives on.
                ProfessionalSubmitOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        ProfessionalSubmitOrderActivity.this.product = product;
                        updateProductView();
                    }
                });
            }

            @Override
            public void onError(final int code, final String message) {
                AppLogger.info("Store", "getProductById-->message=" + message);
                if (isFinishing() ||
                        ProfessionalSubmitOrderActivity.this.isActivityDestroyed()) {
                    return;
                }
                ProfessionalSubmitOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        emptyTipView.setVisibility(View.VISIBLE);
                        // The empty tip is shown for every error, but error code 9 gets no toast.
                        if (code != 9) {
                            showCenterToast(new ErrorHandler().withError(ProfessionalSubmitOrderActivity.this, code, message));
                        }

                    }
                });
            }
        });
    }

    /**
     * 更新Product View
     */
    protected void updateProductView() {
        if (product == null) {
            emptyTipView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            emptyTipView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            // Tiers are rebuilt from scratch on each load, so a retry does not add duplicates.
            scaleItems.clear();
            HashMap<String, Object> hashMap = product.getExtMap();
            if (hashMap != null) {
                Object itemsObj = hashMap.get("items");
                if (itemsObj != null && itemsObj instanceof ArrayList) {
                    ArrayList<Object> items = (ArrayList<Object>) itemsObj;
                    if (items != null && items.size() > 0) {
                        for (Object item : items) {
                            if (item != null && item instanceof Map) {
                                EnterpriseScaleItem enterpriseScaleItem = new EnterpriseScaleItem();
                                try {
                                    // Numbers are expected to be Double and text to be String. An
                                    // entry with a missing or differently typed field throws, is
                                    // caught, and is skipped, so the other tiers still load.
                                    enterpriseScaleItem.count = ((Double) ((Map) item).get("cnt")).intValue();
                                    enterpriseScaleItem.price = ((Double) ((Map) item).get("price")).longValue();
                                    enterpriseScaleItem.text = (String) ((Map) item).get("text");

                                    scaleItems.add(enterpriseScaleItem);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                AppLogger.info("Store", "itemsObj=" + itemsObj);
            }

            // value becomes the smallest tier count that meets minNum: either an exact match, or
            // the next tier when minNum falls between two counts. With tiers 10, 50 and 100 and
            // minNum 30, the check at i=0 finds 10 < 30 < 50, so value is 50. If minNum is below
            // the first count or above the last, neither branch fires and value stays 0.
            int value = 0;
            if (scaleItems != null) {
                for (int i = 0; i < scaleItems.size(); i++) {
                    if (scaleItems.get(i).count == minNum) {
                        value = minNum;
                        product.price = scaleItems.get(i).price;
                        selectedScale.text = scaleItems.get(i).text;
                        break;
                    } else if (i < scaleItems.size() - 1 && minNum > scaleItems.get(i).count && minNum < scaleItems.get(i + 1).count) {
                        value = scaleItems.get(i + 1).count;
                        product.price = scaleItems.get(i + 1).price;
                        selectedScale.text = scaleItems.get(i + 1).text;
                        break;
                    }
                }
                // The intent's user count is raised to the minimum tier but never lowered. With
                // userCnt 20 and value 50 it becomes 50; with userCnt 100 it stays 100.
                if (selectedScale.count < value) {
                    selectedScale.count = value;
                }
                // The price and label come from the tier whose count exactly equals the final
                // count. If no tier matches, product.price keeps the value from the first loop or
                // from the server.
                for (int j = 0; j < scaleItems.size(); j++) {
                    if (scaleItems.get(j).count == selectedScale.count) {
                        selectedScale.price = scaleItems.get(j).price;
                        product.price = scaleItems.get(j).price;
                        selectedScale.text = scaleItems.get(j).text;
                        break;
                    }
                }
            }

            String str = "";
            if (!TextUtils.isEmpty(product.descD)) {
                int startIndex = product.descD.indexOf("<a");
                int endIndex = product.descD.indexOf("</a>");

                if (startIndex >= 0 && endIndex >= startIndex) {
                    str = product.descD.substring(startIndex, endIndex);
                    AppLogger.info("Store", "str=" + str);
                }
            }
            introduceDescView.setText(product.descD);
            introduceDescView.setMovementMethod(LinkMovementMethod.getInstance());

            // selectedScale.price mirrors product.price so that the picker screen receives the
            // price in use.
            selectedScale.price = product.price;
            userCount = selectedScale.count;
            // Above 1000 users the tier's text label is shown instead of a "N people" value.
            if (userCount > 1000) {
                selectPersonField.setTextItemValue("" + selectedScale.text);
            } else {
                selectPersonField.setTextItemValue(selectedScale.count + getString(R.string.people));
            }
            updateTotalPrice();
        }
    }

    /**
     * Total is years times the per-year price minus the discount, clamped to at least 1. For
     * example, 2 years at 10000 with a 5000 discount gives 15000, and a discount of 20000 or more
     * gives 1.
     */
    private void updateTotalPrice() {
        String yuan = getString(R.string.yuan_name);

        long tempPrice = (long) (years * product.price - discountPrice);
        if (tempPrice <= 0) {
            tempPrice = 1;
        }

        totalMoneyField.setTextItemValue(PriceFormatter.formatPrice(tempPrice) + yuan);
    }

    /**
     * Builds the order summary shown in the confirmation dialog, using the same total rule as
     * updateTotalPrice; it has no tradeId yet.
     */
    private Order buildOrder() {
        Order order = new Order();
        order.price = (long) (years * product.price - discountPrice);
        if (order.price <= 0) {
            order.price = 1;
        }

        order.num = years;
        order.product = product;

        order.productId = product.productId;
        return order;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.view_title_left) {
            finish();
        } else if (view.getId() == R.id.btn_decrease) {
            // The guard keeps years at 1 or more, but the button image is refreshed even when no
            // change happens.
            if (years > 1) {
                years--;
                updateNumText();
                updateTotalPrice();
            }

            updateDecreaseButton(years);
        } else if (view.getId() == R.id.btn_increase) {
            ++years;
            updateNumText();
            updateTotalPrice();
            updateDecreaseButton(years);
        } else if (view.getId() == R.id.tfv_select_person) {
            // The picker opens only after at least one tier has been parsed.
            if (scaleItems == null || scaleItems.size() == 0) {
                return;
            }

            Intent intent = new Intent(this, SelectEnterpriseScaleActivity.class);
            intent.putParcelableArrayListExtra("enterprise_scale_list", scaleItems);
            intent.putExtra("enterprise_scale_selected", selectedScale);
            // minNum is passed along with the tiers, presumably so the picker can limit choices;
            // request code 1000 must match the check in onActivityResult.
            intent.putExtra("enterprise_scale_min_value", minNum);
            startActivityForResult(intent, 1000);
        } else if (view.getId() == R.id.tv_buy_immediately) {
            Order order = buildOrder();
            // The type chosen here decides both the dialog's confirm label and the payType
            // submitted: 0 for paying now, 1 for requesting a contract.
            showConfirmDialog(order, 0);
        } else if (view.getId() == R.id.tv_get_contract) {
            Order order = buildOrder();
            showConfirmDialog(order, 1);
        }
    }

    /**
     * 减少按钮是否有效
     */
    private void updateDecreaseButton(int years) {
        // Changes only the look of the button; the years > 1 check in onClick is what actually
        // blocks decreasing.
        if (years > 1) {
            decreaseButton.setBackgroundResource(R.drawable.btn_increase_selector);
            decreaseButton.setImageResource(R.drawable.store_sub1);
        } else {
            decreaseButton.setBackgroundResource(R.drawable.store_order_rounded_bg);
            decreaseButton.setImageResource(R.drawable.store_sub0);
        }
    }

    private void updateNumText() {
        String yearText = getString(R.string.year);
        numView.setText(String.valueOf(years) + yearText);
    }

    @Override
    public String getPageSubtitle() {
        return null;
    }

    private void showConfirmDialog(Order order, final int type) {
        final OrderConfirmDialog dialog = new OrderConfirmDialog(this);
        // The dialog can only be closed through its own buttons, so the user must choose to
        // confirm or cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setCancelButtonText(R.string.cancel);
        if (type == 1) {
            dialog.setConfirmButtonText(R.string.confirm_get_contract);
        } else {
            dialog.setConfirmButtonText(R.string.confirm_go_pay);
        }
        dialog.setTitle(R.string.confirm_order_title);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (type == 1) {
                    submitOrder(1);
                } else {
                    submitOrder(0);
                }
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // If no tier text has been set, the dialog receives null here rather than an empty string.
        dialog.setOrderInfo(order, userCount, selectedScale == null ? "" : selectedScale.text);
        dialog.show();
    }

    /**
     * 提交订单
     *
     * @param payType 0 立即支付，1 获取合同
     */
    public void submitOrder(final int payType) {
        // Checks connectivity before showing the loading indicator, so an offline tap produces
        // only a toast.
        if (!NetChangeReciver.isNetworkAvailable()) {
            showCenterToastRes(R.string.workflow_network_failed_msg);
            return;
        }
        // The order holds exactly one line item: the product, the number of years as num, and the
        // seat count.
        JsonArray orderItems = new JsonArray();
        JsonObject orderItem = new JsonObject();
        orderItem.addProperty("productId", product.productId);
        orderItem.addProperty("num", years);
        orderItem.addProperty("userCnt", userCount);
        orderItems.add(orderItem);

        showLoading(R.string.workflow_submiting_msg);
        // The currency is fixed to CNY, and the discount and sign come from the intent.
        StoreService.createOrder(orderItems, "CNY", payType, discountPrice, sign, new StoreCallback<String>() {
            @Override
            public void onSuccess(final String tradeId) {
                AppLogger.info("", "tradeId=" + tradeId);
                if (isFinishing() ||
                        ProfessionalSubmitOrderActivity.this.isActivityDestroyed()) {
                    return;
                }
                ProfessionalSubmitOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // 创建订单失败
                        if (TextUtils.isEmpty(tradeId)) {
                            showCenterToastRes(R.string.create_order_fail);
                        } else {
                            Order order = new Order();
                            // Recomputes the same total as buildOrder, now with the trade id
                            // attached, for the payment screen.
                            order.price = (long) (years * product.price - discountPrice);
                            if (order.price <= 0) {
                                order.price = 1;
                            }
                            order.num = years;
                            order.tradeId = tradeId;
                            order.product = product;
                            order.productId = product.productId;
                            // Both outcomes close this screen, so returning from payment or from
                            // the contract page does not come back to this form.
                            if (payType == 0) {
                                IntentLauncher.StoreNavigator.openPayment(ProfessionalSubmitOrderActivity.this, order, null, MoaChatActivity.class);
                                finish();
                            } else {
                                // 获取合同成功
                                Intent intent = new Intent(ProfessionalSubmitOrderActivity.this, GetContractSuccessActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final int code, final String message) {
                if (isFinishing() ||
                        ProfessionalSubmitOrderActivity.this.isActivityDestroyed()) {
                    return;
                }
                ProfessionalSubmitOrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        showCenterToast(new ErrorHandler().withError(ProfessionalSubmitOrderActivity.this, code, message));
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scale picker's result is handled. The returned tier replaces selectedScale
        // entirely and sets the seat count and per-year price before the total is recomputed.
        if (1000 == requestCode) {
            if (data != null) {
                selectedScale = data.getParcelableExtra("enterprise_scale_selected");
                userCount = selectedScale.count;
                // Assumes the product has loaded, which is already required for the picker to
                // open, since it only opens when tiers exist.
                product.price = selectedScale.price;
                if (userCount > 1000) {
                    selectPersonField.setTextItemValue("" + selectedScale.text);
                } else {
                    selectPersonField.setTextItemValue(userCount + getString(R.string.people));
                }
                updateTotalPrice();
            }
        }
    }


}
