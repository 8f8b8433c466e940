/*
 * Builds storage locations once, when the class loads, under the external-storage 'garsadex'
 * folder, a separate 'sangformoa' folder, and the app's private cache directory. Most directory
 * constants have no trailing separator, so a child name needs File.separator added.
 * UPLOAD_BLOCK_DIR and START_IMAGE_DIR are exceptions and already end with '/'. getMessageFilePath
 * and getShareDirPath work out their paths at call time, from the current contact and from the
 * file system.
 */
package com.garsadex.pocket.constants;

import android.os.Environment;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.crypto.HashUtils;

import java.io.File;

public class StoragePaths {
	// APP存储目录
	public static final String SANGFORMOA_DIR = Environment.getExternalStorageDirectory() + File.separator
			+ "sangformoa" + File.separator;

	// 外部存储目录
	public static final String GARSADEX_DIR = Environment.getExternalStorageDirectory() + File.separator + "garsadex"
			+ File.separator;
	// 图片存储路径
	public static final String IMAGES_DIR = GARSADEX_DIR + "images";
	public static final String ERROR_LOG_DIR = GARSADEX_DIR + "errorlog";
    public static final String ATTACHMENT_DIR = GARSADEX_DIR + "attachment";
    public static final String APK_DIR = GARSADEX_DIR + "apk";
    public static final String MESSAGE_FILE = GARSADEX_DIR + "message.dat";
    public static final String LOG_DIR = GARSADEX_DIR + "log";
    public static final String LOG_DIR_PATH = LOG_DIR + "";
    public static final String WORKATTENDANCE_DIR = GARSADEX_DIR + "workattendance";
    public static final String WORKATTENDANCE_ERR_DIR = GARSADEX_DIR + "workattendance_err";
    public static final String PUSH_DIR = GARSADEX_DIR + "push";


    /**
     * Points to the same place as APK_DIR + "/moa.apk".
     */
    public static final String APK_FILE = GARSADEX_DIR + "apk/moa.apk";
    public static final String LOGCAT_FILE = LOG_DIR + "/logcat.txt";
    public static final String PICTURE_DIR = GARSADEX_DIR + "picture";
    //缓存目录
    public static final String APP_CACHE_DIR = "/data/data/" + MoaApplication.getInstance().getPackageName() + "/cache";
	
	/**
	 * Hashes "message.dat", the current contact id and then the id again, and appends the hash
	 * straight onto MESSAGE_FILE, so the file sits beside message.dat in GARSADEX_DIR. For
	 * example, id 42 hashes "message.dat4242", and no contact hashes "message.dat0".
	 */
	public static final String getMessageFilePath(){
		
		Contact contact = MoaApplication.getInstance().getCurrentContact();
		
		String serverIdStr = contact != null ? String.valueOf(contact.getId()) : "";
		
		int selfId = MoaApplication.getInstance().getCurrentContact() != null ? MoaApplication.getInstance().getCurrentContact().getId() : 0;
		
		String name = "message.dat" + selfId + serverIdStr;
		
		return MESSAGE_FILE + HashUtils.hash(name);
	}
	/**
	 * Creates GARSADEX_DIR/share if it is missing and returns its absolute path even when mkdirs
	 * returns false. An empty string comes back only if an exception is thrown.
	 */
	public static final String getShareDirPath(){
	    String result = "";
	    try {
            File file = new File(GARSADEX_DIR + "share");
            if(!file.exists()){
                file.mkdirs();
            }
            result = file.getAbsolutePath();
        }catch (Exception e){        
        }
	    return result;
	}
    public static String CRASH_LOG_DIR_NAME = "crashlog";
    public static String TEMP_CRASH_LOG_DIR_NAME = "temp_crashlog";
    public static String VOICE_DIR = GARSADEX_DIR + "voice";
    /**
     * Same value as GARSADEX_DIR, so it ends with a separator.
     */
    public static String ROOT_DIR = GARSADEX_DIR + "";
    public static String UPLOAD_BLOCK_DIR = GARSADEX_DIR + "upload/block/";
    /**
     * An instance field, unlike every other member: it is computed for each new StoragePaths()
     * from the current company id.
     */
    public String START_IMAGE_FILE_NAME = "start_" + MoaApplication.getInstance().getCompanyId() + ".jpg";
    public static String START_IMAGE_DIR = IMAGES_DIR + File.separator +"start/";
    public static String PICKER_DIR_NAME = "picker";
}
