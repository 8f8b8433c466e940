/*
 * Shows a message and a title supplied by the caller in the "msg_extra" and "title_extra" intent
 * extras. The title bar sends its clicks to this activity, and the view_title_left click closes
 * the screen.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 提示管理员进入不允许编辑权限的管理界面
 *
 */
public class UnModifyAdminActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView messageView;
    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_unmodify);
        initViews();
    }

    private void initViews() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.unmodify_title_name, this, ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker);

        // Either extra may be absent, in which case a null value is passed to the views.
        String msg = getIntent().getStringExtra("msg_extra");
        String title = getIntent().getStringExtra("title_extra");

        messageView = (TextView)findViewById(R.id.msg_txt);
        messageView.setText(msg);

        // The bar is first created with a string resource label, and here that label is set to the
        // caller's title.
        titleBar.setCenterLabel(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_title_left:
            finish();
            break;
        default:
            break;
        }
    }

}
