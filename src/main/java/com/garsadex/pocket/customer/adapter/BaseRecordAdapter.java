/*
 * Renders a customer or sales-opportunity record list in two row layouts: a sign-out row for draft
 * legwork items and a full record row for everything else. Each full row shows avatar, time and
 * place, text or a voice clip, remote check-in and visit-duration hints, and pictures, and its
 * taps open detail, location, image and sign-out screens. Voice playback is shared by all rows
 * through one MediaPlayer and the playingFileKey it is playing; after a clip is downloaded and
 * started, notifyDataSetChanged rebinds the rows so only the matching one shows the playing state.
 * The nested delete listeners reach the adapter's private state through static accessors, remove
 * the record from the live list and then call the onRecordDeleted hook.
 */
package com.garsadex.pocket.customer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.interfaces.ContactResultListener;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.CustomerInfoPresenter;
import com.garsadex.pocket.customer.activity.CustomerRecordDetailActivity;
import com.garsadex.pocket.file.transfer.FileDownloader;
import com.garsadex.pocket.legwork.LegworkUtils;
import com.garsadex.pocket.legwork.activity.LegWrkDetailActivity;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.service.ComRecordService.LegworkRecordType;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.salesopp.activity.SalesOppRecordDetailActivity;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The setters configure the rows and should be called before the list is bound; the listener in
 * particular is read without a null check when a legwork row is bound.
 */
public class BaseRecordAdapter extends BaseListAdapter<ComRecordLineVo> {

    /**
     * Image loader handed to each row's picture layout on every bind; it is passed through as is,
     * even when null.
     */
    private ImageLoader pictureWorker;
    /**
     * Single player shared by every row, so starting one clip stops the previous one; it is null
     * when nothing has been created or after a clip completes.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * File key of the clip now playing; empty or null means no clip. Rows compare it during bind
     * to decide whether to show the playing animation.
     */
    protected String playingFileKey;
    /**
     * Avatar loader; when it is null, contact avatars are not requested at all.
     */
    private ImageLoader contactWorker;
    /**
     * Presenter that is locked before opening a person's detail, asked for customer detail when
     * checking remote check-in, and asked to reload the record count after a delete.
     */
    private CustomerInfoPresenter listener;
    /**
     * Sent to the sign-out screen, to the record detail screens and to the record delete request.
     */
    private long customerServerId;
    private long salesOppServerId;
    /**
     * Passed to LegworkUtils.hasVisitMessage to decide whether a row shows the visit-message area.
     */
    private boolean signOutEnabled;
    /**
     * Shown on the sign-out row and passed to the customer record detail screen.
     */
    private String customerName;
    private String salesOppName;
    /**
     * Reference position as "lon,lat,mapaddr", built by setPositionText and passed with a record's
     * own position when its location is opened; it stays null until setPositionText gets a
     * non-null position.
     */
    private String positionText;
    // 商机模块
    private boolean salesOppMode = false;
    /**
     * Downloads voice clips by file key before they are played.
     */
    private FileDownloader fileManager;
    private Gson gson;
    private Contact currentUser;
    /**
     * Host activity used to start screens, read strings and show dialogs and progress.
     */
    private Activity activity;

    /**
     * Visual states of a row's voice bar, applied by setPlayState.
     */
    private enum PlayState {
        NONE,
        LOADING,
        PLAYING
    }

    // 供同包的删除监听器访问私有字段
    static Activity activityOf(BaseRecordAdapter adapter) {
        return adapter.activity;
    }

    static long customerServerIdOf(BaseRecordAdapter adapter) {
        return adapter.customerServerId;
    }

    static CustomerInfoPresenter listenerOf(BaseRecordAdapter adapter) {
        return adapter.listener;
    }

    /**
     * Returns the adapter's live backing list itself, so a removal through it changes what the
     * list shows once notifyDataSetChanged runs.
     */
    static List<ComRecordLineVo> itemsOf(BaseRecordAdapter adapter) {
        return adapter.items;
    }

    public void setCustomerServerId(long customerServerId) {
        this.customerServerId = customerServerId;
    }

    public void setSignOutEnabled(boolean signOutEnabled) {
        this.signOutEnabled = signOutEnabled;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setSalesOppName(String salesOppName) {
        this.salesOppName = salesOppName;
    }

    public void setSalesOppServerId(long salesOppServerId) {
        this.salesOppServerId = salesOppServerId;
    }

    public void setContactWorker(ImageLoader contactWorker) {
        this.contactWorker = contactWorker;
    }

    public void setPictureWorker(ImageLoader pictureWorker) {
        this.pictureWorker = pictureWorker;
    }

    public void setSalesOppMode(boolean salesOppMode) {
        this.salesOppMode = salesOppMode;
    }

    public void setListener(CustomerInfoPresenter listener) {
        this.listener = listener;
    }

    /**
     * The records list becomes the adapter's items through the base class; the current contact is
     * read once here.
     */
    public BaseRecordAdapter(Activity activity, List<ComRecordLineVo> records) {
        super(activity, records);
        this.activity = activity;
        fileManager = new FileDownloader();
        currentUser = MoaApplication.getInstance().getCurrentContact();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Draft legwork items use the sign-out layout (type 1); all other types use the record
        // layout (type 0). The index is not range-checked here, so the position must be valid.
        ComRecordLineVo item = items.get(position);
        if (item.type == LegworkRecordType.LEGWORK_DRAFT) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list view only recycles a view into a row of the same type, so a recycled holder
        // always has the fields for its layout; fields of the other layout stay null.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Each layout fills only its own holder fields, which is why the sign-out binder
            // checks its views for null while the record binder does not.
            switch (getItemViewType(position)) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_comunicate_record, parent, false);
                    holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_root_layout);
                    holder.avatarImage = (ImageView) convertView.findViewById(R.id.img_avatar);

                    holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                    holder.subText = (TextView) convertView.findViewById(R.id.txt_sub_text);

                    holder.recordContentText = (TextView) convertView.findViewById(R.id.txt_record_content);
                    holder.recordTypeText = (TextView) convertView.findViewById(R.id.txt_record_type);
                    holder.lineImage = (ImageView) convertView.findViewById(R.id.img_line);
                    holder.deleteImage = (ImageView) convertView.findViewById(R.id.image_delete);
                    holder.pictureLayout = (FlexiblePictureLayout) convertView.findViewById(R.id.gl_photo_container);
                    holder.playBar = (RelativeLayout) convertView.findViewById(R.id.rl_record_play_bar);
                    holder.lengthText = (TextView) convertView.findViewById(R.id.tv_record_length);
                    holder.playIcon = (ImageView) convertView.findViewById(R.id.iv_play_record);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    holder.playBarContainer = (RelativeLayout) convertView.findViewById(R.id.rl_record_bar);
                    holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
                    holder.longErrorText = (TextView) convertView.findViewById(R.id.txt_long_error);
                    holder.visitTimeText = (TextView) convertView.findViewById(R.id.txt_visit_time);
                    holder.signExceptionText = (TextView) convertView.findViewById(R.id.txt_sign_exception);
                    holder.visitMessageLayout = (RelativeLayout) convertView.findViewById(R.id.relative_msg_visit);
                    holder.lineImage6 = (ImageView) convertView.findViewById(R.id.img_line6);
                    break;

                case 1:
                    convertView = inflater.inflate(R.layout.item_draft_layout_sign_out, parent, false);

                    holder.topDivider = (ImageView) convertView.findViewById(R.id.top_divider);
                    holder.signOutButton = (TextView) convertView.findViewById(R.id.btn_sign_out);
                    holder.line1Image = (ImageView) convertView.findViewById(R.id.img_line1);
                    holder.positionTextView = (TextView) convertView.findViewById(R.id.txt_position_txt);
                    holder.customerText = (TextView) convertView.findViewById(R.id.txt_customer);
                    holder.tagText = (TextView) convertView.findViewById(R.id.txt_tag_txt);
                    holder.line2Image = (ImageView) convertView.findViewById(R.id.img_line);
                    holder.lineNoMarginImage = (ImageView) convertView.findViewById(R.id.img_line_not_margin);
                    break;

                default:
                    break;
            }
            // The holder is stored on the view so later recycling can skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against the list shrinking between getCount and getView; an out-of-range position
        // returns the view unbound.
        if (CollectionUtils.isValidIndex(items, position)) {
            // 数据安全检查，可能某个地方就remove掉list里面的数据了
            ComRecordLineVo record = items.get(position);
            // A null record leaves the view as it was, so a recycled row would keep the previous
            // record's contents.
            if (record == null) {
                return convertView;
            }
            switch (getItemViewType(position)) {
                case 0:
                    bindRecordItem(position, holder, record);
                    break;
                case 1:
                    bindSignOutView(holder, record);
                    break;
                default:
                    // getItemViewType only returns 0 or 1, so this branch is never reached by the
                    // current types.
                    bindRecordItem(position, holder, record);
                    break;
            }
        } else {
            return convertView;
        }
        return convertView;
    }

    /**
     * One holder class serves both layouts; which fields are set depends on the layout inflated
     * for it in getView.
     */
    public class ViewHolder {
        LinearLayout rootLayout;// 根布局;

        ImageView avatarImage;// 头像图片
        TextView nameText; // 名字
        TextView subText; // 副标题
        TextView visitTimeText; // 拜访时间
        TextView signExceptionText; // 签到异常
        TextView recordContentText; // 内容
        FlexiblePictureLayout pictureLayout;
        ImageView lineImage6;
        TextView positionTextView; // 签退时间跟地址显示
        TextView tagText;

        ImageView deleteImage;// 删除图片
        TextView recordTypeText;
        ImageView lineImage;
        ImageView topDivider;
        TextView commentText; // 评论
        // 拜访消息布局
        RelativeLayout visitMessageLayout;// 拜访消息布局
        TextView customerText;
        TextView longErrorText;// 远程打卡

        // 语音
        TextView lengthText;
        ImageView playIcon;
        ProgressBar progressBar;
        RelativeLayout playBar;
        RelativeLayout playBarContainer;

        // 签退
        ImageView line1Image;
        ImageView line2Image;
        ImageView lineNoMarginImage;
        TextView signOutButton;
    }

    // 签退item 分割线是否显示
    public void bindSignOutView(ViewHolder holder, final ComRecordLineVo record) {

        // Fills the sign-out row with the customer name and "time address"; the address part is
        // empty when the record has no position or its mapaddr is null, so the text then ends with
        // a single space.
        if (holder.customerText != null) {
            holder.customerText.setText(customerName);
        }
        // Sales-opportunity mode and customer mode format the record time with different DateUtils
        // formatters.
        String signOutTimeString = salesOppMode ? DateUtils.formatSalesOppTime(record.recordTime) :
                DateUtils.formatCustomerTime(record.recordTime);
        String addrString = "";
        if (record.position != null) {
            addrString = record.position.mapaddr;
        }
        if (null == addrString) {
            addrString = "";
        }

        if (holder.positionTextView != null) {
            holder.positionTextView.setText(signOutTimeString + " " + addrString);
        }

        // The sign-out row's top divider is always hidden.
        if (holder.topDivider != null) {
            holder.topDivider.setVisibility(View.GONE);
        }
        if (holder.signOutButton != null) {
            // Opens the sign-out screen for this draft, with the record id narrowed to int by the
            // cast and the adapter's customer id.
            holder.signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到签退界面
                    IntentLauncher.LegworkNavigator.openLegworkSignout(activity, (int) record.id,
                        customerServerId, 1, 11);
                }
            });
        }
    }

    /**
     * A null position is ignored and keeps the previous text. For lon 113.9, lat 22.5 and mapaddr
     * "Gate A" the text becomes "113.9,22.5,Gate A", the same format the subtitle click builds for
     * a record.
     */
    public void setPositionText(MapPosition mapPosition) {
        if (mapPosition != null) {
            positionText = mapPosition.lon + "," + mapPosition.lat + "," + mapPosition.mapaddr;
        }
    }

    /**
     * Builds the click that opens a record's detail screen: legwork records go to the legwork
     * detail, others to the sales-opportunity or customer record detail depending on salesOppMode.
     */
    private View.OnClickListener createDetailClickListener(final ComRecordLineVo record, final boolean showKeyboard) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The keyboard is only requested when there are no comments yet, so a record
                    // with 3 comments opens with the keyboard hidden even when showKeyboard is
                    // true.
                    boolean tempShowKeyboard = showKeyboard;
                    // 已有评论时不自动弹出键盘
                    if (showKeyboard) {
                        if (record.commentCount > 0) {
                            tempShowKeyboard = false;
                        }
                    }
                    // Legwork detail is looked up by server id, with the contact's server id added
                    // only when a contact is present.
                    if (record.type == LegworkRecordType.LEGWORK) {
                        Intent intent = new Intent(activity, LegWrkDetailActivity.class);
                        intent.putExtra("serverid", record.serverId);
                        if (record.contact != null) {
                            intent.putExtra("pid", record.contact.serverId);
                        }
                        intent.putExtra("extra_show_keyboard", tempShowKeyboard);
                        intent.putExtra("extra_show_keyboard_at_first", tempShowKeyboard);
                        activity.startActivity(intent);
                    } else {
                        // Non-legwork records are put into the intent whole, so ComRecordLineVo
                        // has to be Serializable or Parcelable for putExtra to accept it.
                        Intent intent = new Intent();
                        if (salesOppMode) {
                            intent.putExtra("comrecord", record);
                            intent.putExtra("extra_show_keyboard", tempShowKeyboard);
                            intent.putExtra("customerServerId", customerServerId);
                            intent.putExtra("salesOppServerId", salesOppServerId);
                            intent.putExtra("salesOppName", salesOppName);
                            intent.setClass(activity, SalesOppRecordDetailActivity.class);
                        } else {
                            intent.putExtra("comrecord", record);
                            intent.putExtra("extra_show_keyboard", tempShowKeyboard);
                            intent.putExtra("customerServerId", customerServerId);
                            intent.putExtra("customerName", customerName);
                            intent.setClass(activity, CustomerRecordDetailActivity.class);
                        }
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any failure while building or starting the intent is only printed, so the
                    // tap then does nothing visible.
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Binds one full record row. Because rows are recycled, every view whose visibility or
     * listener depends on the record is set on each call, never only in one branch.
     */
    public void bindRecordItem(int position, ViewHolder holder, final ComRecordLineVo record) {
        holder.deleteImage.setVisibility(View.GONE);

        //评论显示
        if (record != null) {
            // Counts of 1 to 99 are shown as numbers and 100 or more as "99+"; for example 42
            // shows "42" and 150 shows "99+". Zero or less shows the comment label.
            if (record.commentCount > 0) {
                if (record.commentCount >= 100) {
                    holder.commentText.setText("99+");
                } else {
                    holder.commentText.setText(String.valueOf(record.commentCount));
                }
            } else {
                holder.commentText.setText(R.string.comment);
            }

        } else {
            holder.commentText.setText(R.string.comment);
        }

        // 头像
        if (!AvatarLoader.applySpecialAvatar(holder.avatarImage, holder.nameText, contactWorker, record.contact, record.contactPid)) {
            // Reached only when applySpecialAvatar returned false; this path then reads
            // record.contact directly, so the contact must be non-null here.
            holder.nameText.setText(record.contact.getName());
            if (contactWorker != null) {
                PictureInfo pic = PictureInfo.newContactSmall(record.contact.thumbLabel);
                contactWorker.loadImage(pic, record.contact.name, holder.avatarImage);
            }
            // 点击进入联系人详情界面
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The presenter is locked before leaving for the person detail screen.
                    if (listener != null) {
                        listener.setLocked(true);
                    }
                    IntentLauncher.PersonNavigator.openPersonDetail(context, record.contact, true);
                }
            });
        }


        holder.deleteImage.setVisibility(View.GONE);


        // The comment count is always visible and, for every record type, opens detail with the
        // keyboard requested; createDetailClickListener drops that request when comments already
        // exist.
        holder.commentText.setVisibility(View.VISIBLE);
        if (ComRecordService.LegworkRecordType.LEGWORK == record.type) {
            holder.commentText.setOnClickListener(createDetailClickListener(record, true));
        } else {
            holder.commentText.setOnClickListener(createDetailClickListener(record, true));
        }

        // 时间、地址
        String signOutTimeString = salesOppMode ? DateUtils.formatSalesOppTime(record.recordTime) :
                DateUtils.formatCustomerTime(record.recordTime);

        // An empty or missing address leaves only the time followed by three spaces.
        String addrString = "";
        if (record.position != null && !TextUtils.isEmpty(record.position.mapaddr)) {
            addrString = record.position.mapaddr;
        }

        String time = signOutTimeString + "   " + addrString;
        // Legwork subtitles are drawn in blue and all other types in grey.
        holder.subText.setTextColor(Color.parseColor(record.type
                == ComRecordService.LegworkRecordType.LEGWORK ? "#324C81" : "#999999"));
        holder.subText.setText(time);
        holder.subText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a position the tap does nothing; otherwise the record's
                // "lon,lat,mapaddr" is opened next to the adapter's positionText.
                if (record.position != null) {
                    String position = record.position.lon + "," + record.position.lat + "," + record.position.mapaddr;
                    IntentLauncher.CommonNavigator.openLegworkLocationDefault(activity, position, positionText);
                }
            }
        });

        // 录音
        if (record.voice != null && !isBlank(record.voice.getFileKey())) {
            // Voice records show the play bar instead of the text; a tap toggles the same clip off
            // or switches to a different clip.
            holder.playBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileKey = record.voice.getFileKey();
                    // When a clip is playing, this row is first reset to idle. A different key
                    // stops and releases the current player and starts the new clip; the same key
                    // only stops it, so a second tap on a playing clip ends playback.
                    if (!TextUtils.isEmpty(playingFileKey)) {
                        setPlayState(holder, PlayState.NONE);
                        if (!playingFileKey.equals(fileKey)) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            playingFileKey = "";
                            playVoice(holder, fileKey);
                        } else {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            playingFileKey = "";
                        }
                    } else {
                        // 开始播放
                        playVoice(holder, fileKey);
                    }
                }
            });
            holder.recordContentText.setVisibility(View.GONE);
            holder.playBar.setVisibility(View.VISIBLE);
            // The clip length is followed by a double quote mark, so a length of 12 shows as 12".
            holder.lengthText.setText(record.voice.getLength() + "\"");
            // A recycled row works out its state from playingFileKey, so only the row whose clip
            // key matches shows the playing animation.
            if (!isBlank(playingFileKey) && playingFileKey.equals(record.voice.getFileKey())) {
                setPlayState(holder, PlayState.PLAYING);
            } else {
                setPlayState(holder, PlayState.NONE);
            }
        } else {
            // Text records hide the play bar and show the content instead.
            holder.playBar.setVisibility(View.GONE);
            holder.recordContentText.setVisibility(View.VISIBLE);
            holder.recordContentText.setText(record.content);
            // 给内容文本加长按事件
            holder.recordContentText.setOnLongClickListener(null);
            // The long-press listener was cleared just above so a recycled row cannot keep the
            // copy action of an earlier record; copy is offered only outside sales-opportunity
            // mode and for types other than TALK and LEGWORK.
            if (!salesOppMode && record.type != LegworkRecordType.TALK
                    && record.type != LegworkRecordType.LEGWORK) {
                holder.recordContentText.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // The select dialog has one action, so any selection copies the record
                        // content.
                        String[] actions = new String[]{getString(R.string.copy)};
                        DialogHelper.showSelectDialog(activity, getString(R.string.operation), actions, new MoaSelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position, String item) {
                                ClipboardUtils.copy((CharSequence) record.content);
                            }
                        });
                        // Returning false leaves the long-press unconsumed.
                        return false;
                    }
                });
            }
        }

        // 取customer用于检测远程打卡
        if (record.type == ComRecordService.LegworkRecordType.LEGWORK) {
            // Remote check-in check for legwork records: the sign-in position is compared with the
            // customer's position.
            MapPosition selfPosition = null;
            // 签到位置与客户位置对比，查看打卡是否异常
            selfPosition = record.position;
            // The hint is hidden when there is no customer detail, no customer position or no
            // sign-in position.
            if ((listener.getCustomerDetail() == null) || (record.customerPosition == null) || (selfPosition == null)) {
                holder.longErrorText.setVisibility(View.GONE);
            } else {
                // The distance is read as meters and compared against 1000.
                double distance = CustomerMapUtils.getDistance(record.customerPosition, selfPosition);
                // 签到位置与客户位置差距大于1000米才算打卡异常（差距小于1000米的容错）
                if (distance > 1000) {
                    holder.longErrorText.setVisibility(View.VISIBLE);
                    // Converts meters to kilometers rounded half-up to two places; for example
                    // 2345.6 meters becomes 2.3456 and then 2.35, which is put into the distance
                    // string.
                    BigDecimal b = new BigDecimal((distance / 1000));
                    double dis = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    holder.longErrorText.setText(activity.getString(R.string.distance_customer_position, dis + ""));
                } else {
                    holder.longErrorText.setVisibility(View.GONE);
                }
            }

            // 是否显示拜访时间
            if (selfPosition != null && record.signOutPosition != null) {
                // Visit duration or a sign-out distance warning needs both the sign-in and
                // sign-out positions.
                bindDistanceAndTime(holder, record, selfPosition);
            } else {
                // Without both positions neither the visit time nor the sign-out warning is shown.
                holder.signExceptionText.setVisibility(View.GONE);
                holder.visitTimeText.setVisibility(View.GONE);
            }

        } else {
            // Non-legwork records never show the check-in or visit hints, which clears them on
            // recycled rows.
            holder.longErrorText.setVisibility(View.GONE);
            holder.visitTimeText.setVisibility(View.GONE);
            holder.signExceptionText.setVisibility(View.GONE);
        }

        // The type label is hidden in sales-opportunity mode; otherwise legwork shows its own
        // label and every other type shows the chat label.
        holder.recordTypeText.setVisibility(salesOppMode ? View.GONE : View.VISIBLE);
        holder.recordTypeText.setText(record.type == ComRecordService.LegworkRecordType.LEGWORK ?
                R.string.leg_wrk : R.string.comunicate_chat);

        // Sales-opportunity mode never shows the visit-message area or its divider.
        if (salesOppMode) {
            holder.visitMessageLayout.setVisibility(View.GONE);
            holder.lineImage6.setVisibility(View.GONE);
        } else {
            // 拜访消息布局
            if (LegworkUtils.hasVisitMessage(record, signOutEnabled)) {
                holder.visitMessageLayout.setVisibility(View.VISIBLE);
                // With a visit message, lineImage6 below it acts as the row divider and is hidden
                // on the last row, while lineImage above it stays visible.
                holder.lineImage6.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
                holder.lineImage.setVisibility(View.VISIBLE);
            } else {
                holder.visitMessageLayout.setVisibility(View.GONE);
                holder.lineImage6.setVisibility(View.GONE);
                // Without a visit message, lineImage is the row divider and is hidden on the last
                // row.
                holder.lineImage.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            }

            // The click is set whether or not the area is visible; a hidden area cannot be tapped.
            holder.visitMessageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the visit message needs an Activity, so a plain context makes the
                    // tap do nothing.
                    if (context instanceof Activity) {
                        LegworkUtils.openVisitMessage((Activity) context, null, record);
                    }
                }
            });
        }

        //显示图片
        bindPictures(holder, record);
    }

    /**
     * Compares the sign-out position with the sign-in position: more than 500 meters shows a
     * warning, otherwise the visit duration is shown once a sign-out time exists.
     */
    public void bindDistanceAndTime(ViewHolder holder, final ComRecordLineVo record, MapPosition selfPosition) {

        double distance = CustomerMapUtils.getDistance(record.signOutPosition, selfPosition);
        // 签到位置与签退位置差距大于500米显示提示信息（差距小于500米的容错）
        if (distance > 500) {
            // The warning and the visit time are never shown together.
            holder.signExceptionText.setVisibility(View.VISIBLE);
            holder.visitTimeText.setVisibility(View.GONE);
            holder.signExceptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = holder.signExceptionText.getContext();
                    // The alert states the gap in kilometers with one decimal when over 1000
                    // meters, or in whole meters otherwise; for example 1530 meters is given as
                    // 1.53 formatted to one decimal, and 750 meters as 750 with the meter unit.
                    DialogHelper.showAlert(context, context.getString(R.string.sign_exception_alert,
                                    (distance > 1000 ? DistanceFormatter.formatDecimal(distance / 1000 , 1) + context.getString(R.string.km)
                                            : DistanceFormatter.formatDecimal(distance, 0) + context.getString(R.string.m))
                            ),
                            context.getString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }
                    );
                }
            });
        } else {
            // A sign-out time of zero or less means the visit has no sign-out yet, so both hints
            // are hidden.
            if (record.signOutTime > 0) {
                holder.signExceptionText.setVisibility(View.GONE);
                holder.visitTimeText.setVisibility(View.VISIBLE);
                holder.visitTimeText.setTextColor(Color.parseColor("#999999"));
                long time = record.signOutTime - record.recordTime;
                String visitTimeText = "";
                // Milliseconds are turned into minutes rounded up: 59,000 ms gives 0 + 1 = 1
                // minute, 3,600,000 ms gives exactly 60, and 3,661,000 ms gives 61 + 1 = 62.
                int allMinute = (int) ((time / 60 / 1000) + (time % (60 * 1000) > 0 ? 1 : 0));
                // Under an hour only minutes are shown; 62 minutes splits into 1 hour 2 minutes,
                // and 60 minutes has no remainder so only the hour form is used.
                if (allMinute < 60) {
                    visitTimeText = String.format(activity.getString(R.string.legwrk_time_minute), allMinute);
                } else {
                    int hour = allMinute / 60;
                    int minute = allMinute % 60;
                    if (minute > 0) {
                        visitTimeText = activity.getString(R.string.legwrk_time_hour_minute, hour, minute);
                    } else {
                        visitTimeText = activity.getString(R.string.legwrk_time_hour, hour);
                    }
                }
                holder.visitTimeText.setText(visitTimeText);
            } else {
                holder.visitTimeText.setVisibility(View.GONE);
                holder.signExceptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hook called after a record is deleted and the list refreshed; it does nothing here.
     */
    public void onRecordDeleted() {
    }

    /**
     * Stops and releases the shared player only while it is playing; a player that is not playing
     * is left as it is.
     */
    public void stopPlayback() {
        try {
            // isPlaying throws IllegalStateException on a player in an invalid state; that is
            // caught below and ignored.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playingFileKey = "";
            }
        } catch (IllegalStateException e) {
            // mediaPlayer非正常状态报错了
        }
    }

    public void bindPictures(ViewHolder holder, ComRecordLineVo record) {
        // A null picture list is replaced on the record itself with an empty list, so the loop and
        // size checks below always have a list.
        if (null == record.pictures) {
            record.pictures = new ArrayList<ImJsonParser.ImPictureOrFile>();
        }

        holder.pictureLayout.setVisibility(record.pictures.size() > 0 ? View.VISIBLE : View.GONE);
        // The layout is cleared and refilled on every bind because the row may have shown another
        // record's pictures.
        holder.pictureLayout.removeAll();
        holder.pictureLayout.setImageWorker(pictureWorker);
        // paths and watermarks are filled in the same order, so the index the viewer receives
        // matches in both lists.
        final ArrayList<String> paths = new ArrayList<String>();
        final ArrayList<String> watermarks = new ArrayList<String>();

        if (null == gson) {
            gson = new Gson();
        }
        for (ImJsonParser.ImPictureOrFile picFile : record.pictures) {
            paths.add(picFile.toString());
            holder.pictureLayout.add(picFile);
            // A missing watermark is stored as an empty string to keep the two lists the same
            // length.
            watermarks.add(picFile.watermark == null ? "" : picFile.watermark);
        }
        // A single picture is drawn at free size, while several use the layout's grid sizing.
        holder.pictureLayout.setImageSizeFree(record.pictures.size() == 1);
        // Legwork pictures open in a viewer that is also given the watermarks; other record types
        // open without them.
        if (record.type == ComRecordService.LegworkRecordType.LEGWORK) {
            holder.pictureLayout.setOnPictureClicListener(new FlexiblePictureLayout.OnPictureClickListener() {
                @Override
                public void onClick(int position, String path, List<String> filePaths) {
                    IntentLauncher.CommonNavigator.openImageShowInfo(context, paths, true, position, watermarks);
                }
            });
        } else {
            holder.pictureLayout.setOnPictureClicListener(new FlexiblePictureLayout.OnPictureClickListener() {
                @Override
                public void onClick(int position, String path, List<String> filePaths) {
                    IntentLauncher.CommonNavigator.openImageShowPos(context, paths, true, position);
                }
            });
        }

    }

    /**
     * True for null or empty strings only; a string of spaces is not blank.
     */
    public boolean isBlank(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Resolves a color resource through the adapter's context.
     */
    public int resolveColor(int resId) {
        return context.getResources().getColor(resId);
    }

    /**
     * Applies a voice bar state to a record-layout holder: NONE shows the idle icon, PLAYING shows
     * the wave animation and LOADING swaps the icon for a progress spinner.
     */
    public void setPlayState(ViewHolder holder, PlayState state) {
        switch (state) {
            case NONE:
                holder.playBarContainer.setBackgroundResource(R.drawable.rect_for_record);
                holder.lengthText.setTextColor(resolveColor(R.color.record_text_color));
                holder.playIcon.setImageResource(R.drawable.play_record);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            case PLAYING:
                holder.playBarContainer.setBackgroundResource(R.drawable.rect_for_record_playing);
                holder.lengthText.setTextColor(resolveColor(R.color.record_border_color_for_playing));

                holder.playIcon.setImageResource(R.drawable.orange_wave_anim);
                // The wave animation starts only when the drawable loaded for the icon is an
                // AnimationDrawable.
                Drawable drawable = holder.playIcon.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).start();
                }
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                holder.playBarContainer.setBackgroundResource(R.drawable.rect_for_record);
                holder.lengthText.setTextColor(resolveColor(R.color.record_text_color));
                holder.playIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void playVoice(final ViewHolder holder, final String fileKey) {
        // The row shows the spinner while the clip downloads; playingFileKey is set only after
        // playback actually starts.
        setPlayState(holder, PlayState.LOADING);
        fileManager.download(fileKey, new ContactResultListener(0) {
            @Override
            public void onResult(final int fromWhat, CallbackResult<?> result) {
                // On a download error the row returns to idle, no clip is marked as playing and
                // the error is shown; any Exception or Error from showing it is ignored.
                if (result.isError) {
                    setPlayState(holder, PlayState.NONE);
                    playingFileKey = "";
                    try {
                        new ErrorHandler().showError(context, result.errorCode);
                    } catch (Exception e) {

                    } catch (Error e) {

                    }
                } else {
                    // On success the data is read as the local path of the downloaded file.
                    String voicePath = (String) result.data;
                    AppLogger.log("CustomerInfoAdapter", "play voice :" + voicePath);
                    // Playback needs a non-empty path to an existing file; otherwise nothing plays
                    // and the rebind below returns the row to idle.
                    if (!TextUtils.isEmpty(voicePath) && new File(voicePath).exists()) {
                        // Any clip still playing is stopped before a new player takes its place in
                        // the shared field.
                        stopPlayback();
                        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(voicePath)));
                        // If MediaPlayer.create returns null, a toast is shown, the row is reset
                        // and the method returns before the rebind.
                        if (mediaPlayer == null) {
                            Toast.makeText(context, R.string.voice_init_fail, Toast.LENGTH_SHORT).show();
                            setPlayState(holder, PlayState.NONE);
                            return;
                        }
                        // When a clip ends, the player is released and cleared and this holder
                        // returns to idle without a full rebind.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                                mediaPlayer = null;
                                playingFileKey = "";
                                setPlayState(holder, PlayState.NONE);
                            }
                        });
                        mediaPlayer.start();
                        setPlayState(holder, PlayState.PLAYING);
                        // The key is recorded only after start, so rebinding marks this clip's row
                        // as playing.
                        playingFileKey = fileKey;
                    }

                    // The rebind refreshes every visible row from playingFileKey; this matters
                    // because the captured holder may have been recycled to another row during the
                    // download.
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Deletes a legwork record by server id; record and adapter must be assigned before a click,
     * since onClick reads both.
     */
    static class LegworkDeleteClickListener implements View.OnClickListener
    {
        ComRecordLineVo record;
        BaseRecordAdapter adapter;

        @Override
        public void onClick(View view)
        {
            // A progress dialog is shown until the service answers, and it is dismissed whether
            // the result is an error or not.
            ProgressUtils.showProgress(BaseRecordAdapter.activityOf(this.adapter), R.string.deleting);
            LegWorkService.deleteLegWrk(this.record.serverId, new RequestSingleCallbackImpl()
            {
                @Override
                public void onSingleResult(CallbackResult<?> result)
                {
                    ProgressUtils.dismissProgress();
                    // On error the message is shown and the method returns, so the list is left
                    // unchanged; an exception while showing it is printed and also returns.
                    if (result.isError)
                        try
                        {
                            new ErrorHandler().showError(BaseRecordAdapter.activityOf(LegworkDeleteClickListener.this.adapter), result.errorCode);
                            return;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return;
                        }
                    // Removes the record from the live list by equality and redraws it, then
                    // reloads the record count when a presenter is set, then calls the hook.
                    BaseRecordAdapter.itemsOf(LegworkDeleteClickListener.this.adapter).remove(LegworkDeleteClickListener.this.record);
                    LegworkDeleteClickListener.this.adapter.notifyDataSetChanged();
                    if (BaseRecordAdapter.listenerOf(LegworkDeleteClickListener.this.adapter) != null)
                        BaseRecordAdapter.listenerOf(LegworkDeleteClickListener.this.adapter).loadComRecordCount();
                    LegworkDeleteClickListener.this.adapter.onRecordDeleted();
                }
            });
        }
    }

    /**
     * Deletes a non-legwork record through the record service, which is given the record type, the
     * adapter's customer id and the record's server id.
     */
    static class RecordDeleteClickListener implements View.OnClickListener
    {
        ComRecordLineVo record;
        BaseRecordAdapter adapter;

        @Override
        public void onClick(View view)
        {
            // Follows the same order as the legwork delete: show progress, call the service,
            // dismiss, then either show the error or update the list.
            ProgressUtils.showProgress(BaseRecordAdapter.activityOf(this.adapter), R.string.deleting);
            ComRecordService.deleteRecord(this.record.type, BaseRecordAdapter.customerServerIdOf(this.adapter), this.record.serverId, new RequestSingleCallbackImpl()
            {
                @Override
                public void onSingleResult(CallbackResult<?> result)
                {
                    ProgressUtils.dismissProgress();
                    if (result.isError)
                        try
                        {
                            new ErrorHandler().showError(BaseRecordAdapter.activityOf(RecordDeleteClickListener.this.adapter), result.errorCode);
                            return;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return;
                        }
                    // Success removes the record from the adapter's live list, redraws, reloads
                    // the count when a presenter is set and finally calls onRecordDeleted.
                    BaseRecordAdapter.itemsOf(RecordDeleteClickListener.this.adapter).remove(RecordDeleteClickListener.this.record);
                    RecordDeleteClickListener.this.adapter.notifyDataSetChanged();
                    if (BaseRecordAdapter.listenerOf(RecordDeleteClickListener.this.adapter) != null)
                        BaseRecordAdapter.listenerOf(RecordDeleteClickListener.this.adapter).loadComRecordCount();
                    RecordDeleteClickListener.this.adapter.onRecordDeleted();
                }
            });
        }
    }

}
