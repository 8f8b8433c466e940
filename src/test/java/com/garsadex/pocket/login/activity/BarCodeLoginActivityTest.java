/*
 * Drives BarCodeLoginActivity with camera frames that show QR codes issued by the StandInServer's
 * ServerState, then checks the state that results. A scan from the settings screen puts the web
 * session online, and the kick button takes it offline again. A code already taken is refused, and
 * a scan started from WebConsoleActivity finishes with RESULT_OK while leaving the web session
 * offline. Frames are fed by calling onPreviewFrame directly, and waitFor repeats a condition
 * until it holds, so asynchronous server replies are awaited.
 */
package com.garsadex.pocket.login.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.FragmentTabHost;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.main.activity.MainTabListener;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import server.ServerState;

/**
 * QR login of the web version: SETTING tab, "web login", the camera frame with the code the web page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BarCodeLoginActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** A camera preview frame (NV21: the luminance plane comes first) showing the QR code of text. */
	private static byte[] frameShowing(String text, Camera.Size size) throws Exception {
		// The code is square, with its side equal to the preview height; pixels outside its width
		// or height stay light.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		// width × height × 3/2 is the NV21 size, a full luminance plane followed by a half-size
		// chroma plane. A 640×480 preview, for example, gives 307200 luminance bytes and 460800 in
		// all. Only the luminance plane is written, and the chroma bytes stay 0.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				boolean dark = x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y);
				// The luminance index is row × width + column; dark modules are 0 and light ones
				// 255.
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		return frame;
	}

	/**
	 * A new code of the stand-in whose frame the scanner's reader reads: a flawless frame of about one code in a hundred
	 * is misread (the web page would show the next one).
	 */
	private static String readableCode(ServerState state) throws Exception {
		// The default camera's preview size, the same size the tests pass to frameShowing.
		Camera.Size size = Camera.open().getParameters().getPreviewSize();
		// Up to 20 fresh codes are tried, and a code is returned only if ZXing's QRCodeReader
		// decodes it from the full, uncropped and unreversed frame.
		for (int i = 0; i < 20; i++) {
			String tdc = state.newTdc();
			try {
				new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
						frameShowing(tdc, size), size.width, size.height, 0, 0, size.width, size.height, false))));
				return tdc;
			} catch (ReaderException e) {
				// the next code
			}
		}
		throw new AssertionError("no readable code");
	}

	/**
	 * Opens the logged-in tab activity on the SETTING tab and clicks the web login item. The
	 * scanner is then built from the intent that click started.
	 */
	private BarCodeLoginActivity openScanner() throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn("admin@garsadex.example", "Admin@123")).setup().get();
		FragmentTabHost host = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag(MainTabListener.Tab.SETTING.name());
		JobTestSupport.idleMain();
		// Clearing first makes sure the next started intent comes from the click below and not
		// from an activity started during setup.
		shadowOf(tabs).clearNextStartedActivities();
		tabs.findViewById(R.id.login_web_item).performClick();
		Intent open = shadowOf(tabs).getNextStartedActivity();
		return Robolectric.buildActivity(BarCodeLoginActivity.class, open).setup().get();
	}

	@Test
	public void scannedCodeLogsInTheWebVersionWhichCanBeSentOffline() throws Exception {
		// Frames are fed repeatedly until user 10001's web session is online. The kick button must
		// then show, and clicking it has to take the session offline and finish the scanner.
		final ServerState state = server.get().getState();
		final BarCodeLoginActivity scanner = openScanner();
		final Camera camera = Camera.open();
		final byte[] frame = frameShowing(readableCode(state), camera.getParameters().getPreviewSize());
		// the camera keeps sending frames, as in codeScannedFromTheWebConsoleLogsInTheControlCentre
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				scanner.onPreviewFrame(frame, camera);
				return state.user(10001).webOnline;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return scanner.findViewById(R.id.bar_code_login_kick).getVisibility() == View.VISIBLE;
			}
		});

		// Clicking the now-visible kick button should take the web session offline and finish the
		// scanner.
		scanner.findViewById(R.id.bar_code_login_kick).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !state.user(10001).webOnline && scanner.isFinishing();
			}
		});
	}

	@Test
	public void previewIsDrawnOnTheScreensSurface() throws Exception {
		BarCodeLoginActivity scanner = openScanner();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) scanner.findViewById(R.id.bar_code_login_preview)).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback makes the surface appear to the
		// activity, which then attaches the camera preview to this holder.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The activity's private camera field is read by reflection to check its preview display
		// and state.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void codeUsedOnceIsRefused() throws Exception {
		final ServerState state = server.get().getState();
		String tdc = readableCode(state);
		// Taking the code here uses it up, so the later scan of the same code is refused.
		assertTrue(state.takeTdc(tdc));
		final BarCodeLoginActivity scanner = openScanner();
		// The hint text is saved before the scan so that the wait can detect any change in it.
		final String hint = ((TextView) scanner.findViewById(R.id.bar_code_login_hint)).getText().toString();
		Camera camera = Camera.open();
		scanner.onPreviewFrame(frameShowing(tdc, camera.getParameters().getPreviewSize()), camera);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !hint.equals(((TextView) scanner.findViewById(R.id.bar_code_login_hint)).getText().toString());
			}
		});
		assertFalse(state.user(10001).webOnline);
		// After the refusal the web session stays offline and the kick button stays hidden.
		assertEquals(View.GONE, scanner.findViewById(R.id.bar_code_login_kick).getVisibility());
	}

	@Test
	public void codeScannedFromTheWebConsoleLogsInTheControlCentre() throws Exception {
		final ServerState state = server.get().getState();
		// Building the tab activity only performs the login; the console is then opened directly,
		// and its start-scanning click starts the scanner built below.
		Robolectric.buildActivity(MoaFragmentTabActivity.class, JobTestSupport.logIn("admin@garsadex.example", "Admin@123")).setup();
		WebConsoleActivity console = Robolectric.buildActivity(WebConsoleActivity.class).setup().get();
		console.findViewById(R.id.btn_start_scanning).performClick();
		final BarCodeLoginActivity scanner = Robolectric.buildActivity(BarCodeLoginActivity.class,
				shadowOf(console).getNextStartedActivity()).setup().get();
		String tdc = readableCode(state);
		final Camera camera = Camera.open();
		final byte[] frame = frameShowing(tdc, camera.getParameters().getPreviewSize());
		// the camera keeps sending frames: one that came while the phone was still connecting is read again
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				scanner.onPreviewFrame(frame, camera);
				return scanner.isFinishing();
			}
		});
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// the code is used up, and the web version stays offline
		assertFalse(state.takeTdc(tdc));
		assertFalse(state.user(10001).webOnline);
	}
}
