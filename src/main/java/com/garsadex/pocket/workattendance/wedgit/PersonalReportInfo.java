/*
 * Binds the header of a personal monthly report to views already in an activity's layout and
 * passes taps on the overtime count to a callback. The constructor looks the views up by id, so
 * the activity's content must be set first, or the listener call on the overtime view fails.
 * bindData then fills name, avatar, month, abnormal count and overtime count. It also records the
 * overtime count that onClick checks before calling back.
 */
package com.garsadex.pocket.workattendance.wedgit;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.net.WaPersonReportRsp;

/**
 * 个人月报的头部：头像、姓名、月份、异常次数与加班次数（点加班看明细）
 */
public class PersonalReportInfo implements View.OnClickListener {

	public interface ClickCallback {
		void onClickCallback();
	}

	private final View infoView;
	private final ImageView avatarView;
	private final TextView nameView;
	private final TextView monthView;
	private final TextView abnormalView;
	private final TextView overtimeView;
	private final ClickCallback callback;
	/**
	 * Set by bindData; while it is zero or less, taps on the overtime view do nothing.
	 */
	private int overtimeCount;

	public PersonalReportInfo(Activity activity, ClickCallback callback) {
		this.callback = callback;
		infoView = activity.findViewById(R.id.wa_report_info);
		avatarView = (ImageView) activity.findViewById(R.id.wa_report_avatar);
		nameView = (TextView) activity.findViewById(R.id.wa_report_name);
		monthView = (TextView) activity.findViewById(R.id.wa_report_month);
		abnormalView = (TextView) activity.findViewById(R.id.wa_report_abnormal);
		overtimeView = (TextView) activity.findViewById(R.id.wa_report_overtime);
		// Only the overtime view listens for taps; the rest of the header does not react.
		overtimeView.setOnClickListener(this);
	}

	public View getInfoView() {
		return infoView;
	}

	public void setInfoVisibility(int visibility) {
		infoView.setVisibility(visibility);
	}

	public void bindData(ImageLoader imageWorker, WaPersonReportRsp report, int overtimeCount, long date) {
		this.overtimeCount = overtimeCount;
		// Without a contact the name and avatar are left as they were; without an image loader
		// only the name is set. The report itself must not be null.
		if (report.contact != null) {
			nameView.setText(report.contact.name);
			if (imageWorker != null) {
				imageWorker.loadImage(PictureInfo.newContactSmall(report.contact.thumbLabel), report.contact.name,
						avatarView);
			}
		}
		monthView.setText(DateUtils.formatMonth(date));
		abnormalView.setText(abnormalView.getContext().getString(R.string.wa_report_abnormal, report.abnormalCount));
		overtimeView.setText(overtimeView.getContext().getString(R.string.wa_report_overtime, overtimeCount));
	}

	@Override
	public void onClick(View v) {
		// Taps before bindData, or when there is no overtime, do not reach the callback.
		if (overtimeCount > 0 && callback != null) {
			callback.onClickCallback();
		}
	}
}
