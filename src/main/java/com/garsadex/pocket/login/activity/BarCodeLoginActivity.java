/*
 * Scans a QR code from the camera preview and logs in with it using this device's saved ticket.
 * onResume opens the camera and registers for preview frames. surfaceCreated supplies the surface,
 * and startPreview runs only once both exist, so whichever of the two arrives second starts the
 * preview. Each frame goes through the zxing QRCodeReader until one decodes. The decoded flag then
 * blocks further frames while login runs on a BackgroundTask. Its result comes back on the UI
 * thread: an error resumes scanning, a WEB login reveals the kick button, and a CONTRAL login
 * closes the screen with RESULT_OK. onPause releases the camera.
 */
package com.garsadex.pocket.login.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseLaunchActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.protocol.LoginProtobufNet;
import com.garsadex.pocket.utils.BackgroundTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫码登录电脑版（管理后台或中控）：摄像头预览帧里认出二维码后，用本机票据登录；登录Web版后可再让它下线
 */
public class BarCodeLoginActivity extends BaseLaunchActivity implements Camera.PreviewCallback, View.OnClickListener,
		SurfaceHolder.Callback {

	private static final String TAG = "BarCodeLoginActivity";

	/** 打开扫描界面的方式，由extra "type"传入 */
	public static enum LoginType {
		NORMAL
	}

	/**
	 * Set in onResume and released and nulled in onPause. It is also null when opening failed, and
	 * every method that reads the field checks for that.
	 */
	private Camera camera;

	/** 显示预览画面的surface，建好前为null；相机要把预览画在上面才会送出预览帧 */
	private SurfaceHolder previewHolder;

	/** 认出的二维码正在登录或已登录，不再识别后面的帧 */
	private boolean decoded;

	private TextView hintView;

	private Button kickButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bar_code_login);
		hintView = (TextView) findViewById(R.id.bar_code_login_hint);
		kickButton = (Button) findViewById(R.id.bar_code_login_kick);
		kickButton.setOnClickListener(this);
		((SurfaceView) findViewById(R.id.bar_code_login_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			// The callback is registered before the preview starts, so frames reach onPreviewFrame
			// as soon as the preview runs.
			camera.setPreviewCallback(this);
			// If the surface does not exist yet this returns at once, and surfaceCreated starts
			// the preview later.
			startPreview();
		} catch (RuntimeException e) {
			AppLogger.error(TAG, e);
			camera = null;
		}
	}

	/** 相机已打开且surface已建好时，把预览画到surface上并开始预览 */
	private void startPreview() {
		// This is called from both onResume and surfaceCreated, and it needs both the camera and
		// the surface, so only the second call gets past this check.
		if (camera == null || previewHolder == null) {
			return;
		}
		try {
			// setPreviewDisplay can throw an IOException, which the catch below logs instead of
			// letting it crash the screen.
			camera.setPreviewDisplay(previewHolder);
			camera.startPreview();
		} catch (Exception e) {
			AppLogger.error(TAG, e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		previewHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so that a later onResume does not try to attach the preview to a destroyed
		// surface.
		previewHolder = null;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Removing the callback before release stops any further frames from arriving for a
			// camera that is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		// Frames keep arriving during the network login. This flag drops them until a failed login
		// clears it again.
		if (decoded) {
			return;
		}
		// Preview frames default to NV21, whose first width*height bytes are the luminance plane.
		// The source reads that plane over the whole frame with no crop; for a 640x480 preview
		// that is the first 307200 bytes.
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			// decode throws a ReaderException when the frame holds no readable QR code, so
			// reaching the next line means a code was found.
			String tdc = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Set before starting the login so that frames arriving during the request are not
			// decoded a second time.
			decoded = true;
			login(tdc);
		} catch (ReaderException e) {
			// 这一帧里没有二维码，等下一帧
		}
	}

	/** 电脑上显示的二维码登录：从web控制台进入时登录中控，否则登录Web版 */
	private void login(final String tdc) {
		// The boolean extra extra_web_contral selects a CONTRAL login. A missing extra defaults to
		// false and gives a WEB login.
		final LoginProtobufNet.LoginType type = getIntent().getBooleanExtra("extra_web_contral", false)
				? LoginProtobufNet.LoginType.CONTRAL : LoginProtobufNet.LoginType.WEB;
		final ResultCallback callback = new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failed login clears the flag so that scanning continues with the next
						// frame, and the error text is shown under the preview.
						if (result.isError) {
							decoded = false;
							hintView.setText(new ErrorHandler().getErrorMessage(BarCodeLoginActivity.this, result.errorCode));
						} else if (type == LoginProtobufNet.LoginType.WEB) {
							hintView.setText(R.string.bar_code_login_web_online);
							kickButton.setVisibility(View.VISIBLE);
						} else {
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
		};
		// The network call runs off the UI thread. An IOException is logged and reported through
		// the same callback, so it reaches the error branch above.
		new BackgroundTask() {
			@Override
			public void doWork() {
				try {
					LoginProtobufNet.barCodeLogin(tdc, ServerClock.getTicket(), type, callback);
				} catch (IOException e) {
					AppLogger.error(TAG, e);
					CallbackUtils.exceptionCallback(callback);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		// The screen closes only when the kick succeeds. On an error nothing changes and the
		// button stays visible.
		if (v.getId() == R.id.bar_code_login_kick) {
			// 让电脑上的Web版下线
			LoginProtobufNet.kickWebAsync(new ResultCallback() {
				@Override
				public <T> void onResult(CallbackResult<T> result) {
					if (!result.isError) {
						finish();
					}
				}
			});
		}
	}
}
