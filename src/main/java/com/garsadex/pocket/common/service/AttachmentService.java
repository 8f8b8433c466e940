/*
 * Registers, counts, deletes, lists and renames the attachments of a business object. Each
 * operation sends a JSON Req through the private call method to module 39 and reads the reply as
 * an Rsp. upload, queryAttachments and queryCount call it on the current thread.
 * uploadAttachments, renameAttachment and deleteAttachment each start a new thread first. Server
 * attachments become CloudLineVo rows through toLines.
 */
package com.garsadex.pocket.common.service;

import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.utils.task.request.JsonRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务对象（module 0 为客户）的附件：文件上传后登记、计数、删除、分页列出、重命名。服务器接口为模块 39，JSON 正文。
 * 列表中的附件以云盘行（CloudLineVo，id 为 attachId）显示。
 */
public class AttachmentService {

	static final short MODULE = 39;
	/**
	 * Action codes put the module number in the high 16 bits and the operation in the low bits.
	 * For example, upload is 39 << 16 | 1 = 2555905.
	 */
	static final int UPLOAD = (MODULE << 16) | 1;
	static final int COUNT = (MODULE << 16) | 2;
	static final int DELETE = (MODULE << 16) | 3;
	static final int LIST = (MODULE << 16) | 4;
	static final int RENAME = (MODULE << 16) | 5;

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

	/**
	 * One request shape serves every action. Fields that an action does not set keep their
	 * defaults of 0 or null.
	 */
	static class Req {
		int module;
		long ownerId;
		long attachId;
		List<Attachment> attachments;
		/** 列表：从 attachId 小于 sid 的开始（0 为第一页），最多 count 个 */
		long sid;
		int count;
		/** 重命名：新名字 */
		String attachName;
	}

	/**
	 * One reply shape for every action. The methods below read count for COUNT and attachments for
	 * UPLOAD, LIST and RENAME.
	 */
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
					// The cast depends on call passing Rsp.class to JsonRequest.send. The server's
					// attachments, now carrying their attachIds, go out as the list, and the
					// single result is null.
					Rsp rsp = (Rsp) result.data;
					callback.onSuccess(null, rsp.attachments);
				}
			}
		});
	}

	/**
	 * 列表界面的上传登记：在后台线程执行 upload，成功时 list 为登记好的附件行。
	 */
	public static void uploadAttachments(final AttachmentRequest request, final ResultCallback2<CloudLineVo> callback) {
		// Each call starts a new thread for the request, and that thread converts the attachments
		// to rows before they reach callback.
		new Thread("AttachmentService.upload") {
			@Override
			public void run() {
				upload(request, new ResultCallback2<Attachment>() {
					@Override
					public void onSuccess(Attachment result, List<Attachment> list) {
						callback.onSuccess(null, toLines(list));
					}

					@Override
					public void onFailure(int errorCode) {
						callback.onFailure(errorCode);
					}
				});
			}
		}.start();
	}

	/**
	 * 同步查询一页附件（在工作线程调用）：新的在前，从 attachId 小于 sid 的开始（sid 为 0 时从头），最多 count 个。
	 */
	public static BooleanResult<List<CloudLineVo>> queryAttachments(int module, long ownerId, long sid, int count) {
		Req req = new Req();
		req.module = module;
		req.ownerId = ownerId;
		req.sid = sid;
		req.count = count;
		// This method returns out as soon as call returns, so out holds the reply only if
		// JsonRequest.send has run the callback by then. Otherwise failed stays false and data
		// stays null.
		final BooleanResult<List<CloudLineVo>> out = new BooleanResult<List<CloudLineVo>>();
		call(LIST, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				out.failed = result.isError;
				out.errorCode = result.errorCode;
				if (!result.isError) {
					out.data = toLines(((Rsp) result.data).attachments);
				}
			}
		});
		return out;
	}

	/**
	 * 把一个附件改名为 line.attachment 里的名字（在后台线程发送），成功时 result 为改名后的一行。
	 */
	public static void renameAttachment(CloudLineVo line, final ResultCallback2<CloudLineVo> callback) {
		// Only attachId and the new name are set, so module and ownerId go out as 0.
		final Req req = new Req();
		req.attachId = line.id;
		req.attachName = line.attachment.name;
		new Thread("AttachmentService.rename") {
			@Override
			public void run() {
				call(RENAME, req, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (result.isError) {
							callback.onFailure(result.errorCode);
						} else {
							List<CloudLineVo> lines = toLines(((Rsp) result.data).attachments);
							// The first row, if any, is the single result. An empty reply gives a
							// null result and an empty list.
							callback.onSuccess(lines.isEmpty() ? null : lines.get(0), lines);
						}
					}
				});
			}
		}.start();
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
							// The reply body is not read. The requested attachId is handed back so
							// the caller can identify the removed row.
							callback.onSuccess(attachId, null);
						}
					}
				});
			}
		}.start();
	}

	/** 附件显示为云盘中的文件行：id 为 attachId，附件内容（JSON）与大小放在 attachment 里 */
	static List<CloudLineVo> toLines(List<Attachment> attachments) {
		// A null list yields a new empty list, so callers never receive null from here.
		List<CloudLineVo> lines = new ArrayList<CloudLineVo>();
		if (attachments == null) {
			return lines;
		}
		for (Attachment a : attachments) {
			CloudLineVo vo = new CloudLineVo();
			vo.id = a.attachId;
			vo.name = a.attachName;
			vo.cloudType = Cloud.CloudType.FILE;
			// 图片附件（attachInfo 为 "picture"）的名字多为文件 key，没有扩展名
			boolean picture = a.attachInfo != null && "picture".equals(new String(a.attachInfo));
			// For non-picture attachments, FileIcons chooses the kind from the attachment name.
			vo.contentKind = picture ? FileIcons.ContentKind.IMG : FileIcons.getContentKind(a.attachName);
			vo.progress = 100;
			AnnexViewItemVo annex = new AnnexViewItemVo();
			annex.name = a.attachName;
			annex.totle = a.attachSize;
			// Content bytes become a String in the platform charset, the same charset Attachment's
			// string constructor used to encode them.
			annex.value = a.attachValue == null ? null : new String(a.attachValue);
			vo.attachment = annex;
			lines.add(vo);
		}
		return lines;
	}

	private static void call(int action, Req req, ResultCallback callback) {
		// Every action goes through here with Rsp.class as the reply type and null as the last
		// argument.
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, null);
	}
}
