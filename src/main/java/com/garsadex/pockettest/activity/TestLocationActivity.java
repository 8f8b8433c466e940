/*
 * Runs a location test through LocationTester and shows its progress and output, then lets the
 * user send the collected text as a text chat message to the contact passed in the launching
 * intent. Tester callbacks become numbered messages for a Handler, which updates the views.
 * Message 1 sets the current item, 2 appends output, 3 ends the run, and 4 and 5 report send
 * success or failure. The destroyed flag keeps finish and send-outcome messages from being posted
 * after onDestroy. highlights must stay in step with the result text, because each append rebuilds
 * all colored spans from it.
 */
package com.garsadex.pockettest.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.MessageSender;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class TestLocationActivity extends FragmentActivity implements OnClickListener, ImStateCallback {
	private TextView resultText;
	private TextView testItemText;
	private ProgressBar progressBar;
	private Button testButton;
	private Button sendButton;

	/**
	 * Character ranges of highlighted output within resultText. runTest clears them together with
	 * the text, so the offsets never point past the current text.
	 */
	private List<HighlightRange> highlights = new ArrayList<TestLocationActivity.HighlightRange>();

	/**
	 * Set in onDestroy and checked before posting messages 3, 4 and 5, so those view updates are
	 * not queued after teardown.
	 */
	private boolean destroyed = false;
	private Contact contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		destroyed = false;

		setContentView(R.layout.activity_test_location);

		initViews();

		loadContact();
	}

	private void loadContact() {
		try {
			// Any exception while reading the "entity" extra is dropped and contact stays null. In
			// that case the send button is never shown and sendResult does nothing.
			contact = getIntent().getParcelableExtra("entity");
		} catch (Exception e) {

		}
	}

	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.location_test, new OnClickListener() {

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
		}, ImageButton.class, R.drawable.new_back_btn);

		testButton = (Button) findViewById(R.id.btn_test);
		sendButton = (Button) findViewById(R.id.btn_send);
		resultText = (TextView) findViewById(R.id.tv_result_content);
		testItemText = (TextView) findViewById(R.id.tv_test_item);
		progressBar = (ProgressBar) findViewById(R.id.pb_test);

		testButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_test:
				runTest();
				break;
			case R.id.btn_send:
				// Stays disabled until the handler receives message 4 or 5, which restore the
				// label and clickability.
				sendButton.setClickable(false);
				sendButton.setText(R.string.location_test_send_ing);
				sendResult();
				break;
			default:
				break;
		}

	}

	private LocationTester tester;
	/**
	 * Created while the activity is built, so tester and send callbacks reach the views through
	 * this handler whatever thread they run on.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					testItemText.setText((String) msg.obj);
					break;
				case 2:
					if (msg.obj != null) {
						appendResult((String) msg.obj, msg.arg1);
					}
					break;
				case 3:
					// The run is finished. The send button appears only when a contact was loaded,
					// and the test button is enabled again for a retest.
					progressBar.setVisibility(View.INVISIBLE);
					if (contact != null) {
						sendButton.setVisibility(View.VISIBLE);
						showToast(R.string.location_test_finish_tip);
					}
					testItemText.setText(R.string.location_test_finish);
					testButton.setText(R.string.location_test_retest);
					testButton.setClickable(true);
					break;
				case 4:
					//发送成功
					sendButton.setClickable(true);
					sendButton.setText(R.string.location_test_send);
					showToast(R.string.location_test_send_success);
					break;
				case 5:
					//发送失败
					sendButton.setClickable(true);
					sendButton.setText(R.string.location_test_send);
					showToast(R.string.location_test_send_failed);
					break;
			}

		};
	};

	/**
	 * Resets the screen for a new run and disables the test button until message 3 arrives. The
	 * same tester instance is reused across runs.
	 */
	private void runTest() {

		progressBar.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		testItemText.setText(R.string.location_test_start);
		resultText.setText("");
		highlights.clear();
		testButton.setClickable(false);

		if (tester == null) {
			tester = new LocationTester();
		}

		tester.start(new LocationTester.TestListener() {

			@Override
			public void onFinish() {
				if (!destroyed) {
					handler.sendEmptyMessage(3);
				}
			}

			@Override
			public void onResult(String string, boolean isHighLine, boolean newline) {

				Message msg = Message.obtain();
				msg.what = 2;
				// 17 表示高亮行
				msg.arg1 = isHighLine ? 17 : 18;
				if (newline) {
					msg.obj = string + "\n";
				} else {
					msg.obj = string;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onDetail(String string, boolean isHighLine, boolean needNewLine) {
				// Handled exactly like onResult: message 2, with 17 for highlighted text and 18
				// otherwise, plus an optional trailing newline.
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = isHighLine ? 17 : 18;
				if (needNewLine) {
					msg.obj = string + "\n";
				} else {
					msg.obj = string;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onItemStart(String item) {
				// Posts two messages in order. Message 1 puts the item name in the header, then
				// message 2 appends a separator line naming the item to the output.
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = item;
				handler.sendMessage(msg);

				Message lineMsg = Message.obtain();
				lineMsg.what = 2;
				msg.arg1 = 18;
				lineMsg.obj = "\n>>>>>>" + item + "\n";
				handler.sendMessage(lineMsg);
			}
		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		destroyed = true;

		if (tester != null) {
			tester.stop();
		}
	}

	private class HighlightRange {
		int start, end, type;

		public HighlightRange(int start, int end, int type) {
			this.start = start;
			this.end = end;
			this.type = type;
		}
	}

	/**
	 * Rebuilds the whole text on each call from the old text plus result, then reapplies every
	 * recorded range. Only type 17 adds a range. For example, old text "abc" and result "de\n"
	 * record the range 3 to 6.
	 */
	public void appendResult(String result, int type) {
		String old = resultText.getText().toString();
		if (type == 17) {
			highlights.add(new HighlightRange(old.length(), old.length() + result.length(), type));
		}
		SpannableString spannable = new SpannableString(old + result);
		for (HighlightRange highlight : highlights) {
			spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#f74224")), highlight.start, highlight.end,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		resultText.setText(spannable);
	}

	private void showToast(int resid) {
		Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
	}

	private void sendResult() {
		if (contact != null) {
			// Sends the full displayed result, separator lines included, from a background task.
			new SendTestTask().execute(resultText.getText().toString());
		}
	}

	private void sendImMessage(String result) {
		// Builds a text-type message for the loaded contact. This activity is passed as the
		// callback, so the outcome arrives in onSendSuccess or onSendFailed.
		ImMessageHolder outMsg = ChatMessageFactory.createMessage(result, contact, IMContentType.TXT, null);

		MessageSender sender = new MessageSender();
		sender.send(outMsg, TestLocationActivity.this);
	}

	/**
	 * Sends off the main thread. The returned Integer is always 0 and onResult does nothing, so
	 * the real outcome comes through ImStateCallback, or as message 5 if sending throws.
	 */
	private class SendTestTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			return runSendTest(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onResult(result);
		}

		protected Integer runSendTest(String... block) {
			try {
				sendImMessage(block[0]);
			} catch (Exception e) {
				// A thrown exception is logged and reported as message 5, which re-enables the
				// send button.
				AppLogger.log("TestLocationActivity", e);
				if (!destroyed) {
					handler.sendEmptyMessage(5);
				}
			}

			return 0;
		}

		protected void onResult(Integer result) {

		}
	}

	/**
	 * Start, progress and cancel notices are ignored. Only success and failure change the UI.
	 */
	@Override
	public void onStart(IMBaseChatMessage imBaseChatMessage) {

	}

	@Override
	public void onProgress(IMBaseChatMessage imBaseChatMessage) {

	}

	@Override
	public void onSendSuccess(IMBaseChatMessage imBaseChatMessage) {
		if (!destroyed) {
			handler.sendEmptyMessage(4);
		}
	}

	@Override
	public void onSendFailed(IMBaseChatMessage imBaseChatMessage) {
		if (!destroyed) {
			handler.sendEmptyMessage(5);
		}
	}

	@Override
	public void onCancel(IMBaseChatMessage imBaseChatMessage) {

	}

}
