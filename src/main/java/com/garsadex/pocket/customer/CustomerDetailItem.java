/*
 * Builds a vertical list of TextViews for one contact of a customer and routes taps and long
 * presses to callbacks set by the caller. createView must run before setTitle has any effect,
 * because createView creates the title view. The callbacks are read at the moment of the tap, so
 * they can be set before or after the view is built. Empty values produce no row.
 */
package com.garsadex.pocket.customer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户详情里的一个联系人: 标题、姓名职位与各项联系方式. 点号码拨打, 长按复制(号码还可拨打、发短信).
 */
public class CustomerDetailItem {

    /** 拨打与发短信 */
    public interface PhoneCallback {
        void onCall(String phone);

        void onSendMessage(String phone);
    }

    private PhoneCallback phoneCallback;
    private LongClickCallback longClickCallback;
    /**
     * Set by createView; holds the view from the latest call.
     */
    private TextView titleView;

    public void setPhoneCallback(PhoneCallback callback) {
        this.phoneCallback = callback;
    }

    public void setLongClickCallback(LongClickCallback callback) {
        this.longClickCallback = callback;
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public View createView(Context context, CustomerDetailVo.ContactVo vo, ViewGroup parent) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setText(R.string.contact_info);
        root.addView(titleView);
        // Name and position are joined by a space, e.g. "Wang" and "Manager" give "Wang Manager".
        // With neither, the text is empty and the row is skipped.
        String head = (vo.name == null ? "" : vo.name) + (TextUtils.isEmpty(vo.position) ? "" : " " + vo.position);
        addLine(context, root, head, 0);
        // Mobiles come before landlines, and both lists must be non-null. Each number row passes
        // type 1 on long press, so the receiver can offer calling and texting.
        List<String> numbers = new ArrayList<String>(vo.mobiles);
        numbers.addAll(vo.phones);
        for (final String number : numbers) {
            TextView v = addLine(context, root, number, 1);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (phoneCallback != null) {
                        phoneCallback.onCall(number);
                    }
                }
            });
        }
        addLine(context, root, vo.email, 0);
        addLine(context, root, vo.qq, 0);
        addLine(context, root, vo.weixin, 0);
        addLine(context, root, vo.weibo, 0);
        addLine(context, root, vo.fax, 0);
        addLine(context, root, vo.address, 0);
        addLine(context, root, vo.note, 0);
        return root;
    }

    /**
     * The view is returned even when the text is empty, but it is then not attached, so any
     * listener the caller sets on it never fires.
     */
    private TextView addLine(Context context, LinearLayout root, final String text, final int type) {
        TextView v = new TextView(context);
        if (TextUtils.isEmpty(text)) {
            return v;
        }
        v.setText(text);
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickCallback != null) {
                    longClickCallback.onLongClickCallback(text, type);
                }
                // Returning true consumes the long press, so a number row's tap handler does not
                // also run.
                return true;
            }
        });
        root.addView(v);
        return v;
    }
}
