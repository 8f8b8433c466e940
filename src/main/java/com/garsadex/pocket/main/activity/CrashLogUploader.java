/*
 * Uploads crash logs and zipped log files to the server as monitor-log save requests, each on a
 * background task. uploadPendingLogs looks at the crash log directory under the app files dir and,
 * if it has entries, starts a task that walks every file in it; uploadLogFile instead zips one
 * path, clears the source's children and uploads the archive. Both upload paths build the same
 * protobuf request from the current contact's job number, the stored company preference and a log
 * name prefixed with device model, SDK level and app version. They send it with command 41 and
 * treat a negative result in the parsed reply as failure. The context field is set by uploadLogDir
 * and read later by the background walk, so it must be assigned before that task starts.
 */
package com.garsadex.pocket.main.activity;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.moa.MoaResult;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.net.FileServiceHolder;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ClientDevType;
import com.garsadex.pocket.protobuf.PB_MonitorClientLog;
import com.garsadex.pocket.protobuf.PB_MonitorClientLogSaveReq;
import com.garsadex.pocket.protobuf.PB_MonitorClientLogSaveRsp;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.FileUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.ZipUtils;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 程序异常崩溃时收集的日志上传
 */
public class CrashLogUploader {

	private final String tag = CrashLogUploader.class.getSimpleName();
	/**
	 * Appended to a log path to name its archive, so a/b/log becomes a/b/log.zip.
	 */
	private final String zipSuffix = ".zip";
	private final String txtSuffix = ".txt";

	/**
	 * Set by uploadLogDir and read inside uploadCrashFiles to get the version name; it stays null
	 * until uploadLogDir runs.
	 */
	private Context context;

	public void uploadPendingLogs(Context context) {
		File defaultLogPath = new File(context.getFilesDir() + File.separator + StoragePaths.CRASH_LOG_DIR_NAME);
		uploadLogDir(context, defaultLogPath);
	}

	/**
	 * Returns at once when the directory is missing or empty, so no thread is started; listFiles
	 * returns null for a path that is not a directory, which also ends here.
	 */
	private void uploadLogDir(Context context, final File dir) {
		this.context = context;
		if (dir == null || !dir.exists()) {
			return;
		}

		File[] logs = dir.listFiles();
		if (logs == null || logs.length == 0) {
			return;
		}

		// The network send blocks, so the walk runs off the caller's thread, and its return code
		// is dropped.
		new BackgroundTask() {

			@Override
			public void doWork() {
				uploadCrashFiles(dir.getPath(), new DefaultCallback());
			}
		}.start();
	}

	/**
	 * 逐个上传目录下的崩溃日志，已上传过的（按文件 hash 判断）直接删除
	 *
	 * @param dirPath
	 * @param callback
	 * @return 0 成功，否则为错误码
	 */
	private int uploadCrashFiles(String dirPath, ResultCallback callback) {
		// Returns 0 only when the loop finishes; any failure returns at once and leaves the
		// current and later files on disk for the next run.
		if (dirPath == null || callback == null) {
			return -1;
		}

		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return -1;
		}

		File[] fs = dir.listFiles();
		// The preference holds one hash that each successful upload overwrites, so the list starts
		// with only the most recently uploaded file's hash; a file whose hash equals it counts as
		// already sent and is deleted without upload.
		SharePreferenceUtil sharePreferenceUtil = MoaApplication.getInstance().getPreferences();
		String hashCodeKey = "uploaded_crash_file_hashcode";
		String str = sharePreferenceUtil.getString(hashCodeKey);
		List<String> hashCodeList = new ArrayList<String>();
		hashCodeList.add(str);
		for (File file : fs) {
			if (file == null) {
				continue;
			}
            // Files that FileUtils.matches accepts against the crashes string array are deleted
            // without being uploaded.
            if (FileUtils.matches(file, getCrashArray())) {
                if (file.delete()) {
                    Log.i(tag, "delete log file success, file = " + file.getPath());
                }
                continue;
            }
			String hashcode = FileServiceHolder.getInstance().getFileManager().getFileHash(file.getAbsolutePath());
			if (hashCodeList.contains(hashcode)) {
				file.delete();

			} else {
				// Without a current contact the whole walk stops with -1, before any network call.
				Contact v = MoaApplication.getInstance().getCurrentContact();
				if (v != null) {
					// 当前手机机型
					String model = SystemProperties.get("ro.product.model", "");
					String user = v.jobNumber;
					String domain = MoaApplication.getInstance().getPreferences().getString("company");
					PB_MonitorClientLogSaveReq pb_monitorClientLogSaveReq = new PB_MonitorClientLogSaveReq();
					List<PB_MonitorClientLog> logList = new ArrayList<PB_MonitorClientLog>();
					// A zero-length file adds no log entry, yet the request is still sent, and on
					// success the file's hash is stored and the file deleted.
					if (file.exists() && file.length() > 0) {
						InputStream fis = null;
						String logName = file.getName();
						final int sdk_version = Build.VERSION.SDK_INT;
                        String version = AndroidUtils.getVersionName(context);
                        if (version != null && !version.equals("")) {
                        	logName = "MOA" + version + "_" + logName;
                        }
						// Prefixes build outward: for crash.txt, version 1.0, SDK 30 and model "AB
						// 12" the name becomes AB12_Android30_MOA1.0_crash.txt; spaces are
						// stripped from the model, and an empty version or model drops its part.
						logName = "Android" + sdk_version + "_" + logName;
						
						PB_MonitorClientLog clientLog = new PB_MonitorClientLog();
                        if (model != null && !model.equals(""))
                        	logName = model.replace(" ", "") + "_" + logName;
                        clientLog.logname = logName;
                        
                        try {
							fis = new FileInputStream(file);
							clientLog.content = ByteString.of(readBytes(fis));
						} catch (Exception e) {
							AppLogger.write(tag, Log.getStackTraceString(e));
							// A read failure aborts the whole walk with -1; the finally block
							// still closes the stream.
							return -1;
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									AppLogger.write(tag, Log.getStackTraceString(e));
								}
								
							}
						}
						
                        logList.add(clientLog);
					}
					
					pb_monitorClientLogSaveReq.logs = logList;
					if (user != null && !user.equals("")) {
						pb_monitorClientLogSaveReq.user = user;
					}
					if (domain != null && !domain.equals("")) {
						pb_monitorClientLogSaveReq.domain = domain;
					}
					
					/* 发送log_File */
					MoaResult moaResult = new MoaResult();
					// A non-zero transport result is returned unchanged, and the file stays for
					// the next run.
					int result = NetworkSender.send((short) 41, ActionCodes.build(41, 1), pb_monitorClientLogSaveReq.toByteArray(), moaResult);
					if (result != 0) {
						return result;
					}
					try {
						PB_MonitorClientLogSaveRsp rsp = new Wire().parseFrom(moaResult.objectBytes, PB_MonitorClientLogSaveRsp.class);
						// A negative server result is returned as the error code; a null or
						// non-negative result counts as success.
						if (rsp.result != null && rsp.result.intValue() < 0) {
							return rsp.result;
						}

						// The hash is recorded before the delete, so if the delete fails a later
						// run still skips this file by hash, as long as no later upload has
						// replaced the stored value.
						hashCodeList.add(hashcode);
						sharePreferenceUtil.saveString(hashCodeKey, hashcode);
						if (!file.delete()) {
							AppLogger.write(tag, "upload success file = " + file.getName() + "; and delete failed ");
						}
					} catch (IOException e) {
						AppLogger.write(tag, Log.getStackTraceString(e));
						return -1;
					}
				} else {

					return -1;
				}
			}
		}

		return 0;
	}

	/**
	 * Reads the crashes string array from the application resources on every call, and
	 * uploadCrashFiles calls it once per file.
	 */
	public String[] getCrashArray() {
		return MoaApplication.getInstance().getResources().getStringArray(R.array.crashes);
	}

	/**
	 * 传输日志文件 处理顺序：<br>
	 * 1、压缩<br>
	 * 2、删除原路径下的文件<br>
	 * 3、上传成功后删除压缩包
	 * 
	 * @param context
	 * @param logFilePath
	 */
	public void uploadLogFile(Context context, String logFilePath) {
		// Unlike uploadPendingLogs, this path zips first and deletes the archive after a
		// successful upload.
		File logFile = new File(logFilePath);
		zipAndUpload(context, logFile, true);
	}

	/**
	 * 
	 * 
	 * @param context
	 * @param logFile
	 *            待处理的文件
	 * @param isDeleteAfterUpload
	 *            上传完成后是否删除
	 */
	private void zipAndUpload(Context context, final File logFile, final boolean isDeleteAfterUpload) {
		new BackgroundTask() {
			@Override
			public void doWork() {
				// Runs on the background task; a missing source or a failed zip ends it with
				// nothing deleted.
				if (logFile == null || !logFile.exists()) {
					return;
				}
				ZipUtils zipUtils = new ZipUtils();
				String oldFileName = logFile.getPath();
				String newFileName = logFile.getPath() + zipSuffix;
				boolean isSuccess = zipUtils.zip(oldFileName, newFileName);
				if (!isSuccess) {
					return;
				}

				// deleteFiles removes only the direct children when the path is a directory; for a
				// plain file listFiles returns null and the file is kept. It runs only after the
				// archive exists.
				deleteFiles(logFile.getPath());
				// The callback does nothing; only the returned code decides whether the archive is
				// removed, and after any failure the zip stays on disk.
				int i = uploadZip(context, newFileName, new ResultCallback() {
					@Override
					public <T> void onResult(ResultCallback.CallbackResult<T> result) {

					}
				});
				if (i == 0 && isDeleteAfterUpload) {
					new File(newFileName).delete();
				}
			}
		}.start();
	}

	/**
	 * 日志文件压缩包上传
	 * 
	 * @return 0 成功，否则为错误码
	 */
	private int uploadZip(Context context, String logFilePath, ResultCallback callback) {
		// Returns 0 on success; -1 for a missing path, a missing contact or a read or parse
		// failure; the transport code when sending fails; or the server's negative result.
		if (logFilePath == null || callback == null) {
			return -1;
		}
		File logPath = new File(logFilePath);
		if (!logPath.exists()) {
			return -1;
		}
		Contact v = MoaApplication.getInstance().getCurrentContact();
		if (v != null) {
			// 当前手机机型
			String model = SystemProperties.get("ro.product.model", "");
			String user = v.getJobNumber();
			String domain = MoaApplication.getInstance().getPreferences().getString("company");
			PB_MonitorClientLogSaveReq pb_monitorClientLogSaveReq = new PB_MonitorClientLogSaveReq();
			List<PB_MonitorClientLog> logList = new ArrayList<PB_MonitorClientLog>();
			// An empty archive still sends a request with an empty log list.
			if (logPath != null && logPath.exists() && logPath.length() > 0) {
				InputStream fis = null;
				try {
					String logName = logPath.getName();
					final int sdk_version = Build.VERSION.SDK_INT;
					String version = AndroidUtils.getVersionName(context);
					if (version != null && !version.equals("")) {
						logName = "MOA" + version + "_" + logName;
					}
					logName = "Android" + sdk_version + "_" + logName;
					PB_MonitorClientLog clientLog = new PB_MonitorClientLog();
					if (model != null && !model.equals(""))
						logName = model.replace(" ", "") + "_" + logName;
					// Unlike the crash walk, the current time in milliseconds and an underscore
					// are put before the built name.
					clientLog.logname = System.currentTimeMillis() + "_" + logName;

					try {
						fis = new FileInputStream(logPath);
						clientLog.content = ByteString.of(readBytes(fis));
					} catch (Exception e) {
						Log.e(tag, "Exception:" + e.toString());
						return -1;
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {

							}
						}
					}
					logList.add(clientLog);
				} catch (Exception e) {
					// This outer catch only logs, so an error while building the entry still sends
					// the request with no log entries.
					Log.e(tag, "upload zip file Exception:" + e.toString());
				}

			}

			pb_monitorClientLogSaveReq.logs = logList;
			if (user != null && !user.equals("")) {
				pb_monitorClientLogSaveReq.user = user;
			}
			if (domain != null && !domain.equals("")) {
				pb_monitorClientLogSaveReq.domain = domain;
			}
			// Marks the request with the Android enterprise client device type.
			pb_monitorClientLogSaveReq.cdt = PB_ClientDevType.PBCDT_ANDROID_ENTERPRISE;

			/* 发送 */
			MoaResult moaResult = new MoaResult();

			int result = NetworkSender.send(
					(short) 41,
					ActionCodes.build(41, 1),
					pb_monitorClientLogSaveReq.toByteArray(), moaResult);

			Log.e(tag, "result:" + result);

			if (result != 0) {
				return result;
			}
			PB_MonitorClientLogSaveRsp rsp;
			try {
				// A parse failure returns -1 even though the transport reported success.
				rsp = new Wire().parseFrom(moaResult.objectBytes, PB_MonitorClientLogSaveRsp.class);
			} catch (IOException e) {
				Log.e(tag, "ioexception:" + e.toString());
				return -1;
			}
			if (rsp.result != null && rsp.result < 0) {
				return rsp.result;
			}
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * 从InputStream中读取内容转换成字节数组
	 * 
	 * 
	 * @param inStream
	 * @return byte[]，读取失败时可能为 null
	 */
	private byte[] readBytes(InputStream inStream) {
		// Copies the stream in 1024-byte chunks; data is assigned only after the loop ends, so a
		// read error logs and returns null.
		ByteArrayOutputStream outStream = null;
		byte[] buffer = new byte[1024];
		byte[] data = null;
		try {
			outStream = new ByteArrayOutputStream();

			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			data = outStream.toByteArray();
		} catch (Exception e) {
			AppLogger.write(tag, Log.getStackTraceString(e));

		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					AppLogger.write(tag, Log.getStackTraceString(e));
				}

			}
		}
		return data;
	}

	/**
	 * Deletes only the direct children of a directory, never the directory itself; a child that is
	 * a non-empty directory fails File.delete and stays.
	 */
	private void deleteFiles(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		File[] files = file.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		for (File child : files) {
			if (child == null) {
				continue;
			}
			if (!child.exists()) {
				continue;
			}
			if (child.delete()) {
				AppLogger.write(tag, String.format("delete file = %s", child.getName()));
			}
		}
	}
}
