/*
 * Feeds a chat ListView with two kinds of row: a centred date-time line for time-block entries and
 * a message row, built in code, that shows the sender, the text or a picture, and a send status.
 * The adapter keeps the caller's message list by reference, plus its own set of selected messages.
 * Edit mode is read from the activity on every bind and click. A long click starts edit mode; in
 * edit mode, clicks and check boxes toggle selection, and deleteSelected removes the chosen
 * messages from the list and then from the private or group message table. Outside edit mode, a
 * failed own message goes to resend, a voice message plays through a single MediaPlayer, and other
 * content types open a detail screen. The activity, image loader and picture uploader are set
 * after construction, and each use of them checks for null.
 */
package com.garsadex.pocket.IM.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.share.ShareJsonParser;
import com.garsadex.pocket.store.activity.order.ProfessionalSubmitOrderActivity;
import com.garsadex.pocket.store.entity.BuyPro;
import com.garsadex.pocket.storefunction.birthdaybless.activity.BirthdayListActivity;
import com.garsadex.pocket.storefunction.birthdaybless.vo.MonthReminderVo;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.CusAnalysisInfoActivity;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天消息列表：时间行、消息行（发送者、内容、发送状态）；编辑模式下可多选，长按进入编辑模式；
 * 点语音播放，点发送失败的消息弹出重发；图片显示为图片，点开看大图；名片打开那个人，位置打开地图，文件打开文件详情
 */
public class ChatAdapter<T extends IMBaseChatMessage> extends BaseAdapter {

	/** 删除选中消息时的范围：单聊消息表或群消息表 */
	public enum DeleteScope {
		/**
		 * Chooses the DAO that deleteSelected uses. A selected message whose class does not match
		 * the scope is still removed from the list, but no table delete is run for it.
		 */
		Private_Message, Group_Message
	}

	/**
	 * View type ids returned by getItemViewType; each must stay below getViewTypeCount, which is
	 * 2.
	 */
	private static final int TYPE_TIME = 0;
	private static final int TYPE_MESSAGE = 1;
	/** 文字里的表情"[e]名字[/e]"，显示为图片 emoji_名字 */
	private static final Pattern EMOJI = Pattern.compile("\\[e\\](\\w+)\\[/e\\]");

	private final Context context;
	/**
	 * The caller's own list, not a copy: deleteSelected removes from it directly, and
	 * onMessageDeleted compares the selection against it.
	 */
	private final List<T> messages;
	private MoaChatActivity activity;
	private ImageLoader chatHelper;
	private ImageLoader imageLoader;
	private PictureUploader pictureUploader;
	/**
	 * Messages picked in edit mode, kept in the order they were first picked, which is the order
	 * getSelectedMessages returns.
	 */
	private final Set<IMBaseChatMessage> selected = new LinkedHashSet<IMBaseChatMessage>();
	/**
	 * The one active player. play always stops the old player before creating a new one, so two
	 * voices never overlap.
	 */
	private MediaPlayer player;
	/**
	 * The message now playing; play compares against it so that a second tap on the same message
	 * stops playback instead of restarting it.
	 */
	private IMBaseChatMessage playing;

	public ChatAdapter(Context context, List<T> messages) {
		this.context = context;
		this.messages = messages;
	}

	public void setActivity(MoaChatActivity activity) {
		this.activity = activity;
	}

	public void setChatHelper(ImageLoader chatHelper) {
		this.chatHelper = chatHelper;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setPictureUploader(PictureUploader pictureUploader) {
		this.pictureUploader = pictureUploader;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list rather than failing.
		return messages == null ? 0 : messages.size();
	}

	@Override
	public T getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id moves with its row when messages are removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Time-block entries sit in the same list as real messages; they get the plain TextView
		// row, and everything else gets a RowHolder row.
		return getItem(position) instanceof ImTimeBlockMessage ? TYPE_TIME : TYPE_MESSAGE;
	}

	private boolean editMode() {
		// Edit mode is owned by the activity, so every bind and click reads it again; with no
		// activity set, edit mode is always off.
		return activity != null && activity.getChatMode() == MoaChatActivity.ChatMode.Edit;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final T message = getItem(position);
		if (message instanceof ImTimeBlockMessage) {
			// Only a TextView is reused for a time row; any other recycled view is replaced with a
			// new one.
			TextView time = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			time.setGravity(Gravity.CENTER);
			time.setText(DateFormat.format("yyyy-MM-dd HH:mm", message.createdTime));
			return time;
		}
		RowHolder holder;
		// A recycled message row is recognised by its RowHolder tag. Otherwise a new holder is
		// built, and its root becomes the row and carries the tag.
		if (convertView != null && convertView.getTag() instanceof RowHolder) {
			holder = (RowHolder) convertView.getTag();
		} else {
			holder = new RowHolder(context);
			convertView = holder.root;
			convertView.setTag(holder);
		}
		// bind rewrites every text, visibility and listener, so nothing from the message the
		// recycled view showed before is left over.
		bind(holder, message);
		return convertView;
	}

	private void bind(RowHolder holder, final T message) {
		boolean self = message.selfMessage;
		// Own messages line up on the right, others on the left.
		holder.root.setGravity(self ? Gravity.RIGHT : Gravity.LEFT);
		// Uses the sender contact's name, or fromName when there is no contact.
		holder.name.setText(message.from != null ? message.from.name : message.fromName);
		holder.content.setText(contentText(message));
		IMChatContent first = firstContent(message);
		// Only the first content decides picture mode; when it is a picture, the text view is
		// hidden, so text in the message's other contents is not shown.
		boolean picture = first != null && first.contentType == IMContentType.PICTURE;
		holder.content.setVisibility(picture ? View.GONE : View.VISIBLE);
		holder.picture.setVisibility(picture ? View.VISIBLE : View.GONE);
		if (picture && imageLoader != null) {
			// The small image's key comes from pictureKey with large false: the local thumbnail,
			// then the local original, then the picture text or hash.
			imageLoader.loadImage(PictureInfo.newImageSmall(pictureKey(first, false), false), holder.picture);
		}
		holder.status.setText(statusText(message));
		// An empty status hides the line. For example, a received message that is neither failed
		// nor sending has no status.
		holder.status.setVisibility(holder.status.length() > 0 ? View.VISIBLE : View.GONE);
		// Any checked-change listener is cleared before setChecked, so restoring this message's
		// box fires nothing; toggling is done by the click listener below.
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setVisibility(editMode() ? View.VISIBLE : View.GONE);
		// The box state always comes from the selection set, because a recycled check box still
		// holds the state of whatever row it showed before.
		holder.check.setChecked(selected.contains(message));
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(message);
			}
		});
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessageClick(message);
			}
		});
		holder.root.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false lets the normal long-press handling go on. Edit mode starts only
				// when the activity allows long clicks and edit mode is not already on.
				if (activity == null || !activity.longClickable || editMode()) {
					return false;
				}
				// The pressed message becomes the only selection, so edit mode opens with it
				// checked and the edit buttons enabled.
				selected.clear();
				selected.add(message);
				activity.onChatModeChanged(MoaChatActivity.ChatMode.Edit);
				activity.setEditButtonsEnabled(true);
				return true;
			}
		});
	}

	private CharSequence contentText(T message) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		// Each content goes on its own line. A voice content with voiceTime 5 reads as the voice
		// label followed by 5".
		if (message.contents != null) {
			for (IMChatContent c : message.contents) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(withEmoji(ContentTextFormatter.format(context, c)));
				if (c.contentType == IMContentType.VOICE && c.voiceTime > 0) {
					text.append(" " + c.voiceTime + "\"");
				}
			}
		}
		// txtContent is used only when the contents give no text, for example when contents is
		// null.
		if (text.length() == 0 && message.txtContent != null) {
			text.append(withEmoji(message.txtContent));
		}
		return text;
	}

	/** 文字中的每个"[e]名字[/e]"上盖一张表情图片 emoji_名字（与输入框里插入表情时一样） */
	private CharSequence withEmoji(String text) {
		// Spans are laid over the original text, so the [e]…[/e] markup stays in the string while
		// the image is drawn in its place.
		SpannableStringBuilder shown = new SpannableStringBuilder(text);
		int size = context.getResources().getDimensionPixelOffset(R.dimen.express_width_small);
		Matcher m = EMOJI.matcher(text);
		while (m.find()) {
			String name = "emoji_" + m.group(1);
			// getIdentifier returns 0 for a name with no drawable, and that markup is left as
			// plain text.
			int id = context.getResources().getIdentifier(name, "drawable", AppConstants.PACKAGE_NAME);
			if (id != 0) {
				Drawable d = context.getResources().getDrawable(id);
				d.setBounds(0, 0, size, size);
				// The span covers the whole match. For example, "[e]smile[/e]" is drawn as
				// drawable emoji_smile, a square of express_width_small on each side.
				shown.setSpan(new ImageSpan(d, name), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return shown;
	}

	private static IMChatContent firstContent(IMBaseChatMessage message) {
		// A null or empty contents list gives null, and callers then skip every branch that checks
		// the content type.
		return message.contents == null || message.contents.isEmpty() ? null : message.contents.get(0);
	}

	/**
	 * 图片：本机还有的文件（自己发的，大图先用原图、小图先用缩略图），否则是图片信息的JSON（按其中的文件key从文件服务器取）
	 */
	private static String pictureKey(IMChatContent c, boolean large) {
		// For the large image the original file is tried first; for the small image the thumbnail
		// is tried first.
		String[] paths = large ? new String[] {c.originalPicturePath, c.thumbPicturePath}
				: new String[] {c.thumbPicturePath, c.originalPicturePath};
		for (String path : paths) {
			// A stored path is used only if that file still exists. For example, an own picture
			// whose thumbnail was deleted falls back to the original, and then to the text.
			if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
				return path;
			}
		}
		// The text (the picture info JSON) is preferred; attachHashCode is used only when the text
		// is empty.
		return TextUtils.isEmpty(c.text) ? c.attachHashCode : c.text;
	}

	private String statusText(T message) {
		if (message.sendStatus == SendStatus.FAILURE) {
			return context.getString(R.string.im_status_failed);
		}
		if (message.sendStatus == SendStatus.SENDING) {
			// A progress of -1 means the uploader knows nothing about this message. An uploader
			// reporting 40 shows "40%"; otherwise the generic sending text is shown.
			int progress = pictureUploader == null ? -1 : pictureUploader.getProgress(message);
			return progress >= 0 ? progress + "%" : context.getString(R.string.im_status_sending);
		}
		// The read mark is shown only on IMUserChatMessage messages this user sent, and only once
		// otherSideIsRead is set.
		if (message instanceof IMUserChatMessage && message.selfMessage && ((IMUserChatMessage) message).otherSideIsRead) {
			return context.getString(R.string.im_status_read);
		}
		return "";
	}

	private void onMessageClick(T message) {
		// In edit mode a click only toggles selection, and none of the actions below run.
		if (editMode()) {
			toggle(message);
			return;
		}
		// An own message that failed to send goes to resend instead of opening its content.
		if (message.sendStatus == SendStatus.FAILURE && message.selfMessage) {
			if (activity != null) {
				activity.onResendClick(message);
			}
			return;
		}
		IMChatContent c = firstContent(message);
		// Voice is decided by the message's contentType, and the next four cases by the first
		// content's type. The last four cases, by message type, are reached only when none of
		// those matched.
		if (message.contentType == IMContentType.VOICE) {
			play(message);
		} else if (c != null && c.contentType == IMContentType.PICTURE) {
			// 图片：全屏看大图
			ArrayList<String> keys = new ArrayList<String>();
			// The full-screen view gets the large key, which puts the original file first.
			keys.add(pictureKey(c, true));
			IntentLauncher.CommonNavigator.openImageShowPos(context, keys, true, 0);
		} else if (c != null && c.contentType == IMContentType.CT_USER_CARD) {
			// 名片：打开那个人的详情
			ShareJsonParser.ShareUserCard card = ShareJsonParser.parseShareCard(c.text);
			// The card must carry a positive sid; the contact passed on holds only that server id.
			if (card != null && card.sid > 0) {
				Contact contact = new Contact();
				contact.setServerId(card.sid);
				IntentLauncher.PersonNavigator.openPersonDetail(context, contact, false);
			}
		} else if (c != null && c.contentType == IMContentType.LOCATION && !TextUtils.isEmpty(c.location)) {
			// 位置：在地图上显示
			IntentLauncher.CommonNavigator.openShareLocationResult((Activity) context,
					context.getString(R.string.im_attach_location), c.location);
		} else if (c != null && (c.contentType == IMContentType.FILE || c.contentType == IMContentType.CLOUD_DISK)) {
			openFile(c);
		} else if (message.contentType == IMContentType.BUY_PRO && message.contents != null && !message.contents.isEmpty()) {
			// 购买专业版的消息：带着消息里的初始值（年数、人数、优惠价及其签名）去下单
			BuyPro buyPro = new Gson().fromJson(message.contents.get(0).text, BuyPro.class);
			// The first content's JSON is parsed into BuyPro, and the whole object is passed as
			// the "product_default_value" extra.
			context.startActivity(new Intent(context, ProfessionalSubmitOrderActivity.class).putExtra("product_default_value", buyPro));
		} else if (message.contentType == IMContentType.MONTH_REMINDER && message.contents != null && !message.contents.isEmpty()) {
			// 本月生日提醒：列出本月过生日的人
			String json = message.contents.get(0).text;
			// The raw JSON is passed on under "PERSION" and is parsed here only for the title,
			// which is empty when parsing gives null.
			MonthReminderVo reminder = MonthReminderVo.parse(json);
			context.startActivity(new Intent(context, BirthdayListActivity.class).putExtra("PERSION", json)
					.putExtra("TITLE", reminder == null ? "" : reminder.title));
		} else if (message.contentType == IMContentType.STATISTICS && message.contents != null && !message.contents.isEmpty()) {
			// The statistics type string picks the screen. The two exact types are tested first,
			// then the "SubmittedStatistics" suffix, and any other type goes to legwork
			// statistics.
			ImJsonParser.ImStatistics s = new Gson().fromJson(message.contents.get(0).text, ImJsonParser.ImStatistics.class);
			if ("dailyMonthStatistics".equals(s.type)) {
				// 个人日报月统计卡片
				IntentLauncher.WorkReportNavigator.openDailyPersonalMonthlyBySid((Activity) context, s.date, s.personSid);
			} else if ("waPersonalMonthStatement".equals(s.type)) {
				// 考勤个人月报卡片：打开那个人那个月的考勤报表
				IntentLauncher.startPersonalReport(context, s.date, s.waSid, s.personSid);
			} else if (s.type != null && s.type.endsWith("SubmittedStatistics")) {
				// 报告交了/没交的人的统计卡片：按部门或按所列的人
				WrkReport.ReportType type = s.type.startsWith("daily") ? WrkReport.ReportType.DAILY
						: s.type.startsWith("weekly") ? WrkReport.ReportType.WEEKLY : WrkReport.ReportType.MONTHLY;
				// Derivation: "weeklySubmittedStatistics" becomes WEEKLY, a "daily" prefix becomes
				// DAILY, and any other prefix becomes MONTHLY. A null personSids asks for the
				// department-wide view, and the last argument is 0 for the submitted list and 1
				// for the not-submitted list.
				IntentLauncher.WorkReportNavigator.openDepartStat((Activity) context, s.departmentSid, s.departmentName,
						s.personSids, s.personsName, s.personSids == null, s.date, type, s.isSubmitted ? 0 : 1);
			} else {
				// 外勤统计卡片：打开那一天的外勤统计
				IntentLauncher.LegworkNavigator.openLegworkStatisticsFromChat(context, s);
			}
		} else if (message.contentType == IMContentType.CA && message.contents != null && !message.contents.isEmpty()) {
			// 客户分析卡片：打开卡片所报的那一天(周、月)的客户分析
			ImJsonParser.ImCusAna analysis = new Gson().fromJson(message.contents.get(0).text, ImJsonParser.ImCusAna.class);
			// When parsing gives null, a null timeType is passed to ofCard along with the
			// message's createdTime.
			context.startActivity(new Intent(context, CusAnalysisInfoActivity.class)
					.putExtra("data", CdaIntentData.ofCard(analysis == null ? null : analysis.timeType, message.createdTime)));
		}
	}

	/** 文件：打开文件详情（名字、大小，可下载）；云盘文件带上它在云盘里的id */
	private void openFile(IMChatContent c) {
		// fileOf returns null when the text cannot be parsed as JSON, and then nothing opens.
		ImJsonParser.FileHashEntity file = ContentTextFormatter.fileOf(c);
		if (file == null) {
			return;
		}
		AnnexViewItemVo annex = new AnnexViewItemVo();
		annex.name = file.name;
		// The file's own key is preferred, and attachHashCode is used when the key is empty.
		annex.hashCode = TextUtils.isEmpty(file.fileKey) ? c.attachHashCode : file.fileKey;
		// totle holds the raw byte count and size the readable form of the same number.
		annex.totle = file.size;
		annex.size = Formatter.formatFileSize(context, file.size);
		if (c.contentType == IMContentType.CLOUD_DISK) {
			// The text is parsed again as ImCloud. value gets only the inner file JSON, and
			// cloudDiskSid is passed separately.
			ImJsonParser.ImCloud cloud = new Gson().fromJson(c.text, ImJsonParser.ImCloud.class);
			annex.value = cloud.file;
			IntentLauncher.startFileDetailWithCloudId(context, annex, cloud.cloudDiskSid);
		} else {
			// A plain file passes its whole content text as value.
			annex.value = c.text;
			IntentLauncher.startFileDetail(context, annex);
		}
	}

	private void toggle(IMBaseChatMessage message) {
		// remove returns false when the message was not in the set, so one call adds or removes
		// it.
		if (!selected.remove(message)) {
			selected.add(message);
		}
		if (activity != null) {
			// The edit buttons stay enabled only while at least one message is selected.
			activity.setEditButtonsEnabled(!selected.isEmpty());
		}
		// Redrawing makes every visible check box match the new selection.
		notifyDataSetChanged();
	}

	/** 播放语音：本地文件优先；再点同一条停止 */
	private void play(T message) {
		// This must be worked out before stopPlayback, which clears playing.
		boolean same = message == playing;
		stopPlayback();
		if (same) {
			return;
		}
		IMChatContent content = message.contents == null || message.contents.isEmpty() ? null : message.contents.get(0);
		// originalPicturePath is tried first, then voice, which ChatMessageFactory sets to the
		// recorded file's path for voice messages.
		String path = content == null ? null
				: !TextUtils.isEmpty(content.originalPicturePath) ? content.originalPicturePath : content.voice;
		if (TextUtils.isEmpty(path)) {
			return;
		}
		try {
			if (activity != null) {
				// The activity is notified before the player is created.
				activity.onAudioModeChanged();
			}
			player = new MediaPlayer();
			player.setDataSource(path);
			// On completion the player is released and playing is cleared, so the next tap on the
			// same message plays it again.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayback();
				}
			});
			// prepare is synchronous. A failure in setDataSource, prepare or start falls to the
			// catch, which releases the player.
			player.prepare();
			player.start();
			// playing is set, and onVoiceRead called, only after start has succeeded.
			playing = message;
			if (activity != null) {
				activity.onVoiceRead(message);
			}
		} catch (Exception e) {
			AppLogger.log("ChatAdapter", "play voice failed:" + e);
			stopPlayback();
		}
	}

	public void stopPlayback() {
		if (player != null) {
			try {
				// stop throws IllegalStateException on a player that never started; release still
				// runs afterwards.
				player.stop();
			} catch (IllegalStateException e) {
				// 未开始播放
			}
			player.release();
			player = null;
		}
		// playing is cleared even when there was no player.
		playing = null;
	}

	/**
	 * For the owner's teardown: stops any voice and drops the selection, without redrawing.
	 */
	public void release() {
		stopPlayback();
		selected.clear();
	}

	public List<IMBaseChatMessage> getSelectedMessages() {
		// Returns a copy, so callers can iterate over it while the selection changes.
		return new ArrayList<IMBaseChatMessage>(selected);
	}

	public void clearSelection() {
		selected.clear();
		notifyDataSetChanged();
	}

	/** 列表中删掉了消息：选择中去掉已不在列表里的 */
	public void onMessageDeleted() {
		// Keeps only selected messages that are still in the list; this does not redraw.
		selected.retainAll(messages);
		if (activity != null && editMode()) {
			activity.setEditButtonsEnabled(!selected.isEmpty());
		}
	}

	/** 删除选中的消息：先从列表去掉，再从对应的表里删 */
	public void deleteSelected(DeleteScope scope) {
		// The selection is copied first because it is cleared before the table deletes run.
		final List<IMBaseChatMessage> toDelete = new ArrayList<IMBaseChatMessage>(selected);
		// The list and screen are updated first, then each message is deleted from its table; a
		// failure is logged and the remaining deletes still run.
		messages.removeAll(toDelete);
		selected.clear();
		notifyDataSetChanged();
		for (IMBaseChatMessage m : toDelete) {
			try {
				if (scope == DeleteScope.Private_Message && m instanceof IMUserChatMessage) {
					ChatMessageDao.INSTANCE.deleteMessage((IMUserChatMessage) m);
				} else if (scope == DeleteScope.Group_Message && m instanceof IMGroupChatMessage) {
					GroupChatMessageDao.INSTANCE.deleteMessage((IMGroupChatMessage) m);
				}
			} catch (Exception e) {
				AppLogger.log("exception", e);
			}
		}
	}

	/**
	 * Views for one message row, built in code: a check box to the left of a column holding the
	 * name, text, picture and status.
	 */
	private static class RowHolder {
		final LinearLayout root;
		final CheckBox check;
		final TextView name;
		final TextView content;
		final ImageView picture;
		final TextView status;

		RowHolder(Context context) {
			root = new LinearLayout(context);
			root.setOrientation(LinearLayout.HORIZONTAL);
			check = new CheckBox(context);
			// The check box is not focusable, so it does not take focus away from the row.
			check.setFocusable(false);
			LinearLayout body = new LinearLayout(context);
			body.setOrientation(LinearLayout.VERTICAL);
			name = new TextView(context);
			content = new TextView(context);
			picture = new ImageView(context);
			picture.setScaleType(ImageView.ScaleType.FIT_START);
			picture.setAdjustViewBounds(true);
			// Caps the picture at 120 dp on each side; at density 2.0 that is 240 px.
			int edge = (int) (120 * context.getResources().getDisplayMetrics().density);
			picture.setMaxWidth(edge);
			picture.setMaxHeight(edge);
			status = new TextView(context);
			body.addView(name);
			body.addView(content);
			body.addView(picture);
			body.addView(status);
			root.addView(check);
			root.addView(body);
		}
	}
}
