/*
 * Screen for writing a reply. It reads the target ids, module, optional reply-to contact, notify
 * list and hint from the launching Intent. The user types text with emoji images and can attach up
 * to three pictures. The @FormField fields and the @FormMethod getters supply the values for the
 * Reply entity, which onFormDataReady receives and posts through ReplyService. An emoji panel
 * fragment is added or removed on demand and tracked by expressionShown. The edit box height is
 * recalculated whenever the soft keyboard appears or disappears, and on success the new reply id
 * goes back to the caller as a result extra.
 */
package com.garsadex.pocket.uin.common;

import com.garsadex.pocket.MoaApplication;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.componfragment.AllExpressionFragment;
import com.garsadex.pocket.IM.activity.componfragment.ChatExpressionFragment;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.annotation.Backup;
import com.garsadex.pocket.common.annotation.FormEntity;
import com.garsadex.pocket.common.annotation.FormField;
import com.garsadex.pocket.common.annotation.FormMethod;
import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.common.annotation.Validate;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.text.TextLinkParser;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.KeyBroadListenerFrameLayout;
import com.garsadex.pocket.ui.widget.PanelLayout;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.uin.widget.FormEditText;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.FileStorage;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建评论的界面
 * <p>
 * Activity ：创建评论界面
 */
@FormEntity(value = Reply.class)
public class CreateReplyActivity extends AutoSaveSubmitActivity implements AllExpressionFragment.ExpressionSelectListener {

	//@formatter:off //************************************************************
	// intent data
	//************************************************************

	//@formatter:on
	/*
	 * 模块id
	 */
	@FormField(isValue = true, order = 6)
	protected Reply.ReplyType replyModule;
	/*
	 * 二级sid
	 */
	@FormField(isValue = true, order = 1)
	private Long subSid;
	/*
	 * 二级uid
	 */
	@FormField(isValue = true, order = 7)
	protected long subUid;
	/*
	 * 被评论人
	 */
	private List<Contact> replyToContacts;
	/*
	 * 被评论人id
	 */
	private List<Long> replyToIds;

	/*
	 * 附加知会的人id
	 */
	@FormField(isValue = true, order = 3)
	private ArrayList<Long> notifyWhom;

	/**
	 * hint文字
	 */
	private String hintText;

	//@formatter:off //************************************************************
	// UI components
	//************************************************************

	//@formatter:on
	@Backup
	private FlexiblePictureLayout picturesLayout;
	/**
	 * The regex "(.|\s)+" needs at least one character of any kind, newlines included, so empty
	 * content fails validation with the reply_please_enter_content message.
	 */
	@Backup
	@Validate(regex = "(.|\\s)+", message = R.string.reply_please_enter_content, valueType = 1, order = 0)
	private FormEditText contentEdit;
	private ImageButton takePhotoButton;
	private ImageButton getPhotoButton;
	private ImageButton emotionButton;
	private PanelLayout expressionPanel;
	private KeyBroadListenerFrameLayout keyboardRoot;
	private LinearLayout stillBlock;
	private LinearLayout scrollWrapper;

	//@formatter:off //************************************************************
	// others
	//************************************************************

	//@formatter:on
	/**
	 * 编辑框的高度，默认。（用键盘弹起时调整）
	 */
	private int editHeightBase;
	/**
	 * 键盘是否弹起
	 */
	private boolean keyboardShowing;
	/**
	 * 是否缺少数据
	 */
	private boolean dataMissing;
	/**
	 * 表情面板碎片
	 */
	private ChatExpressionFragment expressionFragment;
	/**
	 * 是否展开表情布局
	 */
	private boolean expressionShown;

	//@formatter:off //************************************************************
	// method
	//************************************************************

	//@formatter:on
	@FormMethod(order = 2, type = FormUtils.EntityMethodType.BUILD)
	private Reply.ContentJsonData getContentJsonData() {
		Reply.ContentJsonData content = new Reply.ContentJsonData();
		// Only the first contact becomes replyTo, with its name and server id; with no reply-to
		// contact the replyTo part stays unset.
		if(replyToContacts != null && replyToContacts.size() > 0) {
			Contact replyToContact = replyToContacts.get(0);
			content.replyTo = new Reply.ContentJsonData.ReplyToJsonData();
			content.replyTo.name = replyToContact.name;
			content.replyTo.sid = replyToContact.getServerId();
		}

		ArrayList<Reply.ContentJsonData.LinkJsonData> links = new ArrayList<Reply.ContentJsonData.LinkJsonData>();
		// parse reads the editor text, adds each link it finds to links and returns the text that
		// is stored as content.text.
		String text = TextLinkParser.parse(contentEdit.getText(), links, this);
		content.link = links;
		content.text = text;
		return content;
	}

	@FormMethod(order = 4, type = FormUtils.EntityMethodType.BUILD)
	private long getCreateTime() {
		// Creation time comes from ServerClock (the device clock corrected by the server's offset)
		// when the entity is built.
		return ServerClock.getServerTime();
	}

	@FormMethod(order = 5, type = FormUtils.EntityMethodType.BUILD)
	private String getCreateBy() {
		// Concatenating with an empty string turns the numeric user id into the String the entity
		// expects.
		return "" + MoaApplication.getInstance().getCurrentUserId();
	}

	@FormMethod(order = 8, type = FormUtils.EntityMethodType.BUILD)
	protected List<Attachment> getPics() {
		// The attachments come from the parent class, which manages the pictures shown in
		// picturesLayout.
		return getAttachments();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen in AndroidUtils' activity list; finish() removes it again.
		AndroidUtils.addActivity(this);
	}

	@Override
	public void finish() {
		super.finish();
		AndroidUtils.removeActivity(this);
	}

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);

		String module = intent.getStringExtra("extra_module");
		// A missing extra makes valueOf throw NullPointerException and an unknown name throws
		// IllegalArgumentException; both are caught and logged, leaving replyModule null.
		try {
			replyModule = Reply.ReplyType.valueOf(module);
		} catch (Exception e) {
			AppLogger.log("CreateReplyActivity", Log.getStackTraceString(e));
		}
		// A missing extra reads as 0, so any value ≤ 0 counts as missing and shows a dialog that
		// closes the screen when clicked. subUid is checked the same way, so if both ids are
		// missing two dialogs appear.
		subSid = intent.getLongExtra("extra_subSid", 0);
		if (subSid <= 0) {
			dataMissing = true;
			showConfirmDialog(getString(R.string.data_missed_alert), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			AppLogger.log("CreateReplyActivity", "subSid = " + subSid);
		}
		subUid = intent.getLongExtra("extra_subUid", 0);
		if (subUid <= 0) {
			dataMissing = true;
			showConfirmDialog(getString(R.string.data_missed_alert), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			AppLogger.log("CreateReplyActivity", "subUid = " + subUid);
		}

		// The reply-to contact is optional; when present it is held as one-element lists of
		// contacts and server ids.
		Contact replyTo = intent.getParcelableExtra("extra_replyTo");
		if (replyTo != null) {
			replyToContacts = new ArrayList<Contact>();
			replyToContacts.add(replyTo);

			replyToIds = new ArrayList<Long>();
			replyToIds.add(replyTo.serverId);
		}

		// Stays null when the caller passed no notify list.
		notifyWhom = (ArrayList<Long>) intent
				.getSerializableExtra("extra_notify_whom");

		hintText = intent.getStringExtra("extra_hint");
		return intent;
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		picturesLayout = (FlexiblePictureLayout) findViewById(R.id.gl_photo_container);
		contentEdit = (FormEditText) findViewById(R.id.fe_content);
		takePhotoButton = (ImageButton) findViewById(R.id.imgbtn_take_photo);
		getPhotoButton = (ImageButton) findViewById(R.id.imgbtn_get_photo);
		emotionButton = (ImageButton) findViewById(R.id.imgbtn_emotion);
		stillBlock = (LinearLayout) findViewById(R.id.ll_still_block);
		scrollWrapper = (LinearLayout) findViewById(R.id.ll_scroll_wrapper);
		keyboardRoot = (KeyBroadListenerFrameLayout) findViewById(R.id.ll_root);
		expressionPanel = (PanelLayout) findViewById(R.id.send_expression_attachment_container);
		// The panel starts hidden, which matches expressionShown starting false.
		expressionPanel.setVisibility(View.GONE);
	}

	@Override
	protected void initViews() {

		// Copies the existing filters and appends a 5000-character length filter so the earlier
		// filters keep working. For example, two existing filters give an array of three with the
		// length filter at index 2.
		InputFilter[] oldFilters = contentEdit.getFilters();
		InputFilter[] newFilters = new InputFilter[oldFilters != null ? oldFilters.length + 1 : 1];
		if (oldFilters != null) {
			for (int i = 0; i < oldFilters.length; i++) {
				newFilters[i] = oldFilters[i];
			}
		}
		newFilters[newFilters.length - 1] = new InputFilter.LengthFilter(5000);
		contentEdit.setFilters(newFilters);

		if (hintText != null) {
			contentEdit.setHint(hintText);
		}

		takePhotoButton.setOnClickListener(this);
		getPhotoButton.setOnClickListener(this);
		emotionButton.setOnClickListener(this);
		contentEdit.setOnClickListener(this);
		// Records the edit box height once, at its first pre-draw, and then removes the listener.
		// adjustEditHeight uses that value as the lower bound for the box.
		contentEdit.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				contentEdit.getViewTreeObserver().removeOnPreDrawListener(this);
				editHeightBase = contentEdit.getHeight();
				return false;
			}
		});

		// When replying to someone, this hint replaces any hint passed in extra_hint.
		if (replyToContacts != null && replyToContacts.size() > 0) {
			contentEdit.setHint(getString(R.string.notice_reply_other_hint,
					replyToContacts.get(0).name));
		}
		keyboardRoot.setOnKeyboardShowingListener(new KeyBroadListenerFrameLayout.OnKeyboardShowingListener() {
			@Override
			public void onKeyboardShowing(boolean shown) {
				// The height is adjusted only when the keyboard changes state (hidden to shown or
				// shown to hidden). It is posted to run after this callback returns, and repeated
				// reports of the same state only update keyboardShowing.
				if (!CreateReplyActivity.this.keyboardShowing && shown) {
					keyboardRoot.postDelayed(new Runnable() {
						@Override
						public void run() {
							adjustEditHeight();
						}
					}, 2);
				} else if (CreateReplyActivity.this.keyboardShowing && !shown) {
					keyboardRoot.postDelayed(new Runnable() {
						@Override
						public void run() {
							adjustEditHeight();
						}
					}, 2);
				}
				CreateReplyActivity.this.keyboardShowing = shown;
			}
		});

		// The form is set up only after the filters, hints and listeners above are in place.
		initForm();
	}

	private synchronized void toggleExpressionPanel() {
		// The keyboard is hidden before the panel toggles, so the keyboard and the emoji panel are
		// not both open.
		KeyboardUtils.hideKeyboard(this);
		if (!expressionShown) {
			showExpressionPanel(false);
		} else {
			hideExpressionPanel(false);
		}
	}

	public void showExpressionPanel(boolean useAnim) {
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction trx = fragMgr.beginTransaction();
		if (useAnim) {
			trx.setCustomAnimations(R.anim.attach_bottom_in, R.anim.attach_bottom_out);
		}
		// Each show adds a fresh fragment, which hideExpressionPanel removes later; the send
		// button inside it is hidden.
		expressionFragment = new ChatExpressionFragment();
		expressionFragment.setSendVisible(false);
		trx.add(R.id.send_expression_attachment_container, expressionFragment);

		expressionPanel.setVisibility(View.VISIBLE);
		FragmentUtils.commit(trx);
		expressionShown = true;
	}

	public void hideExpressionPanel(boolean useAnim) {
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction trx = fragMgr.beginTransaction();
		if (useAnim) {
			trx.setCustomAnimations(R.anim.attach_bottom_in, R.anim.attach_bottom_out);
		}
		// Show must run before hide, or expressionFragment is still null. Every caller checks
		// expressionShown first.
		trx.remove(expressionFragment);
		expressionPanel.setVisibility(View.GONE);
		FragmentUtils.commit(trx);
		expressionShown = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgbtn_emotion:
				toggleExpressionPanel();
				break;
			case R.id.imgbtn_take_photo:
				if (expressionShown) {
					hideExpressionPanel(false);
				}
				takeStudioPhoto();
				break;
			case R.id.imgbtn_get_photo:
				if (expressionShown) {
					hideExpressionPanel(false);
				}
				KeyboardUtils.hideKeyboard(this);
				pickPhotos();
				break;
			// With no break here, a tap on the content box closes the emoji panel and then also
			// falls through to the parent's click handling.
			case R.id.fe_content:
				if (expressionShown) {
					hideExpressionPanel(false);
				}
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	protected FlexiblePictureLayout createPictureLayout() {
		return picturesLayout;
	}

	@Override
	protected int getMaxPictureCount() {
		// At most three pictures, laid out two per row, so the pictures take one or two lines.
		return 3;
	}

	@Override
	protected int getPictureColumns() {
		return 2;
	}

	@Override
	protected String setupPictureLayout() {
		return "0";
	}

	@Override
	protected void onFormDataReady(Object formEntity) {
		final Reply reply = (Reply) formEntity;
		// If checkNetworkAvailable returns false, no request is sent from here.
		if (checkNetworkAvailable()) {
			ReplyService.createReply(reply, new ResultCallback() {
				@Override
				public <T> void onResult(final CallbackResult<T> result) {
					// The result is handled on the UI thread and ignored once the screen is
					// finishing or destroyed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing() || isActivityDestroyed()) {
								return;
							}
							if (result.isError) {
								new ErrorHandler().showMessage(CreateReplyActivity.this, result.message);
							} else {
								ReplyLineVo lineVo = (ReplyLineVo) result.data;
								Intent data = new Intent();
								// The caller receives the new reply's id, or 0 when the result
								// carries no data; FloatingCommentActivity reads this extra.
								data.putExtra("extra_reply_id",
										lineVo != null ? lineVo.id : 0);
								setResult(RESULT_OK, data);
								finish();
							}
						}
					});
				}
			});
		}
	}

	private boolean hasPictures() {
		return picturesLayout.getChildCount() > 0;
	}

	/**
	 * Sizes the edit box to fill the space down to stillBlock. With pictures it sets a minimum
	 * height. For example, blockTop 1200, editTop 100, margin 20, picSize 300, two lines and a
	 * spacing of 10 with scrollWrapper top 0 give 1200-100-600-10-40 = 450.
	 */
	private void adjustEditHeight() {
		int editTop = contentEdit.getTop();
		int blockTop = stillBlock.getTop();
		int margin = getResources().getDimensionPixelSize(R.dimen.note_new_picture_text_margin);
		if (hasPictures()) {
			int picSize = getResources().getDimensionPixelSize(R.dimen.pic_width_when_create);
			int lines = picturesLayout.getLineCount();
			int space = lines > 1 ? getResources().getDimensionPixelSize(
					R.dimen.note_new_picture_margin_left) : 0;
			int newEditH = blockTop - editTop - picSize * lines - space * (lines - 1) - margin * 2
					- scrollWrapper.getTop();
			// The minimum height never drops below the height recorded at first draw.
			if (newEditH < editHeightBase) {
				contentEdit.setMinHeight(editHeightBase);

			} else {
				contentEdit.setMinHeight(newEditH);
			}
		} else {
			// Without pictures, one margin is subtracted and the height is set outright. With the
			// same numbers this gives 1200-100-20 = 1080.
			int wantedEditH = blockTop - editTop - margin - scrollWrapper.getTop();
			contentEdit.setHeight(wantedEditH);
		}
	}

	@Override
	protected void onFormValid() {
		// Asks whether to discard the new reply and finishes only on the positive button; the
		// negative button has no listener here.
		new MoaAlertDialog.Builder(this).setMessage(getString(R.string.cancel_new))
				.setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
				.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).show();
	}

	@Override
	protected void cancelForm() {
		// Cancelling finishes the screen directly, without the confirmation dialog.
		finish();
	}

	@Override
	protected int getFormId() {
		return 0;
	}

	@Override
	protected Integer provideLayoutId() {
		return R.layout.activity_create_reply;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.title_create_reply);
	}

	@Override
	protected Object[] getLoadingArgs() {
		return new Object[] { TextView.class, R.string.title_cancel, TitleBar.separatorMarker,
				TextView.class, R.string.title_finish };
	}

	/**
	 * 删除最后一个表情或字符
	 */
	public void restoreSavedState() {
		// Works like a backspace. If the last span in the array from getSpans ends at the end of
		// the text, its whole range is deleted, so an emoji marker goes in one step. Otherwise
		// only the last character is removed. Empty text is left unchanged.
		Editable editable = contentEdit.getText();

		if (editable.length() > 0) {
			ImageSpan[] emojiSpans = editable.getSpans(0, contentEdit.length(), ImageSpan.class);
			if (emojiSpans.length > 0) {
				ImageSpan lastSpan = emojiSpans[emojiSpans.length - 1];
				int spanEnd = editable.getSpanEnd(lastSpan);
				if (spanEnd == editable.length()) {
					int spanStart = editable.getSpanStart(lastSpan);
					editable.removeSpan(emojiSpans[emojiSpans.length - 1]);
					editable.delete(spanStart, spanEnd);
				} else {
					editable.delete(editable.length() - 1, editable.length());
				}
			} else {
				editable.delete(editable.length() - 1, editable.length());
			}
		}
	}

	@Override
	public void onExpressionSelected(String type) {
		// "del" deletes backwards, and "send" only shows a toast when the content is empty. Any
		// other value is treated as an emoji name.
		if (type.equals("del")) {
			restoreSavedState();
		} else if (type.equals("send")) {
			if (TextUtils.isEmpty(contentEdit.getText().toString())) {
				showToastRes(R.string.content_not_null);
				return;
			}
		} else {
			//记录最近表情
			List<String> list = FileStorage.loadRecentExpress(this);
			// Keeps a most-recent-first list capped at 20 entries. A repeated emoji moves to the
			// front. A new emoji added to a full list of 20 drops the last entry before being
			// inserted at index 0, so the size stays 20.
			if (list.contains(type)) {
				list.remove(type);
			} else {
				if (list.size() >= 20) {
					list.remove(list.size() - 1);
				}
			}
			list.add(0, type);
			FileStorage.saveRecentExpress(
					CreateReplyActivity.this, list);
			// 获取此表情匹配的图片ID
			String drawable = "emoji_" + type;
			// Finds the drawable named "emoji_" plus the type in the app package.
			int resultId = this.getResources().getIdentifier(drawable, "drawable", AppConstants.PACKAGE_NAME);
			// The text gets a "[e]type[/e]" marker, and the ImageSpan covering the whole marker
			// displays the picture in its place.
			String typeText = "[e]" + type + "[/e]";
			final Spannable spannable = Spannable.Factory.getInstance().newSpannable(typeText);
			Drawable d = this.getResources().getDrawable(resultId);
			// The image is drawn as a square with sides of express_width_small.
			d.setBounds(
					0,
					0,
					getResources().getDimensionPixelOffset(R.dimen.express_width_small),
					getResources().getDimensionPixelOffset(R.dimen.express_width_small)
			);
			ImageSpan span = new ImageSpan(d, drawable);
			spannable.setSpan(span, 0, typeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentEdit.append(spannable);
		}
	}
}
