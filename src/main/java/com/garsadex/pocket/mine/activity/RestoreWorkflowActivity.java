/*
 * Restores a deleted workflow process by posting its id to the recoverProcess action as JSON. The
 * id comes from the launching intent. The button shows a loading dialog and starts the request,
 * and the reply is parsed on the main thread. A true success flag returns the id and closes the
 * screen; anything else shows a toast with the server's msg or a generic failure text.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.common.WorkflowUrls;

import java.util.List;

public class RestoreWorkflowActivity extends BaseRestoreActivity {
	private static final String TAG = RestoreWorkflowActivity.class.getSimpleName();
	public static String processInstIdExtra = "extra_process_inst_id";
	private long processInstId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading(R.string.restoring);
				getContactServerIds();
			}
		});
		setTipText("恢复后，相关人员将重新可以看见该流程");

		setTitleText(getString(R.string.restore_the_workflow_title));
	}

	@Override
	protected void readIntent() {
		Intent data = getIntent();
		if (data != null) {
			processInstId = data.getLongExtra(processInstIdExtra, -1);
			if (processInstId < 0) {
				finish();
			}
		}
	}

	@Override
	public void onFollowmenSelected(List<Long> followmenNew) {
		// not for us
	}

	private void getContactServerIds() {
		String url = WorkflowUrls.appendSessionParams("srv.action?method=recoverProcess&v=20");

		HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
		builder.setUrl(url);
		builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
		JsonObject body = new JsonObject();
		// The body is {"processInstId": id}, sent as a JSON request.
		body.addProperty("processInstId", processInstId);
		builder.setBody(body.toString());
		builder.setCallback(new HttpAsyncThread.Callback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(final String resultData) {
				AppLogger.log(TAG, "del process resultData=" + resultData);
				// The reply is logged first, but nothing is shown if the screen is closing or
				// already destroyed.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						boolean success = false;
						String msg = "";
						// An empty reply counts as failure.
						if (TextUtils.isEmpty(resultData)) {
							msg = getString(R.string.action_fail);
						} else {
							try {
								JsonObject json = new JsonParser().parse(resultData).getAsJsonObject();
								// A missing success field or a reply that is not an object throws,
								// and the catch turns it into the generic failure text.
								success = json.get("success").getAsBoolean();
								if (json.has("msg")) {
									// msg is read even on success, but it is shown only on
									// failure.
									msg = json.get("msg").getAsString();
								}

								if (success) {
									Intent data = new Intent();
									data.putExtra(processInstIdExtra, processInstId);
									setResult(RESULT_OK, data);
									finish();

									// Returning skips the toast below.
									return;
								}
							} catch (Exception e) {
								AppLogger.log(TAG, Log.getStackTraceString(e));
								msg = getString(R.string.action_fail);
							}
						}
						// On failure with no msg field in the reply, msg is still the empty string
						// set above.
						showCenterToast(msg);
					}
				});
			}
		});
		builder.execute();
	}

}
