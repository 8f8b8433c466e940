package com.garsadex.pocket.common.service;

import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.utils.task.request.JsonRequest;

import java.util.List;

/**
 * 业务对象（module 0 为客户）的附件：文件上传后登记、计数、删除。服务器接口为模块 39，JSON 正文。
 */
public class AttachmentService {

	static final short MODULE = 39;
	static final int UPLOAD = (MODULE << 16) | 1;
	static final int COUNT = (MODULE << 16) | 2;
	static final int DELETE = (MODULE << 16) | 3;

	/**
	 * 一次附件上传：module 与 ownerId 指明所属的业务对象。
	 */
	public static class AttachmentRequest {
		public int module;
		public long ownerId;
		public List<Attachment> attachments;

		public AttachmentRequest(int module, long ownerId, List<Attachment> attachments) {
			this.module = module;
			this.ownerId = ownerId;
			this.attachments = attachments;
		}
	}

	static class Req {
		int module;
		long ownerId;
		long attachId;
		List<Attachment> attachments;
	}

	static class Rsp {
		int result;
		int count;
		List<Attachment> attachments;
	}

	/**
	 * 文件已上传后登记附件（在工作线程调用），成功时 list 为服务器给了 attachId 的附件。
	 */
	public static void upload(AttachmentRequest request, final ResultCallback2<Attachment> callback) {
		Req req = new Req();
		req.module = request.module;
		req.ownerId = request.ownerId;
		req.attachments = request.attachments;
		call(UPLOAD, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					callback.onFailure(result.errorCode);
				} else {
					Rsp rsp = (Rsp) result.data;
					callback.onSuccess(null, rsp.attachments);
				}
			}
		});
	}

	/**
	 * 同步查询附件个数（在工作线程调用）。
	 */
	public static BooleanResult<Integer> queryCount(int module, long ownerId) {
		Req req = new Req();
		req.module = module;
		req.ownerId = ownerId;
		final BooleanResult<Integer> out = new BooleanResult<Integer>();
		call(COUNT, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				out.failed = result.isError;
				out.errorCode = result.errorCode;
				if (!result.isError) {
					out.data = ((Rsp) result.data).count;
				}
			}
		});
		return out;
	}

	/**
	 * 删除一个附件（在后台线程发送），成功时 result 为 attachId。
	 */
	public static void deleteAttachment(int module, long ownerId, final long attachId, final ResultCallback2<Long> callback) {
		final Req req = new Req();
		req.module = module;
		req.ownerId = ownerId;
		req.attachId = attachId;
		new Thread("AttachmentService.delete") {
			@Override
			public void run() {
				call(DELETE, req, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (result.isError) {
							callback.onFailure(result.errorCode);
						} else {
							callback.onSuccess(attachId, null);
						}
					}
				});
			}
		}.start();
	}

	private static void call(int action, Req req, ResultCallback callback) {
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, null);
	}
}
