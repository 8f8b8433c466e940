/*
 * Builds a one-screen form in code, with a caption, a decimal field and a save button. The target
 * is kept in private SharedPreferences under a key made from the person id and the month count.
 * When the screen opens, a value saved earlier under that key wins over the key_price extra.
 * Saving stores only text that parses as a double, then returns RESULT_OK and closes.
 */
package com.garsadex.pocket.salesopp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;

/**
 * 销售目标: 某人(key_pid, key_name)在 key_year 个月内的目标金额, 初值 key_price; 保存后留在本机.
 */
public class SalesTargetPriceActivity extends Activity {

    private static final String PREFS = "sales_target";

    private EditText price;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sales_target_title);
        long pid = getIntent().getLongExtra("key_pid", 0);
        int months = getIntent().getIntExtra("key_year", 0);
        // Example: pid 15 and months 12 give the key "15_12". If both extras are missing, every
        // such screen shares the key "0_0".
        key = pid + "_" + months;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView who = new TextView(this);
        who.setText(getString(R.string.sales_target_of, getIntent().getStringExtra("key_name"), months));
        price = new EditText(this);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // With nothing saved yet, key_price is shown through String.valueOf, so 5000 appears as
        // "5000.0" and a missing extra as "0.0".
        price.setText(prefs.getString(key, String.valueOf(getIntent().getDoubleExtra("key_price", 0))));
        Button save = new Button(this);
        save.setText(R.string.sales_opp_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = price.getText().toString().trim();
                try {
                    // The parse only validates the text. Empty text fails here and shows the hint
                    // toast. What gets stored is the trimmed text, not the parsed number.
                    Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    Toast.makeText(SalesTargetPriceActivity.this, R.string.sales_opp_price_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // apply() writes in the background, so the result and finish() do not wait for the
                // disk.
                prefs.edit().putString(key, text).apply();
                setResult(RESULT_OK);
                finish();
            }
        });
        root.addView(who);
        root.addView(price);
        root.addView(save);
        setContentView(root);
    }
}
