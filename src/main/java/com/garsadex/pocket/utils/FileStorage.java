/*
 * Static helpers that store data for the app: bitmaps as JPEG files, a list of recent expressions
 * serialized into the app-private file "recentExpress", and plain string caches in app-private
 * files named by the caller. Failures are printed or logged rather than thrown. Callers get false,
 * null, an empty list or an empty string instead, so they must check the return value.
 * getCompleteEventKey hashes a string built from the current user id and company id, so each user
 * and company pair gets its own key.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.utils.crypto.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件存取辅助类
 */
public class FileStorage {

	/**
	 * The hashed input has the form "hasCompleteEvent_" + user id + "_" + company id.
	 */
	public static String getCompleteEventKey() {
		return HashUtils.hash("hasCompleteEvent_" + MoaApplication.getInstance().getCurrentUserId() + "_" + MoaApplication.getInstance().getCompanyId());
	}

	public static boolean saveBitmap(Context context, Bitmap bitmap, String path) {
		boolean result = false;
		if (bitmap != null) {
			// The file is written only while external storage is mounted, even when path points
			// elsewhere. Otherwise a short toast is shown and false is returned, so this must run
			// on a thread that can show a Toast.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				try {
					FileOutputStream file = new FileOutputStream(path);
					try {
						// The result is compress's own return value, at JPEG quality 89; an
						// IOException from opening or closing the file turns it into false.
						result = bitmap.compress(Bitmap.CompressFormat.JPEG, 89, file);
					} finally {
						file.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			} else {
				Toast.makeText(context, R.string.unmounted_sdcard_error, Toast.LENGTH_SHORT).show();
			}
		}
		return result;
	}

	public static File saveBitmapToTempFile(Context context, Bitmap bitmap) {
		File temp = null;
		try {
			temp = TempFileUtils.createTempFile();
			// A null bitmap or unmounted storage makes saveBitmap return false, so the caller gets
			// null here too.
			if (!saveBitmap(context, bitmap, temp.getAbsolutePath())) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			temp = null;
		}
		return temp;
	}

	public static void saveRecentExpress(Context context, List<String> recently) {
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces the previous file, so each save stores the whole list anew.
			FileOutputStream fos = context.openFileOutput("recentExpress", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(recently);
			oos.flush();
		} catch (FileNotFoundException e) {
			Log.w("StorageUtils", "no such file. express recently");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	public static List<String> loadRecentExpress(Context context) {
		List<String> list = new ArrayList<String>();
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = context.openFileInput("recentExpress");
			ois = new ObjectInputStream(fis);
			// The unchecked cast expects the stored object to be a List of String; any read
			// failure leaves the returned list empty, never null.
			list.addAll((List<String>) ois.readObject());
		} catch (FileNotFoundException e) {
			Log.w("StorageUtils", "no such file. express recently");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Closing the ObjectInputStream also closes fis; fis is closed directly only when the
			// object stream could not be built.
			FileUtils.closeQuietly(ois != null ? ois : fis);
		}
		return list;
	}

	public static void writeCache(Context context, String name, String json) {
		// The whole cached content is written to the info log.
		Log.i("StorageUtils", "write cache json:" + name + " content:" + json);
		try {
			FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				// Encoded with the platform default charset, the same one readCache uses to
				// decode.
				fos.write(json.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readCache(Context context, String name) {
		// A missing file and a read error both give "", so callers cannot tell an absent cache
		// from an empty one.
		String json = "";
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(name);
			int r = -1;
			ByteArrayOutputStream bio = new ByteArrayOutputStream();
			byte[] buff = new byte[128];
			while ((r = fis.read(buff)) != -1) {
				bio.write(buff, 0, r);
			}
			json = new String(bio.toByteArray());
			return json;
		} catch (FileNotFoundException e) {
			Log.w("StorageUtils", "file not fount exception:" + name);
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
