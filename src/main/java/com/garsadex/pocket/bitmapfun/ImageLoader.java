/*
 * load sits behind every loadImage overload. It tries the static memory cache under a key built
 * from type, source id and a size suffix, tags the view with that key and queues the work on a
 * pool of three threads. A worker waits while work is paused, then fetch reads the disk cache, a
 * local file or a download, and decode subsamples it. The result goes into memory and deliver runs
 * on the main thread. The memory cache, disk folder and pool are shared by all loaders; pause,
 * exit and display settings belong to one instance.
 */
package com.garsadex.pocket.bitmapfun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.file.service.FileService;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into image views off the main thread. A picture is looked up in a memory cache,
 * then in the disk cache (cacheBytes/getCacheFile), then at its source: a local file, an http
 * URL or a stored file's key (its address from the file service), downloaded into the disk
 * cache. Contacts and groups without a picture get the default avatar. A view that was given
 * another picture meanwhile is left alone.
 */
public class ImageLoader {

	/** Gives the picture of the item at a list position. */
	public static abstract class PictureProvider {
		public abstract PictureInfo getPictureInfo(int position);
	}

	/**
	 * These are decode targets for the longer side, in pixels. decode leaves that side between the
	 * edge and twice the edge, unless the original is smaller.
	 */
	private static final int SMALL_EDGE = 200;
	private static final int LARGE_EDGE = 1280;
	/**
	 * This pool is static, so at most three fetches run at once across all loaders.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * The cache is bounded by bytes, not entries: an eighth of the heap limit, with each bitmap
	 * counted by getByteCount. For example, a 256 MB heap gives 32 MB, which holds eight 1280x800
	 * ARGB_8888 pictures of about 4 MB each.
	 */
	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * Forces every load of this loader to the large size, whatever PictureInfo.large says.
	 */
	private final boolean large;
	/**
	 * pauseLock guards pauseWork; workers wait on it in waitIfPaused, and setPauseWork(false)
	 * wakes them.
	 */
	private final Object pauseLock = new Object();
	private boolean pauseWork;
	private boolean fadeIn = true;
	private Bitmap loadingBitmap;
	private int loadingResId;
	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	private PictureProvider pictureProvider;
	/**
	 * volatile because workers read it without holding the lock.
	 */
	private volatile boolean exitTasksEarly;
	private final Cache cache = new Cache();

	/** Looks up pictures by the key that createKey makes: memory first, then the disk cache. */
	public static final class Cache {
		/**
		 * key must be a createKey result. Memory is tried for the large entry, then the small one.
		 * The disk file name is the md5 of the same key that getCacheFile hashes. A disk hit is
		 * decoded at large size and kept under #L.
		 */
		public Bitmap getBitmap(String key) {
			Bitmap bitmap = MEMORY.get(key + "#L");
			if (bitmap == null) {
				bitmap = MEMORY.get(key + "#S");
			}
			if (bitmap == null) {
				File file = new File(new File(MoaApplication.getInstance().getCacheDir(), "images"), md5(key));
				if (file.exists()) {
					bitmap = decode(file, LARGE_EDGE, new PictureInfo(PictureInfo.Type.IMAGE, key), false);
					if (bitmap != null) {
						MEMORY.put(key + "#L", bitmap);
					}
				}
			}
			return bitmap;
		}
	}

	public ImageLoader(boolean large) {
		this.large = large;
	}

	// ---------------------------------------------------------------- keys and disk cache

	public static String createKey(PictureInfo.Type type, String key) {
		// A null type counts as IMAGE. For example, CONTACT with abc gives CONTACT:abc, and IMAGE
		// with {"fileKey":"k1"} gives IMAGE:k1.
		return (type == null ? PictureInfo.Type.IMAGE : type).name() + ":" + sourceId(key);
	}

	/** The file key inside a stored file's JSON, else the key itself. */
	public static String sourceId(String key) {
		// Only a string starting with { is parsed, and fileKey wins over key. Bad JSON or an empty
		// value falls back to the whole string; null becomes empty.
		if (key != null && key.startsWith("{")) {
			try {
				JSONObject json = new JSONObject(key);
				String fileKey = json.optString("fileKey", json.optString("key", ""));
				if (!TextUtils.isEmpty(fileKey)) {
					return fileKey;
				}
			} catch (Exception ignored) {
			}
		}
		return key == null ? "" : key;
	}

	public static File getCacheFile(String key) {
		return getCacheFile(PictureInfo.Type.IMAGE, key);
	}

	public static File getCacheFile(PictureInfo.Type type, String key) {
		File dir = new File(MoaApplication.getInstance().getCacheDir(), "images");
		// The folder is created on demand so cacheBytes and download can write into it.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, md5(createKey(type, key)));
	}

	/** Stores a picture's bytes under its key, so that it is shown without a download. */
	public File cacheBytes(PictureInfo.Type type, String key, byte[] data) {
		File file = getCacheFile(type, key);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			return null;
		} finally {
			close(out);
		}
		// Both size entries are dropped so the next load decodes the new bytes instead of showing
		// an old bitmap.
		MEMORY.remove(createKey(type, key) + "#S");
		MEMORY.remove(createKey(type, key) + "#L");
		return file;
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * Registers a local file (e.g. a thumbnail just made) as the cached picture of a key, so that
	 * loading the key shows it without a download. type is a PictureInfo.Type name.
	 */
	public void addImagePath(String type, String key, String path) {
		File source = path == null ? null : new File(path);
		if (source == null || !source.isFile()) {
			return;
		}
		// The file is read whole into memory. The loop repeats because read may return fewer bytes
		// than asked.
		byte[] data = new byte[(int) source.length()];
		java.io.InputStream in = null;
		try {
			in = new java.io.FileInputStream(source);
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
		} catch (IOException e) {
			return;
		} finally {
			close(in);
		}
		// type must exactly name a Type, such as IMAGE, or valueOf throws
		// IllegalArgumentException.
		cacheBytes(PictureInfo.Type.valueOf(type), key, data);
	}

	public static void cancelWork(ImageView view) {
		if (view != null) {
			// With the tag cleared, deliver skips this view when a queued load finishes, so that
			// picture does not replace what is shown now.
			view.setTag(R.id.image_loader_key, null);
		}
	}

	// ---------------------------------------------------------------- settings

	/** While set, queued loads that have not started yet are dropped (e.g. while the screen closes). */
	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
		// Unpausing wakes any waiting workers, which then see the exit flag and return instead of
		// blocking.
		if (exit) {
			setPauseWork(false);
		}
	}

	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			if (!pause) {
				// notifyAll wakes every worker blocked in waitIfPaused. Pausing affects only tasks
				// that have not started yet; a fetch already running goes on.
				pauseLock.notifyAll();
			}
		}
	}

	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/**
	 * The two loading images exclude each other: setting one clears the other. load prefers the
	 * bitmap, then the resource, then the type placeholder.
	 */
	public void setLoadingImage(int resId) {
		loadingResId = resId;
		loadingBitmap = null;
	}

	public void setLoadingImage(Bitmap bitmap) {
		loadingBitmap = bitmap;
		loadingResId = 0;
	}

	public void setCompressFormat(Bitmap.CompressFormat format) {
		compressFormat = format;
	}

	public PictureProvider getPictureProvider() {
		return pictureProvider;
	}

	public void setPictureProvider(PictureProvider provider) {
		pictureProvider = provider;
	}

	// ---------------------------------------------------------------- loading

	public void loadImage(PictureInfo info, ImageView view) {
		load(info, view, null);
	}

	public void loadImage(PictureInfo info, String name, ImageView view) {
		if (view != null && name != null) {
			view.setContentDescription(name);
		}
		load(info, view, null);
	}

	public void loadImage(PictureInfo info, ImageLoadCallback callback) {
		load(info, null, callback);
	}

	public void loadImage(PictureInfo info, ImageView view, ImageLoadCallback callback) {
		load(info, view, callback);
	}

	/** A list item's picture; the label stands for it while it loads. */
	public void loadImage(PictureInfo info, ImageView view, int position, View itemView, ViewGroup parent, String label) {
		if (view != null && label != null) {
			view.setContentDescription(label);
		}
		load(info, view, null);
	}

	/** A list item's avatar; the name and then the label stand for it while it loads. */
	public void loadImage(PictureInfo info, String name, ImageView view, int position, View itemView, ViewGroup parent,
			String label) {
		// The name is used only when label is null.
		loadImage(info, view, position, itemView, parent, label != null ? label : name);
	}

	/** The picture given as the JSON of a PictureInfo. */
	public void loadImage(String pictureInfoJson, ImageView view) {
		// Gson returns null for a null string; load then shows a placeholder and reports failure.
		load(new Gson().fromJson(pictureInfoJson, PictureInfo.class), view, null);
	}

	public void loadImage(String pictureInfoJson, String name, ImageView view) {
		loadImage(new Gson().fromJson(pictureInfoJson, PictureInfo.class), name, view);
	}

	public void showDefaultAvatar(ImageView view) {
		// Cancelling first keeps a pending load from replacing the avatar later.
		cancelWork(view);
		if (view != null) {
			view.setImageResource(R.drawable.default_avatar);
		}
	}

	public void loadLogo(ImageView view) {
		cancelWork(view);
		if (view != null) {
			view.setImageResource(R.drawable.splash_logo);
		}
	}

	private void load(final PictureInfo info, final ImageView view, final ImageLoadCallback callback) {
		// With no key there is nothing to fetch: the view gets its placeholder at once and the
		// callback is told of failure.
		if (info == null || TextUtils.isEmpty(info.key)) {
			if (view != null) {
				view.setTag(R.id.image_loader_key, null);
				setPlaceholder(view, info);
			}
			if (callback != null) {
				callback.setImage(false);
			}
			return;
		}
		// For example, a small contact avatar keyed abc is cached as CONTACT:abc#S, while the same
		// key loaded large is a separate entry, CONTACT:abc#L.
		final boolean big = large || info.large;
		final String memKey = createKey(info.type, info.key) + (big ? "#L" : "#S");
		Bitmap cached = MEMORY.get(memKey);
		if (cached != null) {
			if (view != null) {
				// The tag is set even on a hit, so deliver ignores an older load still queued for
				// this view.
				view.setTag(R.id.image_loader_key, memKey);
				view.setImageBitmap(cached);
			}
			if (callback != null) {
				callback.setImage(true);
				callback.onBitmapLoaded(cached);
			}
			return;
		}
		if (view != null) {
			view.setTag(R.id.image_loader_key, memKey);
			if (loadingBitmap != null) {
				view.setImageBitmap(loadingBitmap);
			} else if (loadingResId != 0) {
				view.setImageResource(loadingResId);
			} else {
				setPlaceholder(view, info);
			}
		}
		// Every miss is queued; two views asking for the same key each get their own task.
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				waitIfPaused();
				// Checked after the wait, so tasks queued while paused are dropped once exit is
				// set.
				if (exitTasksEarly) {
					return;
				}
				final Bitmap bitmap = fetch(info, big);
				// A failed fetch is not cached, so the next load tries the source again.
				if (bitmap != null) {
					MEMORY.put(memKey, bitmap);
				}
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						deliver(info, view, callback, memKey, bitmap);
					}
				});
			}
		});
	}

	private void deliver(PictureInfo info, ImageView view, ImageLoadCallback callback, String memKey, Bitmap bitmap) {
		// Only the latest request for the view is shown: a list row rebound to another key keeps
		// its new picture. The callback is told either way.
		if (view != null && memKey.equals(view.getTag(R.id.image_loader_key))) {
			if (bitmap == null) {
				setPlaceholder(view, info);
			} else if (fadeIn) {
				// The fade runs from the current drawable, or from transparent when there is none,
				// over 200 ms.
				Drawable from = view.getDrawable() != null ? view.getDrawable() : new ColorDrawable(0);
				TransitionDrawable td = new TransitionDrawable(new Drawable[] { from,
						new BitmapDrawable(view.getResources(), bitmap) });
				view.setImageDrawable(td);
				td.startTransition(200);
			} else {
				view.setImageBitmap(bitmap);
			}
		}
		if (callback != null) {
			callback.setImage(bitmap != null);
			callback.onBitmapLoaded(bitmap);
		}
	}

	private void setPlaceholder(ImageView view, PictureInfo info) {
		// CONTACT and a null type show the person avatar, GROUP shows the group avatar, and IMAGE
		// or a null info shows the image placeholder.
		if (info != null && info.type != PictureInfo.Type.IMAGE) {
			view.setImageResource(info.type == PictureInfo.Type.GROUP ? R.drawable.default_group_avatar
					: R.drawable.default_avatar);
		} else {
			view.setImageResource(R.drawable.default_image);
		}
	}

	private void waitIfPaused() {
		synchronized (pauseLock) {
			// The loop re-checks the flag after every wake-up. An interrupt ends the wait, and the
			// task goes on to fetch.
			while (pauseWork) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Reads the picture from the disk cache or its source and decodes it. Worker thread. */
	Bitmap fetch(PictureInfo info, boolean big) {
		// The disk cache comes first. A local source file is decoded in place without copying;
		// only when there is none is the picture downloaded into the cache file.
		File file = getCacheFile(info.type, info.key);
		if (!file.exists()) {
			File source = localSource(info.key);
			if (source != null) {
				file = source;
			} else if (!download(sourceUrl(info.key), file)) {
				return null;
			}
		}
		// The PNG output format means keeping alpha, so decode uses ARGB_8888.
		return decode(file, big ? LARGE_EDGE : SMALL_EDGE, info, compressFormat == Bitmap.CompressFormat.PNG);
	}

	private static File localSource(String key) {
		String path = key;
		if (key.startsWith("{")) {
			try {
				JSONObject json = new JSONObject(key);
				path = json.optString("filePath", json.optString("path", ""));
			} catch (Exception e) {
				return null;
			}
		} else if (key.startsWith("file://")) {
			path = key.substring("file://".length());
		}
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File file = new File(path);
		return file.isFile() ? file : null;
	}

	private static String sourceUrl(String key) {
		String url = key;
		if (key.startsWith("{")) {
			try {
				url = new JSONObject(key).optString("url", "");
			} catch (Exception e) {
				return null;
			}
			// Only JSON without a url but with a fileKey or key of its own asks the file service
			// for an address.
			if (url.isEmpty() && !sourceId(key).equals(key)) {
				// a stored file known by its key alone: the file service gives its address
				final String[] found = new String[1];
				FileService.getFileUrl(sourceId(key), new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						found[0] = result.isError ? null : (String) result.data;
					}
				});
				// url is whatever the callback stored by the time getFileUrl returns; an error
				// result leaves it null.
				url = found[0];
			}
		}
		// Only http and https addresses are returned. A bare key or another scheme gives null, and
		// download then reports failure.
		return url != null && (url.startsWith("http://") || url.startsWith("https://")) ? url : null;
	}

	private static boolean download(String url, File target) {
		if (url == null) {
			return false;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		// each worker writes its own part: a picture shown twice at once (a list drawing its row again) downloads twice
		File part = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			close(out);
			out = null;
			// The part file is moved into place only after a full write and close, so a reader
			// does not see half a picture in the cache file.
			return part.renameTo(target);
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
			// Deleting the part does nothing after a successful rename and removes leftovers after
			// a failure.
			part.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Decodes a file no larger than needed for maxEdge, cut square when asked; PNG icons keep alpha. */
	static Bitmap decode(File file, int maxEdge, PictureInfo info, boolean keepAlpha) {
		byte[] data = readAll(file);
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// The bounds pass decodes no pixels. An undecodable file reports a non-positive size and
		// gives null.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample doubles while halving again still stays at or above maxEdge. For example,
		// 4000x3000 at 1280 gives 2 (2000x1500), and at 200 gives 16 (250 by about 187).
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxEdge) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		// RGB_565 halves memory for opaque pictures. ARGB_8888 is used when the info or the PNG
		// setting asks for alpha.
		opts.inPreferredConfig = info.isARGB8888 || keepAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bitmap != null && info.square && bitmap.getWidth() != bitmap.getHeight()) {
			int edge = Math.min(bitmap.getWidth(), bitmap.getHeight());
			// The crop is centred: 250x187 becomes 187x187, starting 31 pixels from the left.
			bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - edge) / 2, (bitmap.getHeight() - edge) / 2, edge, edge);
		}
		return bitmap;
	}

	private static byte[] readAll(File file) {
		InputStream in = null;
		try {
			in = new java.io.FileInputStream(file);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream((int) file.length());
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the name falls back to the decimal hashCode of the
			// key.
			return String.valueOf(s.hashCode());
		}
	}

	/**
	 * Close errors are swallowed so cleanup in finally blocks does not replace the method's
	 * result.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
