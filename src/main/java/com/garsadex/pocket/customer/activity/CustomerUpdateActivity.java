/*
 * Edits a customer's name, address, number, website and note, and saves them through
 * CustomerService.updateCustomer. onCreate builds the form and fills it either from the passed
 * override Customer or from a background database read. A tap on the address field's location icon
 * opens the map, and onActivityResult stores the picked coordinates and fills in the address. save
 * sends the fields and any picked place; on success it can open a new legwork for the customer,
 * then returns RESULT_OK.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.map.MapActivity;

import java.sql.SQLException;

/**
 * 修改客户资料: 名称、地址(其右侧的定位图标在地图上选客户的位置)、电话、网址与备注. extra_override 时以
 * extra_customer_to_override (新建客户时填写的资料)覆盖已有客户 extra_customer_sid; extra_return_to_new_legwork 时保存后带着该客户去新建外勤.
 */
public class CustomerUpdateActivity extends Activity {

    /**
     * From extra_customer_sid. In override mode the fields come from another Customer, but the
     * save still goes to this id.
     */
    private long customerSid;
    private EditText name;
    private EditText addr;
    private EditText number;
    private EditText website;
    private EditText note;
    /** 地图上新选的位置 [纬度, 经度], 没选时为 null(保存时保留原来的位置) */
    private double[] pickedPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customer_update_title);
        customerSid = getIntent().getLongExtra("extra_customer_sid", 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        name = field(root, R.string.customer_name);
        addr = field(root, R.string.address);
        addr.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_location, 0);
        addr.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 点在右侧的定位图标上: 在地图上选位置
                if (event.getAction() == MotionEvent.ACTION_UP
                        && event.getX() >= addr.getWidth() - addr.getTotalPaddingRight()) {
                    // getTotalPaddingRight covers the right drawable plus padding. With a width of
                    // 600 and a total right padding of 80, an up event at x 520 or more counts as
                    // the icon; returning true keeps that tap from reaching the text field, and
                    // any other touch returns false for normal editing.
                    IntentLauncher.CommonNavigator.openShareLocation(CustomerUpdateActivity.this, 1, getString(R.string.map_locate));
                    return true;
                }
                return false;
            }
        });
        number = field(root, R.string.cusno);
        website = field(root, R.string.customer_website);
        note = field(root, R.string.customer_note);
        Button save = new Button(this);
        save.setText(R.string.customer_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        root.addView(save);
        setContentView(root);

        // In override mode the passed Customer is shown directly and the database is not read.
        if (getIntent().getBooleanExtra("extra_override", false)) {
            show((Customer) getIntent().getParcelableExtra("extra_customer_to_override"));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Customer c = null;
                    // The failure flag is kept apart from a null customer. A database error closes
                    // the page with a toast, while a null result only leaves the fields empty.
                    boolean failed = false;
                    try {
                        c = CustomerService.getCustomer(customerSid);
                    } catch (SQLException e) {
                        AppLogger.log("CustomerUpdateActivity", "load: " + e);
                        failed = true;
                    }
                    final Customer loaded = c;
                    final boolean loadFailed = failed;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (loadFailed) {
                                    Toast.makeText(CustomerUpdateActivity.this,
                                            R.string.error_code_sql, Toast.LENGTH_SHORT).show();
                                    finish();
                                    return;
                                }
                                show(loaded);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private EditText field(LinearLayout root, int hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        root.addView(e);
        return e;
    }

    private void show(Customer c) {
        // Null leaves every field as it was; the location is not shown in the form.
        if (c == null) {
            return;
        }
        name.setText(c.name);
        addr.setText(c.addr);
        number.setText(c.number);
        website.setText(c.website);
        note.setText(c.note);
    }

    /** 地图上选中的位置记下, 其地址填入地址栏 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A place is kept only for an OK result whose location string MapActivity.parse can read.
        // A cancelled pick keeps any earlier pickedPlace and address text.
        double[] place = resultCode == RESULT_OK && data != null
                ? MapActivity.parse(data.getStringExtra("location")) : null;
        if (place != null) {
            pickedPlace = place;
            addr.setText(CustomerMapUtils.formatAddress(data.getStringExtra("location"), ""));
        }
    }

    private void save() {
        // Every text field is sent as typed, empty strings included; latitude and longitude are
        // set only after a map pick.
        Customer changes = new Customer();
        changes.name = name.getText().toString();
        changes.addr = addr.getText().toString();
        changes.number = number.getText().toString();
        changes.website = website.getText().toString();
        changes.note = note.getText().toString();
        if (pickedPlace != null) {
            changes.latitude = pickedPlace[0];
            changes.longitude = pickedPlace[1];
        }
        CustomerService.updateCustomer(customerSid, changes, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (result.isError) {
                            // Errors become a toast: the invalid-parameter code shows the
                            // empty-name message, a deleted customer shows the
                            // not-visible-or-missing message, and any other code goes through
                            // ErrorHandler. The page stays open so the user can edit and retry.
                            Toast.makeText(CustomerUpdateActivity.this,
                                    result.errorCode == CallbackUtils.CODE_INVALID_PARAM
                                            ? getString(R.string.customer_name_empty) : result.errorCode == ErrorCodes.CUSTOMER_DELETED
                                            ? getString(R.string.customer_not_visible_or_not_exist)
                                            : new ErrorHandler().getErrorMessage(CustomerUpdateActivity.this, result.errorCode),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The legwork page is opened with this customer's id only when the caller
                        // asked for it; either way the caller gets RESULT_OK and this page closes.
                        if (getIntent().getBooleanExtra("extra_return_to_new_legwork", false)) {
                            IntentLauncher.LegworkNavigator.openLegworkLocation(CustomerUpdateActivity.this, null, customerSid);
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }
}
