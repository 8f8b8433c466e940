/*
 * Finishes sending an entity after its files or images have been through an upload stage, whose
 * outcome arrives as a boolean flag. When the flag is false, each method builds a FileNetRequest
 * tagged with the entity's id and FileSendType and reports failure to the supplied FileNetResult
 * or SendListener. Some entities are first saved locally with a FAILURE send status. When the flag
 * is true, the entity goes to its domain service, and that service's callback is turned into
 * onSuccess or onFailure, usually with a FileNetResultItem holding a status and the data or error
 * code. Most methods do this on a new named thread prepared with Looper.prepare; a few run on the
 * caller's thread or only delegate. The shared reportFailure helper picks the failure code from
 * the network state at the moment of reporting.
 */
package com.garsadex.pocket.utils.filenet.service;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.refact.sender.ImSender;
import com.garsadex.pocket.IM.interfaces.ImSendListener;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.AttachmentService;
import com.garsadex.pocket.common.vo.StartImageRequest;
import com.garsadex.pocket.expenses.service.PurchaseService;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.legwork.db.legwork.LegWorkDbHelper;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.activity.LogFileUploader;
import com.garsadex.pocket.mine.service.HomepageService;
import com.garsadex.pocket.mine.vo.HomepageVo;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.notepad.service.NoteService;
import com.garsadex.pocket.notepad.pojo.Note;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.reply.vo.ReplyVo;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.activity.AiInputPersonActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest.FileSendType;
import com.garsadex.pocket.utils.filenet.service.FileNetResult.FileNetResultItem;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;
import com.garsadex.pocket.workflow.entity.response.StartProcessResp;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;
import com.garsadex.pocket.workreport.db.WrkReportDbHelper;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.statistics.net.OprtManProtobufNet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * 执行文件服务器队列请求的最终工具类
 */
public class DataSender {

    /**
     * Log tag built from the class's simple name; it is passed as the first AppLogger.info
     * argument in the leg work and batch upload paths.
     */
    static final String TAG = DataSender.class.getSimpleName();

    /**
     * Completes a note send on a worker thread. When the upload flag is false, the note is marked
     * FAILURE, saved through NoteService.update and reported with a network-dependent code.
     * Otherwise NoteService.send uploads it, and the callback only picks onSuccess or onFailure,
     * both with a null item. Listeners therefore get just the request with the note's id and the
     * NOTE type.
     */
    public static void sendNote(final Note note, boolean successFlag, final FileNetResult result) {
        new Thread("SendData.sendNote") {
            public void run() {
                super.run();
                // Looper.prepare attaches a Looper to this fresh thread; without one, creating a
                // Handler on it with the no-argument constructor throws, so it is called before
                // any service work starts.
                Looper.prepare();

                NoteService noteService = new NoteService();
                // The request is final so the anonymous callback below can capture it; its id and
                // type are what the result listener uses to know which note finished.
                final FileNetRequest request = new FileNetRequest();
                request.id = note.getId();
                request.type = FileSendType.NOTE;
                // 图片发送失败
                if (!successFlag) {
                    // The status is changed in memory before update, so the row written under the
                    // note's own id records the failure.
                    note.sendStatus = SendStatus.FAILURE;
                    noteService.update(note, note.getId());
                    reportFailure(request, result);
                }
                // 发送数据
                else {
                    final FileNetResult resultRef = result;
                    noteService.send(note, new ResultCallback() {

                        @Override
                        public <T> void onResult(CallbackResult<T> callbackResult) {
                            // Only isError decides the outcome; for notes the error code is not
                            // forwarded, since onFailure receives a null item whatever went wrong.
                            if (callbackResult.isError == false) {
                                resultRef.onSuccess(request, null);
                            } else {
                                resultRef.onFailure(request, null);
                            }

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Sends a notification on a worker thread. Unlike sendNote, it stores nothing locally when the
     * upload flag is false and only reports the failure code. On success, the server id chooses
     * between editing and creating. Both callbacks wrap the outcome in a FileNetResultItem:
     * SUCCESS with the callback data, or FAILED with the error code.
     */
    public static void sendNotification(final Notification n, boolean successFlag, final FileNetResult result) {
        new Thread("send Notification") {

            @Override
            public void run() {
                super.run();

                Looper.prepare();

                FileNetRequest request = new FileNetRequest();
                request.id = n.id;
                request.type = FileSendType.NOTIFICATION;
                // 图片发送失败
                if (!successFlag) {
                    reportFailure(request, result);
                }
                // 发送数据
                else {
                    final FileNetRequest requestRef = request;
                    final FileNetResult resultRef = result;
                    // A positive server id means the notification already exists remotely and is
                    // edited; for example, serverId 42 goes to modify, while 0 or -1 goes to
                    // create.
                    if (n.getServerId() > 0) {
                        AppLogger.info("send notification", "begin edit: " + n.getSummary());
                        NotifyService.modify(n, new ResultCallback() {

                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                // A new item is built inside each callback, so every result the
                                // listener receives has its own status and data.
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    item.status = FileNetStatus.SUCCESS;
                                    item.data = callbackResult.data;
                                    resultRef.onSuccess(requestRef, item);
                                } else {
                                    item.status = FileNetStatus.FAILED;
                                    item.data = callbackResult.errorCode;
                                    resultRef.onFailure(requestRef, item);
                                }
                            }
                        });
                    } else {
                        AppLogger.info("send notification", "begin new: " + n.getSummary());
                        NotifyService.create(n, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    item.status = FileNetStatus.SUCCESS;
                                    item.data = callbackResult.data;
                                    resultRef.onSuccess(requestRef, item);
                                } else {
                                    item.status = FileNetStatus.FAILED;
                                    item.data = callbackResult.errorCode;
                                    resultRef.onFailure(requestRef, item);
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Sends a leg work record on a worker thread. The request type is decided before the flag
     * check, so failure reports also say whether the record was a create or a modify. On upload
     * failure, the record is reset and saved locally before the failure is reported. On success,
     * the create or modify call reports SUCCESS with data or FAILED with the error code, logging
     * each path.
     */
    public static void sendLegWork(final LegWork legWork, boolean successFlag, final FileNetResult result) {
        new Thread("send LegWork") {

            @Override
            public void run() {
                super.run();

                Looper.prepare();

                final FileNetRequest request = new FileNetRequest();
                request.id = legWork.id;
                // Example: serverId 0 gives LEGWORK_CREATE and serverId 15 gives LEGWORK_MODIFY.
                // The send branch below tests serverId > 0, the exact complement, so the request
                // type and the service call always agree.
                if (legWork.serverId <= 0) {
                    request.type = FileSendType.LEGWORK_CREATE;
                } else {
                    request.type = FileSendType.LEGWORK_MODIFY;
                }
                AppLogger.info("[sendLegWork]开始调用，key=" + request);
                // 图片发送失败
                if (!successFlag) {
                    AppLogger.info("[sendLegWork]有图片发送失败，重置发送状态为失败并保存到db");
                    // Both fields are changed in memory before the save, which writes them under
                    // the record's local id.
                    legWork.dataType = LegWork.DataType.NORMAL;
                    legWork.sendStatus = SendStatus.FAILURE;
                    // Only the save sits in the try, so a database error is logged and
                    // reportFailure still runs.
                    try {
                        LegWorkDbHelper.update(legWork, legWork.id);
                    } catch (SQLException e) {
                        AppLogger.error("[sendLegWork]异常", e);
                    }
                    reportFailure(request, result);
                }
                // 发送数据
                else {
                    final FileNetResult resultRef = result;
                    if (legWork.serverId > 0) {
                        // lwtime is read by Date as epoch milliseconds and printed in the device
                        // locale, only for this log line.
                        AppLogger.info(TAG, "[sendLegWork]进入编辑客户调用: " + new Date(legWork.lwtime).toLocaleString());
                        LegWorkService.modify(legWork, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    item.status = FileNetStatus.SUCCESS;
                                    item.data = callbackResult.data;
                                    AppLogger.info("[sendLegWork]开始成功回调");
                                    resultRef.onSuccess(request, item);
                                } else {
                                    item.status = FileNetStatus.FAILED;
                                    item.data = callbackResult.errorCode;
                                    AppLogger.info("[sendLegWork]开始失败回调");
                                    resultRef.onFailure(request, item);
                                }
                            }
                        });
                    } else {
                        AppLogger.info(TAG, "[sendLegWork]进入创建客户调用: " + new Date(legWork.lwtime).toLocaleString());
                        LegWorkService.create(legWork, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    item.status = FileNetStatus.SUCCESS;
                                    item.data = callbackResult.data;
                                    AppLogger.info("[sendLegWork]开始成功回调");
                                    resultRef.onSuccess(request, item);
                                } else {
                                    item.status = FileNetStatus.FAILED;
                                    item.data = callbackResult.errorCode;
                                    AppLogger.info("[sendLegWork]开始失败回调");
                                    resultRef.onFailure(request, item);
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Sends a work report on a worker thread. On upload failure, it marks FAILURE, saves through
     * the WrkReportDbHelper singleton, then reports a network-dependent code. On success, the
     * report goes to WrkReportService.submit whatever its server id. Both callbacks report with a
     * null item, so the listener gets only the request.
     */
    public static void sendWrkReport(final WrkReport wrkReport, boolean successFlag, final FileNetResult result) {
        new Thread("sendWrkReport") {
            @Override
            public void run() {
                super.run();

                Looper.prepare();

                FileNetRequest request = new FileNetRequest();
                request.id = wrkReport.getId();
                request.type = FileSendType.WRK_REPORT;
                if (!successFlag) {
                    wrkReport.sendStatus = SendStatus.FAILURE;
                    // A save that throws SQLException is caught here, so the failure report below
                    // is still sent.
                    try {
                        // 发送失败时更新一下状态
                        WrkReportDbHelper.getInstance().update(wrkReport, wrkReport.id);
                    } catch (SQLException e) {
                    }
                    reportFailure(request, result);
                } else {
                    // Final aliases let the anonymous callbacks capture the request and result.
                    final FileNetRequest requestRef = request;
                    final FileNetResult resultRef = result;
                    AppLogger.info("sendWrkReport", "serverId :" + wrkReport.serverId);
                    if (wrkReport.serverId > 0) {
                        WrkReportService.submit(wrkReport, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                if (callbackResult.isError == false) {
                                    resultRef.onSuccess(requestRef, null);
                                } else {
                                    resultRef.onFailure(requestRef, null);
                                }
                            }
                        });
                    } else {
                        WrkReportService.submit(wrkReport, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                if (callbackResult.isError == false) {
                                    resultRef.onSuccess(requestRef, null);
                                } else {
                                    resultRef.onFailure(requestRef, null);
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Sends a task on a worker thread. With a failed upload, it only reports the failure code and
     * leaves the task's stored state as it was. Otherwise, a task with a server id of zero or less
     * is created together with its parent link, and one already on the server has its fields
     * updated. Both callbacks report an item with the data or the error code.
     */
    public static void sendTask(final Task task, boolean successFlag, final FileNetResult result) {
        new Thread("SendData.sendTask") {
            public void run() {
                super.run();
                Looper.prepare();

                final FileNetRequest request = new FileNetRequest();
                request.id = task.getId();
                request.type = FileSendType.TASK;
                if (!successFlag) {
                    reportFailure(request, result);
                }
                // 发送数据
                else {
                    final FileNetResult resultRef = result;
                    // The test is serverId <= 0, so a task with serverId 0 is created and one with
                    // serverId 7 is updated.
                    if (task.serverId <= 0) {
                        TaskService.createTaskWithParent(task, new ResultCallback() {

                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    item.status = FileNetStatus.SUCCESS;
                                    item.data = callbackResult.data;
                                    resultRef.onSuccess(request, item);

                                } else {
                                    item.status = FileNetStatus.FAILED;
                                    item.data = callbackResult.errorCode;
                                    resultRef.onFailure(request, item);
                                }

                            }
                        });
                    } else {
                        TaskService.updateTaskFields(task, new ResultCallback() {

                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    item.status = FileNetStatus.SUCCESS;
                                    item.data = callbackResult.data;
                                    resultRef.onSuccess(request, item);

                                } else {
                                    item.status = FileNetStatus.FAILED;
                                    item.data = callbackResult.errorCode;
                                    resultRef.onFailure(request, item);
                                }

                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Sends a communication record on a worker thread, choosing create for a server id of zero or
     * less and modify otherwise. Every request here carries id 0, whatever the record. On failure,
     * the listener gets an item with the error code; on success, it gets a null item.
     */
    public static void sendComRecord(final ComRecord comRecord, boolean successFlag, final FileNetResult result) {
        new Thread("SendData.sendComRecord") {
            public void run() {
                super.run();
                Looper.prepare();

                final FileNetRequest request = new FileNetRequest();
                request.id = 0;
                request.type = FileSendType.COM_RECORD;
                if (!successFlag) {
                    reportFailure(request, result);
                }
                // 发送数据
                else {
                    final FileNetResult resultRef = result;
                    // Example: getServerId() returning 0 creates the record, and returning 3
                    // modifies it.
                    if (comRecord.getServerId() <= 0) {
                        Log.i("xyz", "send data comRecord:" + comRecord);
                        ComRecordService.create(comRecord, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    Log.i("xyz", "send data comRecord callback success:" + comRecord);
                                    item.status = FileNetStatus.SUCCESS;
                                    resultRef.onSuccess(request, null);
                                } else {
                                    Log.i("xyz", "send data comRecord callback fail:" + comRecord);
                                    // The error code is stored before the status; the failing item
                                    // reaches the listener with both set.
                                    item.data = callbackResult.errorCode;
                                    item.status = FileNetStatus.FAILED;
                                    resultRef.onFailure(request, item);
                                }

                            }
                        });
                    } else {
                        Log.i("xyz", "send modify comRecord:" + comRecord);
                        ComRecordService.modify(comRecord, new ResultCallback() {
                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    Log.i("xyz", "send modify comRecord callback success:" + comRecord);
                                    item.status = FileNetStatus.SUCCESS;
                                    resultRef.onSuccess(request, null);
                                } else {
                                    Log.i("xyz", "send modify comRecord callback fail:" + comRecord);
                                    item.data = callbackResult.errorCode;
                                    item.status = FileNetStatus.FAILED;
                                    resultRef.onFailure(request, item);
                                }
                            }
                        });
                    }
                }
            }
        }.start();

    }


    /**
     * 上报请求失败
     */
    private static void reportFailure(FileNetRequest request, FileNetResult result) {
        // Shared failure path for the send methods when the upload stage failed. Only data is
        // filled in; status keeps FileNetResultItem's default.
        FileNetResultItem item = new FileNetResultItem();
        // 没网络的
        if (!NetChangeReciver.isNetworkAvailable()) {
            // The network check runs now, at the time of reporting. Code 17 is reported when
            // NetChangeReciver sees no network, 9 when one is available.
            item.data = 17;
        }
        // 有网络的
        else {
            item.data = 9;
        }
        // Callers pass either a FileNetResult or a FileNetService.SendListener; the second
        // compiles here because SendListener is assignable to FileNetResult.
        result.onFailure(request, item);

    }

    /**
     * Starts a workflow process on a worker thread. The request id holds the form's status value.
     * Every outcome, including the upload failure, puts a StartProcessResp in item.data, so
     * callers read success and msg from it; item.status is never set in this method.
     */
    public static void sendWorkflow(final WorkflowFormData work, boolean successFlag, final FileNetResult result) {
        new Thread("SendData.sendWorkflow") {

            @Override
            public void run() {
                super.run();

                Looper.prepare();

                FileNetRequest request = new FileNetRequest();
                request.id = work.status;
                request.type = FileSendType.WORKFLOW;
                if (!successFlag) {
                    // An upload failure is given the same shape as a server reply: a
                    // StartProcessResp with success false and the image_upload_error string as its
                    // message.
                    FileNetResultItem item = new FileNetResultItem();
                    StartProcessResp resp = new StartProcessResp();
                    resp.success = false;
                    resp.msg = MoaApplication.getInstance().getResources().getString(R.string.image_upload_error);
                    item.data = resp;
                    result.onFailure(request, item);
                }
                // 上传工作流数据至服务器
                else {
                    final FileNetRequest requestRef = request;
                    final FileNetResult resultRef = result;
                    // The callback receives the raw response text, which is parsed below; onStart
                    // does nothing.
                    WorkflowRequestManager.getInstance().startProcess(work.formValues, work.extraValues, new HttpAsyncThread.Callback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(String s) {
                            AppLogger.info("tag_data_api", "start process, result is:\n " + s);
                            // There are four outcomes: empty text, a reply with success true, a
                            // reply with success false, and text that Gson parses to null or fails
                            // on. Only the second reports success. For example,
                            // {"success":false,"msg":"x"} reaches onFailure carrying the server's
                            // own message x.
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    // Gson returns null for the text "null", which falls to the
                                    // generic failure branch below.
                                    StartProcessResp resp = new Gson().fromJson(s, StartProcessResp.class);
                                    if (resp != null && resp.success) {
                                        FileNetResultItem item = new FileNetResultItem();
                                        item.data = resp;
                                        resultRef.onSuccess(requestRef, item);
                                    } else if (resp != null && !resp.success) {
                                        FileNetResultItem item = new FileNetResultItem();
                                        item.data = resp;
                                        resultRef.onFailure(requestRef, item);
                                    } else {
                                        FileNetResultItem item = new FileNetResultItem();
                                        // This local named result shadows the method's result
                                        // parameter; the listener is reached only through
                                        // resultRef.
                                        StartProcessResp result = new StartProcessResp();
                                        result.success = false;
                                        result.msg = MoaApplication.getInstance().getResources().getString(R.string.action_fail);
                                        item.data = result;
                                        resultRef.onFailure(requestRef, item);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppLogger.info("tag_data_api", "start process, result Exception:\n " + e.toString());

                                    FileNetResultItem item = new FileNetResultItem();
                                    StartProcessResp result = new StartProcessResp();
                                    result.success = false;
                                    result.msg = MoaApplication.getInstance().getResources().getString(R.string.action_fail);
                                    item.data = result;
                                    resultRef.onFailure(requestRef, item);
                                }
                            } else {
                                FileNetResultItem item = new FileNetResultItem();
                                StartProcessResp result = new StartProcessResp();
                                result.success = false;
                                result.msg = MoaApplication.getInstance().getResources().getString(R.string.action_fail);
                                item.data = result;
                                resultRef.onFailure(requestRef, item);
                            }
                        }
                    }, false);
                }
            }
        }.start();
    }

    /**
     * Runs on the caller's thread; no worker thread is started. One item, whose data is the batch
     * itself, is shared by the success and failure callbacks and the flag-false path, so the
     * listener can recover the batch from item.data.
     */
    public static void sendBatchInput(final AiInputPersonActivity.UploadBatch batch, boolean successFlag, final FileNetService.SendListener listener) {
        final FileNetRequest request = new FileNetRequest();
        request.id = batch.requestId;
        request.type = FileSendType.BATCH_INPUT;

        final FileNetResultItem item = new FileNetResultItem();
        item.data = batch;

        if (successFlag) {
            try {
                AppLogger.info(TAG, "start request oprtManUploadPhoto;");
                // The batch images go to OprtManProtobufNet.uploadPhotos, and the callback marks
                // the shared item SUCCESS or FAILED before handing it on.
                OprtManProtobufNet.uploadPhotos(batch.images, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> callbackResult) {
                        AppLogger.info(TAG, "request oprtManUploadPhoto callback:" + callbackResult.isError + "  errorcode:" + callbackResult.errorCode);
                        if (callbackResult.isError) {
                            item.status = FileNetStatus.FAILED;
                            listener.onFailure(request, item);
                        } else {
                            item.status = FileNetStatus.SUCCESS;
                            listener.onSuccess(request, item);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.info(TAG, "requestOprtManUploadPhoto occure a IOException");
                reportFailure(request, listener);
            }
        } else {
            item.status = FileNetStatus.FAILED;
            listener.onFailure(request, item);
        }
    }

    /**
     * Looks up the URL for fileHash through FileService and, when one comes back, sends it to the
     * contact as a text IM message. A lookup error ends without any report, and an empty URL is
     * only logged.
     */
    public static void sendFileUrl(LogFileUploader.UploadParams params, boolean success, final FileNetService
            .SendListener listener) {
        final String fileHash = params.fileHash;
        final Contact contact = params.contact;
        final long time = params.time;
        FileService.getFileUrl(fileHash, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> callbackResult) {
                if (!callbackResult.isError) {
                    // The callback data is cast to String, so the lookup must return the URL text
                    // as its data.
                    final String url = (String) callbackResult.data;
                    if (!TextUtils.isEmpty(url)) {
                        ImMessageHolder message = ChatMessageFactory.createMessage(url, contact, IMContentType.TXT, null);
                        // toDid is set to the time only when a contact exists, time is positive
                        // and the factory built a message; time 0 leaves toDid as the factory set
                        // it.
                        if (contact != null && time > 0 && message.message != null) {
                            message.message.toDid = time;
                        }
                        // The null check guards the isDelete flag, as ChatMessageFactory may leave
                        // message.message null.
                        if (message.message != null) {
                            message.message.isDelete = IsDelete.YES;
                        }
                        new ImSender().send(message, new ImSendListener() {
                            @Override
                            public void onSent(long localId, int status) {

                            }
                        });
                    } else {
                        AppLogger.info("url is empty");
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and sends no entity: it only turns the upload flag into a FILE
     * result with id 0. On failure, it picks 17 or 9 the same way reportFailure does, but also
     * sets status FAILED. On success, it reports data 0.
     */
    public static void sendFile(boolean successFlag, FileNetService.SendListener listener) {
        final FileNetRequest request = new FileNetRequest();
        request.id = 0;
        request.type = FileSendType.FILE;
        // 图片失败
        if (!successFlag) {
            FileNetResultItem item = new FileNetResultItem();
            item.status = FileNetStatus.FAILED;
            if (!NetChangeReciver.isNetworkAvailable()) {
                item.data = 17;
            } else {
                item.data = 9;
            }
            listener.onFailure(request, item);
        }
        // 图片上传成功
        else {
            FileNetResultItem item = new FileNetResultItem();
            item.status = FileNetStatus.SUCCESS;
            item.data = 0;
            listener.onSuccess(request, item);
        }
    }

    /**
     * Only a moment with a server id of zero or less is sent, through create. A moment that already
     * has a server id is on the server: after an upload that succeeded it is reported sent as it is,
     * as MomentService.resend does.
     */
    public static void sendMoment(final Moment data, final boolean successFlag, final FileNetService.SendListener listener) {
        new Thread("SendData.sendMoment") {
            public void run() {
                super.run();

                Looper.prepare();

                final FileNetRequest request = new FileNetRequest();
                request.id = data.id;
                request.type = FileSendType.MOMENT;
                // 失败
                if (!successFlag) {
                    // The listener is passed where reportFailure expects a FileNetResult, so it
                    // receives the network-dependent code.
                    reportFailure(request, listener);
                }
                // 发送成功
                else {
                    final FileNetResult resultRef = listener;
                    if (data.serverId <= 0) {
                        // On the create path, the listener gets whatever createMomentByFile
                        // returns as data, or its error code on failure.
                        MomentService.createMomentByFile(data, new ResultCallback() {

                            @Override
                            public <T> void onResult(CallbackResult<T> callbackResult) {
                                FileNetResultItem item = new FileNetResultItem();
                                if (callbackResult.isError == false) {
                                    item.status = FileNetStatus.SUCCESS;
                                    item.data = callbackResult.data;
                                    resultRef.onSuccess(request, item);
                                } else {
                                    item.data = callbackResult.errorCode;
                                    item.status = FileNetStatus.FAILED;
                                    resultRef.onFailure(request, item);
                                }
                            }
                        });
                    } else {
                        // A moment already on the server is reported as SUCCESS at once, with the
                        // moment object itself as data; no service call is made.
                        FileNetResultItem item = new FileNetResultItem();
                        item.status = FileNetStatus.SUCCESS;
                        item.data = data;
                        resultRef.onSuccess(request, item);
                    }

                }
            }
        }.start();
    }

    /**
     * Sends a reply on a worker thread through ReplyService.send. On success, the callback data is
     * cast to ReplyVo and passed on as item.data. On failure, the item has status FAILED and no
     * data, so the error code does not reach the listener.
     */
    public static void sendReply(final Reply reply, boolean successFlag, final FileNetResult result) {
        new Thread("SendData.sendReply") {
            public void run() {
                super.run();
                Looper.prepare();

                NoteService noteService = new NoteService();
                final FileNetRequest request = new FileNetRequest();
                request.id = reply.getId();
                request.type = FileSendType.REPLY;
                // 图片发送失败
                if (!successFlag) {
                    reportFailure(request, result);
                }
                // 发送数据
                else {
                    final FileNetResult resultRef = result;
                    ReplyService.send(reply, new ResultCallback() {

                        @Override
                        public <T> void onResult(CallbackResult<T> callbackResult) {
                            FileNetResultItem item = new FileNetResultItem();
                            if (callbackResult.isError == false) {
                                // The cast requires ReplyService to deliver a ReplyVo as data; any
                                // other non-null type would throw ClassCastException inside the
                                // callback.
                                ReplyVo vo = (ReplyVo) callbackResult.data;
                                item.status = FileNetStatus.SUCCESS;
                                item.data = vo;
                                resultRef.onSuccess(request, item);
                            } else {
                                item.status = FileNetStatus.FAILED;
                                resultRef.onFailure(request, item);
                            }

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Uploads a start image through StoreService on a worker thread. request.id is not assigned,
     * so the listener sees FileNetRequest's default id with the START_IMAGE type.
     */
    public static void sendStartImage(final StartImageRequest startImage, boolean successFlag, final FileNetService.SendListener listener) {
        new Thread("SendData.sendStartImage") {
            public void run() {
                super.run();
                Looper.prepare();

                final FileNetRequest request = new FileNetRequest();
                request.type = FileSendType.START_IMAGE;
                // 失败
                if (!successFlag) {
                    reportFailure(request, listener);
                }
                // 发送成功
                else {
                    final FileNetResult resultRef = listener;
                    StoreService.uploadStartImage(startImage, new ResultCallback() {

                        @Override
                        public <T> void onResult(CallbackResult<T> callbackResult) {
                            FileNetResultItem item = new FileNetResultItem();
                            if (callbackResult.isError == false) {
                                item.status = FileNetStatus.SUCCESS;
                                // Both branches store the whole CallbackResult as item.data, not
                                // just its data or error code, so the listener unpacks it itself.
                                item.data = callbackResult;
                                resultRef.onSuccess(request, item);

                            } else {
                                item.data = callbackResult;
                                item.status = FileNetStatus.FAILED;
                                resultRef.onFailure(request, item);
                            }

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Passes the purchase and flag straight to PurchaseService.send on the caller's thread; no
     * FileNetRequest or listener is involved.
     */
    public static void sendPurchase(Purchase purchase, boolean successFlag) {
        PurchaseService.send(purchase, successFlag);

    }

    /**
     * Same pattern as sendPurchase: the homepage data and flag go directly to HomepageService.send
     * on the caller's thread.
     */
    public static void sendHomepage(HomepageVo vo, boolean successFlag) {
        HomepageService.send(vo, successFlag);
    }

    /**
     * Uploads attachments on a worker thread, with request id 0 for every call. It uses
     * ResultCallback2, whose onSuccess gives a list of attachments and whose onFailure gives a
     * bare error code.
     */
    public static void sendAttachment(final AttachmentService.AttachmentRequest attachmentRequest, boolean successFlag,
                         final FileNetService.SendListener listener) {
        new Thread("SendData.sendAttachment") {

            @Override
            public void run() {
                super.run();

                Looper.prepare();

                final FileNetRequest request = new FileNetRequest();
                request.id = 0;
                request.type = FileSendType.ATTACHMENT;
                // 失败
                if (!successFlag) {
                    reportFailure(request, listener);
                } else {
                    // The whole attachment list becomes item.data on success; on failure, the
                    // error code from onFailure does.
                    AttachmentService.upload(attachmentRequest, new ResultCallback2<Attachment>() {

                        @Override
                        public void onSuccess(Attachment self, List<Attachment> result) {
                            FileNetResultItem item = new FileNetResultItem();
                            item.status = FileNetStatus.SUCCESS;
                            item.data = result;
                            listener.onSuccess(request, item);
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            FileNetResultItem item = new FileNetResultItem();
                            // The error code is boxed into item.data, matching the other methods'
                            // failure items.
                            item.data = errorCode;
                            item.status = FileNetStatus.FAILED;
                            listener.onFailure(request, item);
                        }
                    });
                }
            }
        }.start();
    }
}
