/*
 * Builds editable post text from the intent's title and url extras, then hands the trimmed text to
 * WeiboShareUtils when the send button is tapped. Either extra may be absent. If the result is
 * empty, tapping send only shows a toast.
 */
package com.garsadex.pocket.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;

/**
 * 分享到微博：标题与链接作为正文（可以修改），发送前先授权
 */
public class SinaWeiboShareActivity extends BaseFragmentActivity {

	private EditText contentEdit;
	private WeiboShareUtils weibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity_weibo);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		contentEdit = (EditText) findViewById(R.id.et_weibo_content);
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(title)) {
			text.append(title);
		}
		if (!TextUtils.isEmpty(url)) {
			// The space goes in only when a title comes before the url: title A and url B give "A
			// B", while a url alone gives just B.
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(url);
		}
		contentEdit.setText(text);
		weibo = new WeiboShareUtils(this);
		findViewById(R.id.btn_weibo_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means text made only of whitespace counts as empty and is never sent.
				String content = contentEdit.getText().toString().trim();
				if (content.length() == 0) {
					Toast.makeText(SinaWeiboShareActivity.this, R.string.share_weibo_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				weibo.sendWeiboText(content, true);
			}
		});
	}
}
