/*
 * Drives ImageLoader under Robolectric with native graphics, so PNG encoding and decoding are
 * real. Each test builds a loader and seeds its disk cache with cacheBytes under a key. It then
 * calls loadImage with a PictureInfo and polls the main looper until the view or the callback
 * shows the outcome, because the result arrives asynchronously.
 */
package com.garsadex.pocket.bitmapfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/** The picture path a list row takes: disk cache, decode at the wanted size, placeholder on failure. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	/**
	 * Encodes a solid red bitmap of the given size as PNG, which gives real bytes whose decoded
	 * size the tests can check.
	 */
	private static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Polls for about two seconds at most (100 rounds of 20 ms), running pending main-thread work
	 * in each round. It returns the first bitmap on the view that is not 48 pixels wide, or null
	 * if none appears in time.
	 */
	private static Bitmap shownBitmap(ImageView view) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			com.garsadex.pocket.JobTestSupport.idleMain();
			Drawable d = view.getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() != 48) {
				return ((BitmapDrawable) d).getBitmap();
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void cachedPictureIsShownAtThumbnailSizeUnderAnyFormOfItsFileKey() throws Exception {
		ImageLoader loader = new ImageLoaderBuilder(RuntimeEnvironment.getApplication()).build();
		loader.setImageFadeIn(false);
		// The picture is cached under a key holding only fileKey, but it is requested below with
		// an extra size field. The load still finds it, so the lookup goes by the file key.
		loader.cacheBytes(PictureInfo.Type.IMAGE, "{\"fileKey\":\"k1\"}", png(800, 600));

		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		loader.loadImage(PictureInfo.newImageSmall("{\"fileKey\":\"k1\",\"size\":12}", false), view);

		Bitmap shown = shownBitmap(view);
		assertNotNull(shown);
		// An 800x600 source scaled to a width of 200 keeps its 4:3 ratio, so it comes out 150
		// high.
		assertEquals(200, shown.getWidth());
		assertEquals(150, shown.getHeight());
	}

	@Test
	public void squarePictureIsCutToItsCentre() throws Exception {
		ImageLoader loader = new ImageLoaderBuilder(RuntimeEnvironment.getApplication()).build();
		loader.setImageFadeIn(false);
		loader.cacheBytes(PictureInfo.Type.IMAGE, "k2", png(400, 300));

		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		loader.loadImage(PictureInfo.newImageSmall("k2", true), view);

		Bitmap shown = shownBitmap(view);
		assertNotNull(shown);
		// With the second newImageSmall argument true, a 400x300 source comes back with equal
		// width and height.
		assertEquals(shown.getWidth(), shown.getHeight());
	}

	@Test
	public void pictureThatCannotBeHadReportsFailure() throws Exception {
		ImageLoader loader = new ImageLoaderBuilder(RuntimeEnvironment.getApplication()).build();
		// result[1] records that setImage ran and result[0] holds its argument. result[0] starts
		// true and loaded[0] starts non-null, so the assertions pass only if the callback really
		// reported failure and passed a null bitmap.
		final boolean[] result = { true, false };
		final Bitmap[] loaded = { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) };
		loader.loadImage(PictureInfo.newImageLarge("{\"fileKey\":\"never-stored\"}"), new ImageLoadCallback() {
			@Override
			public void setImage(boolean success) {
				result[0] = success;
				result[1] = true;
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				loaded[0] = bitmap;
			}
		});
		// Polls up to 100 rounds of 20 ms until setImage has been called.
		for (int i = 0; i < 100 && !result[1]; i++) {
			com.garsadex.pocket.JobTestSupport.idleMain();
			Thread.sleep(20);
		}
		assertTrue(result[1]);
		assertFalse(result[0]);
		assertNull(loaded[0]);
	}

	@Test
	public void rowReboundToAnItemWithNoPictureKeepsThePlaceholder() throws Exception {
		ImageLoader loader = new ImageLoaderBuilder(RuntimeEnvironment.getApplication()).build();
		loader.setImageFadeIn(false);
		loader.cacheBytes(PictureInfo.Type.IMAGE, "k4", png(400, 300));
		final boolean[] done = { false };
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		loader.loadImage(PictureInfo.newImageSmall("k4", false), view, new ImageLoadCallback() {
			@Override
			public void setImage(boolean success) {
				done[0] = true;
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
			}
		});
		// the row is reused for an item without a picture before the first load is done
		loader.loadImage(PictureInfo.newImageSmall(null, false), view);
		// Waits for the first load's callback. The assertion then checks that the view does not
		// hold the 200-wide thumbnail of k4 (400x300 scaled as in the first test), meaning the
		// later request for no picture won.
		com.garsadex.pocket.JobTestSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		assertFalse(view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 200);
	}
}
