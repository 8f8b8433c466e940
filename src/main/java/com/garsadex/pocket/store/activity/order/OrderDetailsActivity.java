/*
 * Shows one order from the OrderDetail passed in the intent extra "extra_order_detail". The base
 * class calls the overridden hooks: parseIntent reads the detail, findViews looks up the header
 * and details views, and onDataReady wires the product header click and binds the data.
 * bindOrderDetail fills the header with icon, name, description and price, then chooses one of
 * three fill methods by product type, each appending label and value rows to OrderDetailsView in
 * call order. Prices are divided by 100 for display and discount coupons by 10.
 */
package com.garsadex.pocket.store.activity.order;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.common.pojo.StoreAttachment;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.Invoice;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.OrderDetailsView;
import com.garsadex.pocket.uin.common.BaseScrollActivity;
import com.garsadex.pocket.uin.widget.FormItem;
import com.garsadex.pocket.utils.DateUtils;

import java.text.SimpleDateFormat;

/**
 * 订单详情
 */
public class OrderDetailsActivity extends BaseScrollActivity {
    /** 订单类型 标题栏产品布局 */
    private RelativeLayout productLayout;
    /** 产品图片 */
    private ImageView iconView;
    /** 产品标题 */
    private TextView nameView;
    /** 产品描述 */
    private TextView descView;
    /** 价格 */
    private FormItem priceItem;
    /** 详细信息布局 */
    private OrderDetailsView detailsView;

    /** 订单详情 */
    private OrderDetail orderDetail;

    /** 人民币符合 **/
    private String currencySymbol;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_order_details;
    }

    @Override
    protected Object[] getLoadingArgs() {
        // Loading title arguments: a back image button with the new_back_btn drawable.
        return new Object[]{
                android.widget.ImageButton.class, R.drawable.new_back_btn,
        };
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.order_details);
    }

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);
        // When the extra is missing, the screen shows a toast, requests finish and logs, and still
        // returns the intent.
        orderDetail = intent.getParcelableExtra("extra_order_detail");
        if (orderDetail == null) {
            showCenterToastRes(R.string.order_details_not_exist);
            finish();
            AppLogger.log("OrderDetailsActivity", "tradeId == null");
        }
        return intent;
    }

    @Override
    protected boolean isTitleShown() {
        return true;
    }

    @Override
    protected boolean isFillViewport() {
        return true;
    }

    @Override
    protected void findViews() {
        super.findViews();
        productLayout = (RelativeLayout) findViewById(R.id.rl_product);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        nameView = (TextView) findViewById(R.id.tv_name);
        descView = (TextView) findViewById(R.id.tv_desc);
        priceItem = (FormItem) findViewById(R.id.fi_price);
        detailsView = (OrderDetailsView) findViewById(R.id.odv);
    }

    @Override
    protected void onDataReady() {
        super.onDataReady();
        // Taps on the product header reach onClick below, which opens the product detail.
        productLayout.setOnClickListener(this);
        //绑定数据
        bindOrderDetail();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_product:
                if (orderDetail != null) {
                    // The third argument is null; other view ids go to the base class.
                    IntentLauncher.StoreNavigator.openProductDetail(this, orderDetail.product, null);
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * 绑定订单详情
     */
    private void bindOrderDetail() {
        Product product = orderDetail.product;
        Order order = orderDetail.order;
        Invoice invoice = orderDetail.invoice;
        // The header and detail rows are filled only when a product exists. The price and detail
        // rows also need an order.
        if (product != null) {
            //填充头部显示信息
            StoreAttachment attachment = product.getIcon();
            // Without an icon attachment the image view is left unchanged; otherwise the image
            // loads with store_default_head_color and store_list_icon_width used for both width
            // and height.
            if (attachment != null) {
                loadImage(StoreAttachment.getImageSource(attachment), iconView, true, getResources().getColor(R.color.store_default_head_color)
                        , getResources().getDimensionPixelSize(R.dimen.store_list_icon_width)
                        , getResources().getDimensionPixelSize(R.dimen.store_list_icon_width));
            }

            nameView.setText(product.name);
            descView.setText(product.descS);
            if (order != null) {
                // An original price of -1 gives an empty price text; any other value is divided by
                // 100 and formatted with two decimals, e.g. 12900 becomes 129.0 before formatting.
                String price = order.getOriginalPrice() == -1 ? "" : DistanceFormatter.formatDecimal((double) (order.getOriginalPrice()) / 100, 2);
                // The currency symbol is read once and kept in currencySymbol; the label is
                // symbol, price, then the unit text from PriceFormatter.formatPriceUnit.
                priceItem.setName(new StringBuilder().append(currencySymbol == null ? (currencySymbol = getString(R.string.rmb_symbol)) : currencySymbol)
                        .append(price).append(PriceFormatter.formatPriceUnit(order, product, this)).toString());
            }

            //订单详情
            if (order != null) {
                // Types 1, 2 and 3 pick the simple, group and mass fill; any other type adds no
                // detail rows.
                switch (product.type) {
                    case 1:
                        fillSimpleOrder(order, product);
                        break;
                    case 2:
                        fillGroupOrder(order, product);
                        break;
                    case 3:
                        fillMassOrder(order, product);
                        break;
                }
            }
        }
    }

    /**
     * 格式化时间
     */
    private String formatTime(long time) {
        // Formats a millisecond time as year-month-day hour:minute in the time zone from
        // DateUtils.getTimeZone(); a new formatter is made on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(DateUtils.getTimeZone());
        return format.format(time);
    }

    /**
     * @param order   订单
     * @param product 产品
     */
    private void fillSimpleOrder(Order order, Product product) {
        //订单编号
        detailsView.addItem(getString(R.string.order_detail_order_id), order.orderId);
        //支付时间
        detailsView.addItem(getString(R.string.order_detail_pay_time), formatTime(order.payTime));
        //购买份数
        detailsView.addItem(getString(R.string.order_detail_amount), "" + order.num);
        //付款人
        detailsView.addItem(getString(R.string.order_detail_pay_person), AvatarLoader.isEmpty(order.payer) ? getString(R.string.null_str) : order.payer.name);
        // Rows so far, in order: order id, pay time, copies bought, and the payer's name, or
        // R.string.null_str when AvatarLoader.isEmpty(order.payer) is true. A coupon row follows
        // only when the order has a coupon: type 1 shows num / 10 with one decimal, e.g. 85 gives
        // 8.5, and any other type shows num / 100 with two decimals, e.g. 500 gives 5.0 before
        // formatting.
        Coupon coupon = order.getCoupon();
        if (coupon != null) {
            String couponText = coupon.type == 1 ?
                    getString(R.string.discount_coupon_s_count, DistanceFormatter.formatDecimal((double) (coupon.num) / 10, 1)) :
                    getString(R.string.cash_coupon_s_yuan, DistanceFormatter.formatDecimal((double) (coupon.num) / 100, 2));
            detailsView.addItem(getString(R.string.order_detail_conpon_used), couponText);
        }
        // The last row is the amount paid, order.price divided by 100, e.g. 9900 gives 99.0 before
        // formatting to two decimals.
        detailsView.addItem(getString(R.string.order_detail_pay_amount),
                getString(R.string.n_s_yuan, DistanceFormatter.formatDecimal((double) (order.price) / 100, 2)));
    }

    /**
     * @param order   订单
     * @param product 产品
     */
    private void fillGroupOrder(Order order, Product product) {
        //订单编号
        detailsView.addItem(getString(R.string.order_detail_order_id), order.orderId);
        //支付时间
        detailsView.addItem(getString(R.string.order_detail_pay_time), formatTime(order.payTime));
        //购买时长
        if (product != null && product.getType() == ProductType.MASS_TEXT) {
            // After order id and pay time, a MASS_TEXT product shows num times the unit count as a
            // bare number, e.g. num 2 and unit count 500 give "1000".
            if (order != null) {
                detailsView.addItem(getString(R.string.order_detail_amount), order.num * order.getUnitCount() + "");
            } else {
                detailsView.addItem(getString(R.string.order_detail_amount), "" + order.num);
            }
        } else {
            // Other products get the same product followed by the time unit text, e.g. num 2 and
            // unit count 6 give "12" plus the formatted unit.
            String itemsStr = order != null ? PriceFormatter.formatTimeUnit(order.getTimeUnit(), this) : "";
            detailsView.addItem(getString(R.string.x_unir_of_time), (order.num * order.getUnitCount()) + itemsStr);
        }
        //付款人
        detailsView.addItem(getString(R.string.order_detail_pay_person), AvatarLoader.isEmpty(order.payer) ? getString(R.string.null_str) : order.payer.name);
        // Payer, coupon and amount rows follow the same rules as in fillSimpleOrder.
        Coupon coupon = order.getCoupon();
        if (coupon != null) {
            String couponText = coupon.type == 1 ?
                    getString(R.string.discount_coupon_s_count, DistanceFormatter.formatDecimal((double) (coupon.num) / 10, 1)) :
                    getString(R.string.cash_coupon_s_yuan, DistanceFormatter.formatDecimal((double) (coupon.num) / 100, 2));
            detailsView.addItem(getString(R.string.order_detail_conpon_used), couponText);
        }
        detailsView.addItem(getString(R.string.order_detail_pay_amount),
                getString(R.string.n_s_yuan, DistanceFormatter.formatDecimal((double) (order.price) / 100, 2)));
    }

    /**
     * @param order   订单
     * @param product 产品
     */
    private void fillMassOrder(Order order, Product product) {
        //订单编号
        detailsView.addItem(getString(R.string.order_detail_order_id), order.orderId);
        //支付时间
        detailsView.addItem(getString(R.string.order_detail_pay_time), formatTime(order.payTime));
        //发送群发人数
        detailsView.addItem(getString(R.string.order_detail_count_of_people),
                getString(R.string.people_count, (order.receivers != null ? order.receivers.size() : 0)));
        //购买时长
        String itemsStr = order != null ? PriceFormatter.formatTimeUnit(order.getTimeUnit(), this) : "";
        // After order id, pay time and the receiver count, which is 0 when receivers is null, the
        // duration row is num times the unit count followed by the time unit text.
        detailsView.addItem(getString(R.string.x_unir_of_time), (order.num * order.getUnitCount()) + itemsStr);
        //付款人
        detailsView.addItem(getString(R.string.order_detail_pay_person), AvatarLoader.isEmpty(order.payer) ? getString(R.string.null_str) : order.payer.name);
        // Payer, coupon and amount rows follow the same rules as in fillSimpleOrder.
        Coupon coupon = order.getCoupon();
        if (coupon != null) {
            String couponText = coupon.type == 1 ?
                    getString(R.string.discount_coupon_s_count, DistanceFormatter.formatDecimal((double) (coupon.num) / 10, 1)) :
                    getString(R.string.cash_coupon_s_yuan, DistanceFormatter.formatDecimal((double) (coupon.num) / 100, 2));
            detailsView.addItem(getString(R.string.order_detail_conpon_used), couponText);
        }
        detailsView.addItem(getString(R.string.order_detail_pay_amount),
                getString(R.string.n_s_yuan, DistanceFormatter.formatDecimal((double) (order.price) / 100, 2)));
    }
}
