/*
 * Zips the log directory into a sibling archive, hashes it and hands it to the file network
 * service for upload. The hash serves both as the file key and as fileHash in the upload
 * parameters, which also carry the contact and the record id. The method returns once the upload
 * is handed over and reports no result to the caller.
 */
package com.garsadex.pocket.main.activity;

import android.text.TextUtils;

import com.garsadex.moa.MOA_JNI;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.ZipUtils;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 将日志目录压缩后交给文件网络服务上传
 */
public class LogFileUploader {

	String tag="UploadFileToQiNiu";
	public LogFileUploader(){
		
	}
	
	public void uploadLogFile(Contact contact,long recordId){
		ZipUtils zipUtils = new ZipUtils();
        String logDir = StoragePaths.LOG_DIR;
        if (TextUtils.isEmpty(logDir)){
            AppLogger.write(tag, "get log file failed ; logDir = " + logDir);
            return;
        }

        // The archive is written beside the directory, so a path ending in logs gives an archive
        // ending in logs.zip.
        String bkLogDir = logDir + ".zip";
        if (!zipUtils.zip(logDir,bkLogDir)){
        	AppLogger.write(tag, "zip log dir failed");
            return;
        }
        AppLogger.write(tag, "zip log dir success");
        MOA_JNI jni = new MOA_JNI();

        // The same hash becomes the file key and the fileHash parameter.
        String md5Code = jni.getFileHash(bkLogDir);
        
        UploadParams params = new UploadParams();
        params.fileHash = md5Code;
        params.contact = contact;
        // The record id passed in is stored in the time field.
        params.time = recordId;
        
        // Holds the single archive entry, with fileType 1 and its size read from the archive on
        // disk.
        Set<FileInfo> fileInfoSet = new LinkedHashSet();
        FileInfo fi = new FileInfo();
        fi.fileKey = md5Code;
        fi.filePath = bkLogDir;
        fi.fileType = 1;
        fi.size = new File(bkLogDir).length();
        fileInfoSet.add(fi);
        FileNetService.getInstance().upload(fileInfoSet, params);
	}
	
	/**
	 * Non-static inner class, so creating one needs an enclosing LogFileUploader; uploadLogFile
	 * builds one per call.
	 */
	public class UploadParams {
		/**
		 * 作为上传的文件，hash hash code
		 */
		public String fileHash;
		/**
		 * 上传时间点
		 */
		public long time;
		/**
		 * 联系人信息
		 */
		public Contact contact;
	}
}
