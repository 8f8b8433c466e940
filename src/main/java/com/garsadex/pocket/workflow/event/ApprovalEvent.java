/*
 * Immutable event pairing an uploaded signature-image request with whether the upload succeeded;
 * both fields are set once in the constructor.
 */
package com.garsadex.pocket.workflow.event;

import com.garsadex.pocket.workflow.entity.request.UploadSignImageReq;

/**
 * 签名图片上传完成（EventBus）：request 为上传的请求，success 表示是否成功
 */
public class ApprovalEvent {
    public final UploadSignImageReq request;
    public final boolean success;

    public ApprovalEvent(UploadSignImageReq request, boolean success) {
        this.request = request;
        this.success = success;
    }

    @Override
    public String toString() {
        return "ApprovalEvent{success=" + success + ", request=" + request + "}";
    }
}
