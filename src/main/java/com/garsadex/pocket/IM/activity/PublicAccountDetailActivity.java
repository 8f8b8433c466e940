/*
 * Shows a public account's detail screen. It fills the head image and name from the contact extra,
 * creates PushPresenter when a server id is known, and always sets up ChatRecordPresenter. All
 * wiring happens in onCreate. The only click handled is the title bar's left button, which closes
 * the screen.
 */
package com.garsadex.pocket.IM.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.presenter.ChatRecordPresenter;
import com.garsadex.pocket.IM.presenter.PushPresenter;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 公众号详情：名称与头像、新消息提醒开关、聊天记录。extras：contact（公众号），server_id（公众号的 serverId）
 */
public class PublicAccountDetailActivity extends BaseImageCacheActivity implements View.OnClickListener {

	private Contact contact;
	private long serverId;
	private PushPresenter pushPresenter;
	private ChatRecordPresenter chatRecordPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_account_detail);
		contact = getIntent().getParcelableExtra("contact");
		// An explicit server_id extra wins. Without it the contact's serverId is used, and with
		// neither the id is 0.
		serverId = getIntent().getLongExtra("server_id", contact != null ? contact.serverId : 0);
		TitleBar.createTitleWithListener(this, R.string.public_account_detail, this,
				new Object[] { ImageButton.class, R.drawable.new_back_btn });
		if (contact != null) {
			ImageView head = (ImageView) findViewById(R.id.img_head);
			TextView name = (TextView) findViewById(R.id.txt_name);
			imageWorker.loadImage(PictureInfo.newContactSmall(contact.getThumbLabel()), contact.name, head);
			name.setText(contact.getName());
		}
		// For an id of 0 or less, PushPresenter is never created and pushPresenter stays null.
		if (serverId > 0) {
			pushPresenter = new PushPresenter(this, serverId);
			pushPresenter.attachWindow(getWindow());
			pushPresenter.init();
		}
		// Calls init, then prepare, then bindContact only when a contact came in. Without a
		// contact the record presenter is prepared but left unbound.
		chatRecordPresenter = new ChatRecordPresenter(this);
		chatRecordPresenter.init();
		chatRecordPresenter.prepare();
		if (contact != null) {
			chatRecordPresenter.bindContact(contact);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
