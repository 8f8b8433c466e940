package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.DateUtils;

import java.sql.SQLException;

/**
 * 跟进记录详情: 记录(comrecordSid, 或时间线行 comrecord)的内容、时间与图片数; 记录已删除时提示.
 */
public class CustomerRecordDetailActivity extends Activity {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.comrecord_detail_title);
        textView = new TextView(this);
        setContentView(textView);
        // 时间线(BaseRecordAdapter)带来整行 comrecord, 消息与统计带来 comrecordSid
        ComRecordLineVo line = (ComRecordLineVo) getIntent().getSerializableExtra("comrecord");
        final long recordSid = line != null ? line.serverId : getIntent().getLongExtra("comrecordSid", 0);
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            show(loaded);
                        }
                    }
                });
            }
        }).start();
    }

    private void show(ComRecord record) {
        if (record == null) {
            textView.setText(R.string.comrecord_deleted);
            return;
        }
        StringBuilder text = new StringBuilder(DateUtils.formatTime(record.getCreatedTime()));
        text.append("\n").append(record.getContent() == null ? "" : record.getContent());
        if (record.getAttachments() != null && !record.getAttachments().isEmpty()) {
            text.append("\n").append(getString(R.string.comrecord_pictures, record.getAttachments().size()));
        }
        textView.setText(text);
    }
}
