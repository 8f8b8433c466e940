/*
 * Runs two kinds of approval submissions, each on a newly started background thread with one
 * blocking ExpenseNetService call. The instance submit reads the signature image from disk, sends
 * it Base64 encoded together with its key, size and dimensions, and posts an ApprovalEvent on the
 * EventBus with the outcome, even after an exception. The static submit builds the step payload of
 * member ids, ordered approver server ids and an optional cashier, and hands the result back
 * through the MAIN handler so the callback runs on the UI thread.
 */
package com.garsadex.pocket.expenses.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workflow.entity.request.UploadSignImageReq;
import com.garsadex.pocket.workflow.event.ApprovalEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 审批相关的提交：签名图片上传（uploadSignImage，结果以 ApprovalEvent 发出），
 * 以及报销审批步骤的修改（saveReimburseSteps，结果在主线程回调）。
 */
public class ApprovalSubmitter {
    /**
     * Handler bound to the main looper; it is the only route by which the step-saving result
     * reaches its callback.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * 在后台上传签名图片（以文件hash为键），完成后发出 ApprovalEvent
     */
    public void submit(final UploadSignImageReq req) {
        new Thread("ApprovalSubmitter.upload") {
            @Override
            public void run() {
                // Starts false so any failure before or inside the call, including a file that
                // cannot be read, is reported as an unsuccessful ApprovalEvent.
                boolean success = false;
                try {
                    File file = new File(req.fileInfo.filePath);
                    JsonObject body = new JsonObject();
                    body.addProperty("fileKey", req.fileInfo.fileKey);
                    body.addProperty("size", req.fileInfo.size);
                    body.addProperty("width", req.fileInfo.width);
                    body.addProperty("height", req.fileInfo.height);
                    // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string;
                    // the whole file is held in memory both as bytes and as text.
                    body.addProperty("data", Base64.encodeToString(readAll(file), Base64.NO_WRAP));
                    success = ExpenseNetService.call("uploadSignImage", body).success;
                } catch (Exception e) {
                    AppLogger.error("[ApprovalSubmitter.submit]", e);
                }
                // Posted outside the try so subscribers hear back for every request, whether it
                // succeeded or not.
                EventBus.getDefault().post(new ApprovalEvent(req, success));
            }
        }.start();
    }

    /**
     * 修改报销审批步骤：报销人、审批人（按顺序）与出纳。成功时回调的列表为空，调用方按表单重建步骤。
     */
    public static void submit(final List<Long> memberIds, final long stepId, final List<Contact> approvers,
            final Contact cashier, final ResultCallback2<ApprovalStepVo> callback) {
        new Thread("ApprovalSubmitter.steps") {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                body.addProperty("id", stepId);
                JsonArray members = new JsonArray();
                // A null list is sent as an empty members array rather than left out; the same
                // holds for approvers below.
                if (memberIds != null) {
                    for (Long id : memberIds) {
                        members.add(id);
                    }
                }
                body.add("members", members);
                JsonArray approve = new JsonArray();
                if (approvers != null) {
                    for (Contact c : approvers) {
                        // Array order follows the given list, which carries the order in which
                        // approvers act.
                        approve.add(c.serverId);
                    }
                }
                body.add("approvers", approve);
                // Without a cashier the key is left out of the body entirely.
                if (cashier != null) {
                    body.addProperty("cashier", cashier.serverId);
                }
                final ExpenseNetService.Result r = ExpenseNetService.call("saveReimburseSteps", body);
                // Moves to the main thread before touching the callback, unlike ExpenseService and
                // ExpenseStats, whose callbacks run on the worker thread.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (r.success) {
                            callback.onSuccess(null, new ArrayList<ApprovalStepVo>());
                        } else {
                            callback.onFailure(r.errorCode);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Copies the file into memory in 8 KB chunks and closes the stream in finally even when
     * reading fails; an IOException reaches the upload thread's catch.
     */
    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
