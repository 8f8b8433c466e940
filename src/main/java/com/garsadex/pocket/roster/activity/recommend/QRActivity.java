/*
 * Shows a QR code for a link passed in by the caller. onCreate inflates the layout and styles a
 * transparent title bar. It then reads the "url" intent extra, hands it to QrCodeGenerator, and
 * puts the returned bitmap in the image view, or shows a toast if no bitmap comes back. The back
 * button in the title bar closes the screen.
 */
package com.garsadex.pocket.roster.activity.recommend;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.QrCodeGenerator;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseNoStatusActivity;

public class QRActivity extends BaseNoStatusActivity implements View.OnClickListener {

    private TitleBar titleBar;

    //二维码
    private ImageView qrImage;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        setupStatusBar();
        initTitleBar();
        // readUrl must run before showQrCode, and qrImage must be looked up before it, because
        // showQrCode reads both fields.
        readUrl();
        qrImage = (ImageView) findViewById(R.id.img_qr);

        showQrCode();
    }

    private void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.recommend_to_friend, this, //
                ImageButton.class, R.drawable.new_back_btn_white, TitleBar.separatorMarker);
        // Alpha 00 makes the title bar fully transparent over the layout, and the centre title
        // text is then turned white.
        titleBar.setTitleBackgroundColor(Color.parseColor("#00ffffff"));
        titleBar.hideBottomLine();
        try {
            View titleView = titleBar.getCenterTitleView();
            if (titleView instanceof TextView) {
                ((TextView) titleView).setTextColor(Color.parseColor("#ffffff"));
            }
        } catch (Exception | Error e) {

        }
    }


    public void readUrl() {
        // 读取要生成二维码的链接
        url = getIntent().getStringExtra("url");
    }



    public void showQrCode() {
        //二维码
        Bitmap bitmap = QrCodeGenerator.createQrCode(this, url);
        if (bitmap != null) {
            qrImage.setImageBitmap(bitmap);
        } else {
            showCenterToast(getString(R.string.qrcode_error));
        }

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
