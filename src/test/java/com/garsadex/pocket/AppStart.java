/*
 * Runs the app once end to end under Robolectric with native graphics. It starts MoaServer, points
 * ConnectManager at it, resolves the package's launcher activity, and keeps building each next
 * activity for as long as the current one finishes after starting another. The last activity left
 * is drawn into a bitmap and saved as PNG, and its class, title and visible text are printed. The
 * finally block disconnects and stops the server even when a step throws.
 */
package com.garsadex.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.pocket.connect.ConnectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.MoaServer;

/**
 * The start command (not a test; run with -Dtest=AppStart): starts the stand-in server on loopback,
 * runs the app from its manifest (Application, then the launcher activity and the screens it opens
 * in turn), saves a screenshot of the screen it stays on (-Dstart.screenshot, default
 * target/start.png) and prints that screen's visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// With 0 passed, the port actually used is read back through getPort, and ConnectManager
		// gets it before any activity is built.
		MoaServer server = MoaServer.start(0);
		ConnectManager.setServerAddress("127.0.0.1", server.getPort());
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
			Intent next = launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			Activity shown = null;
			// Follows a chain of screens: a first screen that finishes and starts a second, which
			// stays, ends the loop with the second as shown.
			while (next != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				shown = Robolectric.buildActivity(cls, next).setup().get();
				JobTestSupport.idleMain();
				// A finishing activity that started nothing also ends the loop, and it is then the
				// one captured.
				next = shown.isFinishing() ? shadowOf(shown).getNextStartedActivity() : null;
			}
			View root = shown.getWindow().getDecorView().getRootView();
			// A window that is not laid out has zero size; 480 x 800 is used then, because
			// createBitmap needs positive sizes.
			int w = root.getWidth() > 0 ? root.getWidth() : 480;
			int h = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File(System.getProperty("start.screenshot", "target/start.png"));
			// Creates missing parent folders, e.g. target for the default path, before the stream
			// opens.
			if (out.getAbsoluteFile().getParentFile() != null) {
				out.getAbsoluteFile().getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(out);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}
			System.out.println("screen: " + shown.getClass().getName() + " (title: " + shown.getTitle() + ")");
			System.out.println("screenshot: " + out.getAbsolutePath());
			printText(root);
		} finally {
			// Both steps run even when a step above throws, and the app's connection is closed
			// before the server stops.
			ConnectManager.getInstance().disconnect();
			server.stop();
		}
	}

	/**
	 * Prints each visible TextView's text depth first, two spaces in. An invisible or gone view is
	 * skipped together with all its children, because the visibility check returns before the
	 * recursion.
	 */
	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText();
			// An empty EditText prints its hint in brackets, e.g. a field hinted Password prints
			// [Password]; other empty texts print nothing.
			if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) {
				text = "[" + tv.getHint() + "]";
			}
			if (text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
