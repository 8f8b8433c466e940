/*
 * Holds the upload state of one picture: the parsed picture or file, an UploadStatus, its index,
 * remote path and size. Index and size have setters but no getters here.
 */
package com.garsadex.pocket.roster.activity;

import com.garsadex.pocket.IM.activity.ImJsonParser;

public class PictureUploadTask {
		/**
		 * 上传状态
		 * **/
		public enum UploadStatus {
			/**
			 * The four states of an upload: initial, in progress, succeeded and failed.
			 */
			OMDS_INIT, OMDS_HANDING, OMDS_SUCCESS, OMDS_FAILED
		}

		private ImJsonParser.ImPictureOrFile picture;
		private UploadStatus status;
		private int index;
		private String remotePath;
		private long size;

		public ImJsonParser.ImPictureOrFile getPicture() {
			return picture;
		}

		public void setPicture(ImJsonParser.ImPictureOrFile picture) {
			this.picture = picture;
		}

		public UploadStatus getStatus() {
			return status;
		}

		public void setStatus(UploadStatus status) {
			this.status = status;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getRemotePath() {
			return remotePath;
		}

		public void setRemotePath(String remotePath) {
			this.remotePath = remotePath;
		}


		public void setSize(long size) {
			this.size = size;
		}
	}
