/*
 * Settings screen for a one-to-one chat. It reads the partner from the "contact" parcelable extra
 * and shows a partner tile, which opens person details, and an add tile, which opens a
 * multi-person chooser seeded with the partner. Push and chat-record presenters are attached as
 * well. onCreate depends on initViews creating chatRecordPresenter before it calls prepare and
 * bindContact.
 */
package com.garsadex.pocket.IM.activity.groupchat;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.presenter.ChatRecordPresenter;
import com.garsadex.pocket.IM.presenter.PushPresenter;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

public class GroupSingleChatActivity extends BaseImageCacheActivity implements View.OnClickListener
{
	private View itemUser;
	private View itemAdd;
	/**
	 * Null when the intent has no "contact" extra. In that case the user tile shows no image or
	 * name, and tapping it opens person details with id 0.
	 */
	private Contact contact;
	private PushPresenter pushPresenter;
	private ChatRecordPresenter chatRecordPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_single_chat);
		readContact();
		initTitleBar();
		initViews();
		chatRecordPresenter.prepare();
		chatRecordPresenter.bindContact(contact);
	}

	public void readContact() {
		contact = getIntent().getParcelableExtra("contact");
	}

	public void initTitleBar() {
		// Only a back button is added; unlike the group screen, no separator marker is passed.
		TitleBar.createTitleWithListener(this, R.string.chat_setting, this,// Button:用户单击返回
				new Object[] { ImageButton.class, R.drawable.new_back_btn });
	}

	public void initViews() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		findViewById(R.id.linear_container).setMinimumHeight(dm.heightPixels / 2);
		itemUser = findViewById(R.id.item_user);
		itemAdd = findViewById(R.id.item_add);
		bindUserItem();
		bindAddItem();
		// The push presenter is keyed by the partner's server id, so it is created only when a
		// contact was supplied.
		if (contact != null) {
			pushPresenter = new PushPresenter(this, contact.serverId);
			pushPresenter.attachWindow(getWindow());
			pushPresenter.init();
		}
		// Created after the tiles are bound; onCreate uses it right after initViews returns.
		chatRecordPresenter = new ChatRecordPresenter(this);
		chatRecordPresenter.init();
	}

	public void bindUserItem() {
		ImageView img = (ImageView) itemUser.findViewById(R.id.img_head);
		TextView name = (TextView) itemUser.findViewById(R.id.txt_name);
		if (contact != null) {
			PictureInfo pinfo = PictureInfo.newContactSmall(contact.getThumbLabel());
			imageWorker.loadImage(pinfo, contact.name, img);
			name.setText(contact.getName());
		}
		itemUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long id = contact == null ? 0 : contact.serverId;
				IntentLauncher.startPersonDetail(GroupSingleChatActivity.this, id);
			}
		});
	}

	public void bindAddItem() {
		ImageView img = (ImageView) itemAdd.findViewById(R.id.img_head);
		TextView name = (TextView) itemAdd.findViewById(R.id.txt_name);
		img.setImageResource(R.drawable.contact_add);
		img.setBackgroundResource(R.drawable.shape_drawable_circle);
		// The add tile has an empty label, unlike the group screen's "add" text.
		name.setText("");
		// 10 dp inner padding, the same inset the group grid gives its action tiles.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
				.getDisplayMetrics());
		img.setPadding(padding, padding, padding, padding);
		itemAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The shared choose cache is cleared, then the current chat partner is placed in it
				// before the chooser opens.
				ChooserParamHolder.resetAll();
				MoaApplication.getInstance().getContactSelection().addContact(contact);
				ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
				builder.withSingleChoice(false).withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_CHAT)
						.withActivity(GroupSingleChatActivity.this).withExtensionTag(6)
						.withMaxCount(19);

				Intent intent = new Intent(GroupSingleChatActivity.this, CommonChooseActivity.class);
				intent.putExtra("choose_param", builder.build());
				intent.putExtra("animType", true);
				GroupSingleChatActivity.this.startActivity(intent);
			}
		});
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
