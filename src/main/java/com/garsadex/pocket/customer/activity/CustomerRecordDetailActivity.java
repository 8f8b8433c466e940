/*
 * Shows one follow-up record and its comments by filling the hooks of BaseCommentActivity.
 * readIntent takes the record id, and createContentView builds a text view above a picture layout.
 * initView sets up the title and comment fragment, then reads the record and its author from the
 * local database on a background thread. show fills the text and pictures, or shows the error view
 * when no record came back, and only then gives the comment fragment the creator and record id.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseCommentActivity;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.utils.DateUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * 跟进记录详情: 记录(comrecordSid, 或时间线行 comrecord)的作者、时间、内容、图片数与图片, 其下是它的评论与评论框
 * (extra_show_keyboard 时先弹出键盘), 评论交给记录的作者; 记录已删除时提示.
 */
public class CustomerRecordDetailActivity extends BaseCommentActivity implements View.OnClickListener {

    private TextView textView;
    private FlexiblePictureLayout pictureLayout;
    /**
     * Set in readIntent and used for the database read, for getLegWrkServerId and for the comment
     * fragment's record id.
     */
    private long recordSid;
    private boolean showKeyboard;

    @Override
    protected View createContentView() {
        textView = new TextView(this);
        int pad = getResources().getDimensionPixelSize(R.dimen.public_form_margin);
        textView.setPadding(pad, pad, pad, pad);
        // 图片与时间线的行一样由 FlexiblePictureLayout 显示
        pictureLayout = new FlexiblePictureLayout(this);
        pictureLayout.setPadding(pad, 0, pad, pad);
        pictureLayout.setImageWorker(new ImageLoaderBuilder(this).build());
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(textView);
        content.addView(pictureLayout);
        return content;
    }

    @Override
    protected long getLegWrkServerId() {
        return recordSid;
    }

    @Override
    protected void readIntent(Intent intent) {
        // 时间线(BaseRecordAdapter)带来整行 comrecord, 消息与统计带来 comrecordSid
        ComRecordLineVo line = (ComRecordLineVo) intent.getSerializableExtra("comrecord");
        // A full timeline line takes precedence over comrecordSid; with neither extra the id falls
        // back to 0.
        recordSid = line != null ? line.serverId : intent.getLongExtra("comrecordSid", 0);
        showKeyboard = intent.getBooleanExtra("extra_show_keyboard", false);
    }

    @Override
    protected void initView() {
        TitleBar.createTitleWithListener(this, R.string.comrecord_detail_title, this, ImageButton.class, R.drawable.new_back_btn);
        setErrorText(R.string.comrecord_deleted);
        initComment();
        commentFragment.setReplyType(Reply.ReplyType.COMRECORD);
        commentFragment.setShowKeyboardAtFirst(showKeyboard);
        // The database read and the contact lookup run off the UI thread. Results go back through
        // runOnUiThread, and a finishing activity skips the update.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ComRecord record = null;
                try {
                    record = ComRecordService.getRecord(recordSid);
                } catch (SQLException e) {
                    AppLogger.log("CustomerRecordDetailActivity", "load: " + e);
                }
                final ComRecord loaded = record;
                final Contact author = record == null ? null : ContactService.getContact(LegWorkService.parseId(record.getCreatedBy()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            show(loaded, author);
                        }
                    }
                });
            }
        }).start();
    }

    private void show(ComRecord record, Contact author) {
        if (record == null) {
            commentFragment.hideComments();
            showErrorView();
            return;
        }
        // The first line is the author name, two spaces and the time, or just the time when the
        // author or name is missing. The content follows on a new line, and a picture-count line
        // is added only when there are attachments.
        StringBuilder text = new StringBuilder(author == null || author.name == null ? "" : author.name + "  ");
        text.append(DateUtils.formatTime(record.getCreatedTime()));
        text.append("\n").append(record.getContent() == null ? "" : record.getContent());
        if (record.getAttachments() != null && !record.getAttachments().isEmpty()) {
            text.append("\n").append(getString(R.string.comrecord_pictures, record.getAttachments().size()));
        }
        textView.setText(text);
        List<ImJsonParser.ImPictureOrFile> pictures = ComRecordLineVo.Builder.fromRecord(record).pictures;
        for (ImJsonParser.ImPictureOrFile picture : pictures) {
            pictureLayout.add(picture);
        }
        // Only a single picture gets free sizing.
        pictureLayout.setImageSizeFree(pictures.size() == 1);
        showContentView();
        // The creator and record id are set only after a successful load, so comments go to the
        // record's author; on the error path the comments are hidden instead.
        commentFragment.setCreatorId(LegWorkService.parseId(record.getCreatedBy()));
        commentFragment.setRecordId(recordSid);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_title_left) {
            finish();
        }
    }
}
