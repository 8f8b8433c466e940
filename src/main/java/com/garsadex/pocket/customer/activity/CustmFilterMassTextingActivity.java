/*
 * Lets the user send a mass text to customers chosen by filter, but only inside the daily sending
 * window given by the prerequisites passed in the intent. parseIntent stores those prerequisites
 * and initArgs stores the server clock offset. The right title item then either shows a blocking
 * tip with the window and closes, or opens the selected-customers screen with the SMS signature
 * and per-message length.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;
import com.garsadex.pocket.customer.wedget.MassTextingTipDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;

import java.util.Calendar;

/**
 * 根据筛选条件群发短信
 *
 */
public class CustmFilterMassTextingActivity extends CustmFilterMassTextingBaseActivity {
    /**
     * 群发短信启用条件和冷却时间
     */
    private DomainSmsPrerequisiteRsp prerequisites;

    /**
     * 服务器时间与本机时间的差值
     */
    private long timeOffset;

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);

        prerequisites = intent.getParcelableExtra("extra_prerequisites");
        return intent;
    }

    @Override
    protected void initArgs() {
        super.initArgs();

        // This offset is added to local time, so the window check follows server time rather than
        // the device clock.
        timeOffset = ServerClock.getTimeOffset();
    }

    @Override
    protected Object[] getLoadingArgs() {
        // Title bar items: cancel text on the left and next text on the right.
        return new Object[]{TextView.class, R.string.title_cancel, TitleBar.separatorMarker, TextView.class, R.string.title_next};
    }

    @Override
    protected void onBackClicked() {
        finish();
    }

    @Override
    protected void onRightClicked() {
        // Outside the window the right item is disabled, and the tip dialog can only be left
        // through its button, which also closes this screen.
        if (!isWithinSendWindow()) {
            loadingDialog.disableRightItem(0);
            final MassTextingTipDialog dialog = new MassTextingTipDialog(this);
            dialog.setButtonText(R.string.got_it);
            dialog.setMessage(getString(R.string.mass_texting_valid_send_time,
                    DateUtils.format(prerequisites.startTime, "HH:mm", DateUtils.getTimeZone()),
                    DateUtils.format(prerequisites.endTime, "HH:mm", DateUtils.getTimeZone())));
            dialog.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            IntentLauncher.CustomerNavigator.openCustmsSelected(this, getSelectedLabelDoc(), getSelectedType(), prerequisites.smsSign, prerequisites.eachSmsLength);
        }
    }

    private boolean isWithinSendWindow() {
        // Only the time of day is compared, as seconds since midnight, with start inclusive and
        // end exclusive; e.g. a window of 08:00 to 20:00 gives 28800 to 72000, so 19:59:59 (71999)
        // passes and 20:00:00 does not. When start is not before end, no time passes.
        final long currentTime = System.currentTimeMillis() + timeOffset;
        final Calendar now = DateUtils.getCalendar();
        final Calendar startTime = DateUtils.getCalendar();
        final Calendar endTime = DateUtils.getCalendar();
        now.setTimeInMillis(currentTime);
        startTime.setTimeInMillis(prerequisites.startTime);
        endTime.setTimeInMillis(prerequisites.endTime);
        final long nowSecondOfDay = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60
                + now.get(Calendar.SECOND);
        final long startTimeSecondOfDay = startTime.get(Calendar.HOUR_OF_DAY) * 3600
                + startTime.get(Calendar.MINUTE) * 60 + startTime.get(Calendar.SECOND);
        final long endTimeSecondOfDay = endTime.get(Calendar.HOUR_OF_DAY) * 3600 + endTime.get(Calendar.MINUTE) * 60
                + endTime.get(Calendar.SECOND);
        return nowSecondOfDay >= startTimeSecondOfDay && nowSecondOfDay < endTimeSecondOfDay;
    }

    @Override
    protected boolean confirmSend() {
        // Returns true, with no extra confirmation step.
        return true;
    }
}
