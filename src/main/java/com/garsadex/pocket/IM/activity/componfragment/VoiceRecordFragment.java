/*
 * Hold-to-talk button that records AMR-NB audio to a cache file while it is pressed. A touch down
 * starts the recorder. Moving the finger up past a threshold switches to a cancel hint, and
 * lifting the finger sends or discards the clip through the host activity's RecordListener. The
 * recorder field also serves as the recording flag: it is non-null only between a successful start
 * and the next stop or release, and every stop path checks it first.
 */
package com.garsadex.pocket.IM.activity.componfragment;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;

import java.io.File;

/**
 * 按住录音面板：按下开始录AMR，松开发送，上滑松开取消
 */
public class VoiceRecordFragment extends Fragment implements View.OnTouchListener {

	public interface RecordListener {
		void onVoiceRecorded(String path, long length);

		void showRecordCancelHint(boolean isStarted);

		void onRecordStarted();

		void onRecordStopped();
	}

	/** 上滑超过这个距离（dp）松开即取消 */
	private static final int CANCEL_DISTANCE_DP = 60;

	private TextView button;
	private MediaRecorder recorder;
	private File recordFile;
	private long startTime;
	private float downY;
	private boolean cancelHint;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		button = new TextView(getActivity());
		button.setGravity(Gravity.CENTER);
		int pad = (int) (24 * getResources().getDisplayMetrics().density);
		button.setPadding(pad, pad, pad, pad);
		button.setText(R.string.im_voice_hold_to_talk);
		button.setOnTouchListener(this);
		return button;
	}

	/**
	 * The host activity is the listener only if it implements RecordListener; otherwise every
	 * callback is skipped.
	 */
	private RecordListener listener() {
		return getActivity() instanceof RecordListener ? (RecordListener) getActivity() : null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			startRecord();
			return true;
		case MotionEvent.ACTION_MOVE: {
			// Compares the upward distance in pixels with 60dp. At density 2.0 the finger must
			// rise more than 120px above the down point.
			boolean cancel = downY - event.getY() > CANCEL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			// Acts only when the hint flips while a recording is running, so the text and the
			// callback fire once per crossing.
			if (cancel != cancelHint && recorder != null) {
				cancelHint = cancel;
				button.setText(cancel ? R.string.im_voice_release_to_cancel : R.string.im_voice_release_to_send);
				if (listener() != null) {
					listener().showRecordCancelHint(cancel);
				}
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
			stopRecord(!cancelHint);
			return true;
		case MotionEvent.ACTION_CANCEL:
			stopRecord(false);
			return true;
		default:
			return false;
		}
	}

	private void startRecord() {
		// A second touch down during a recording keeps the running recorder.
		if (recorder != null) {
			return;
		}
		try {
			File dir = new File(getActivity().getCacheDir(), "voice");
			dir.mkdirs();
			recordFile = new File(dir, System.currentTimeMillis() + ".amr");
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			AppLogger.log("VoiceRecordFragment", "record start failed:" + e);
			release();
			return;
		}
		// Timing starts only after start() succeeds; stopRecord reports the elapsed milliseconds
		// as the clip length.
		startTime = SystemClock.elapsedRealtime();
		cancelHint = false;
		button.setText(R.string.im_voice_release_to_send);
		if (listener() != null) {
			listener().onRecordStarted();
		}
	}

	private void stopRecord(boolean send) {
		if (recorder == null) {
			return;
		}
		long length = SystemClock.elapsedRealtime() - startTime;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音太短时stop会失败，这段录音作废
			send = false;
		}
		// Releasing sets recorder to null, which returns the fragment to idle before the listener
		// is notified.
		release();
		button.setText(R.string.im_voice_hold_to_talk);
		RecordListener l = listener();
		if (l != null) {
			l.onRecordStopped();
			if (send) {
				l.onVoiceRecorded(recordFile.getAbsolutePath(), length);
			}
		}
		// Cancelled, failed and too-short clips have their file deleted; a sent clip's file is
		// left for the listener.
		if (!send && recordFile != null) {
			recordFile.delete();
		}
	}

	private void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/** 页面暂停时：仍在录音就取消 */
	public void checkRecordState() {
		if (recorder != null) {
			stopRecord(false);
		}
	}

	@Override
	public void onDestroyView() {
		checkRecordState();
		super.onDestroyView();
	}
}
