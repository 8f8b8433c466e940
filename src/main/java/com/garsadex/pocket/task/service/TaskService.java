/*
 * Coordinates task data between the server API in TaskNetApi, the local task tables behind
 * TaskDaoImpl, the contact cache and the pending-event cache, handing results back through
 * callback objects. Most network-facing methods run the request on a BackgroundTask or a plain
 * Thread. On success, their server callback writes changes to the local database and then passes a
 * result to the caller's callback. The two AsyncTask loaders read the database first, so screens
 * can show stored data before the network answers. TaskListLoader then chains into
 * queryTasksByType, queryTasks and handleTaskSyncResult, which sync creator contacts, save or
 * delete tasks and emit a TaskVoBundle. The remaining helpers fill contact labels and names, and
 * save or delete tasks by server id.
 */
package com.garsadex.pocket.task.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.untreatevent.UnTreatEventCache;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.message.MessageCacheService;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.DataCallback.DataResult;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.callback.SendingCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_TaskFilter;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.task.callback.TaskCallback;
import com.garsadex.pocket.task.dao.TaskDaoImpl;
import com.garsadex.pocket.task.net.TaskContactItem;
import com.garsadex.pocket.task.result.TaskFinishResult;
import com.garsadex.pocket.task.net.TaskListResult;
import com.garsadex.pocket.task.net.TaskNetApi;
import com.garsadex.pocket.task.net.TaskNetResult;
import com.garsadex.pocket.task.net.TaskSyncResult;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.pojo.TaskRule;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.task.vo.TaskVoBundle;
import com.garsadex.pocket.task.vo.TaskVoConverter;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.service.FileNetResult;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.filenet.service.FileNetStatus;
import com.garsadex.pocket.utils.callback.FileSendCallback;
import com.garsadex.pocket.utils.BackgroundTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TaskService {

    /**
     * Loads one stored task on a worker thread, converts it with TaskVoConverter and hands it to
     * the callback on the UI thread. If no id is given or no task is found, the callback still
     * runs, with null data.
     */
    public static class TaskVoLoader extends AsyncTask<Long, Void, TaskVoConverter> {

        private ResultCallback resultCallback;

        private boolean loadById;// 是否按照serverId查询，如果为false，则按照id来查询

        TaskVoLoader(ResultCallback resultCallback, boolean loadById) {
            this.resultCallback = resultCallback;
            this.loadById = loadById;
        }

        @Override
        protected TaskVoConverter doInBackground(Long... params) {
            return loadTaskVo(params);
        }

        /**
         * Only params[0] is used. When loadById is false, the Long is turned into text and parsed
         * as an int, so 42L becomes "42" and then 42. A value outside int range throws
         * NumberFormatException on the worker thread.
         */
        protected TaskVoConverter loadTaskVo(Long... params) {
            if (params.length == 0)
                return null;
            Task task = null;
            if (loadById) {
                task = new TaskDaoImpl().queryByServerId(params[0]);
            } else {
                task = new TaskDaoImpl().queryById(Integer.parseInt(params[0].toString()));
            }
            if (task == null)
                return null;
            return TaskVoConverter.convert(task);
        }

        @Override
        protected void onPostExecute(TaskVoConverter result) {
            deliverResult(result);
        }

        /**
         * A null callback is allowed and simply drops the result.
         */
        protected void deliverResult(TaskVoConverter taskVo) {
            if (resultCallback != null) {
                CallbackResult<TaskVoConverter> callbackResult = new CallbackResult<TaskVoConverter>();
                callbackResult.data = taskVo;
                resultCallback.onResult(callbackResult);
            }
        }
    }

    /**
     * Loads the task list in two stages: first stored rows from the database, then a network query
     * whose answer is merged with those rows. Progress updates carry the list from emptyTaskList
     * to the sending callback before the main load finishes.
     */
    public static class TaskListLoader extends AsyncTask<Long, List<Task>, TaskListResult> {
        /**
         * Receives the progress list, the early local bundle and the final network bundle.
         * publishSendingData calls it without a null check, so a loader that publishes progress
         * needs a non-null callback.
         */
        private SendingCallback sendingCallback;

        /**
         * Set on the worker thread from params[0] and read later in deliverResult on the UI
         * thread. AsyncTask orders doInBackground before onPostExecute, so the stored value is
         * seen there. Zero means the root list.
         */
        private long taskId;

        /**
         * Passed on unchanged as the loadType of the network query.
         */
        private int filterType;

        public TaskListLoader(int filterType, SendingCallback mSendingCallback) {
            this.sendingCallback = mSendingCallback;
            this.filterType = filterType;
        }

        @Override
        protected TaskListResult doInBackground(Long... params) {
            return loadInBackground(params);
        }

        @SuppressWarnings("unchecked")
        protected TaskListResult loadInBackground(Long... params) {
            List<Task> sendingData = new TaskDaoImpl().emptyTaskList();
            // Publishes before the heavier queries, so the sending list reaches the UI first.
            publishProgress(sendingData);
            List<Task> unfinishedTasks = null;
            if(params[0] == 0){
                unfinishedTasks = new TaskDaoImpl().queryUnfinishedMainTasks();
            }
            taskId = params[0];
            List<Task> successTasks = new TaskDaoImpl().querySuccessMainTasks(20, 0);
            TaskListResult result = new TaskListResult();
            result.successTasks = new ArrayList<Task>();
            if (successTasks != null) {
                result.successTasks.addAll(successTasks);
            }
            result.unfinishedTasks = new ArrayList<Task>();
            if(unfinishedTasks != null){
                result.unfinishedTasks.addAll(unfinishedTasks);
            }
            // The local stage never reports deletions; deleted ids come only from the network
            // stage.
            result.deletedIds = new ArrayList<Long>();
            return result;
        }

        @Override
        protected void onProgressUpdate(List<Task>... list) {
            publishSendingData(list);
        }

        protected void publishSendingData(List<Task>... result) {
            List<Task> sendingList = result[0];
            sendingCallback.onSendingDataCallback(TaskVoConverter.convert(sendingList));
        }

        @Override
        protected void onPostExecute(TaskListResult result) {
            deliverResult(result);
        }

        /**
         * For the root list, the local bundle goes out at once as a LOCALE result and the network
         * answer follows as a second result. For a child id, nothing is sent until the network
         * replies, and the local bundle is then merged into that reply or sent in its place.
         */
        protected void deliverResult(TaskListResult result) {
            if (sendingCallback != null) {
                //先从数据库拿数据，不必等待网络返回
                TaskVoBundle bundle = new TaskVoBundle();
                bundle.deletedIds = new ArrayList<Long>();
                bundle.unfinishedVos = new ArrayList<>();
                bundle.unfinishedVos.addAll(TaskVoConverter.convert(result.unfinishedTasks));
                bundle.successVos = new ArrayList<>();
                bundle.successVos.addAll(TaskVoConverter.convert(result.successTasks));
                if(taskId == 0){
                    DataResult<TaskVoBundle> callbackResult = new DataResult<TaskVoBundle>();
                    callbackResult.source = DataCallback.ResultSource.LOCALE;
                    callbackResult.data = bundle;
                    sendingCallback.onResult(callbackResult);
                }
                // The locally stored unfinished tasks are given to the query as its origin list.
                // For a non-root id this list is empty.
                List<Task> tasks = new ArrayList<Task>();
                tasks.addAll(result.unfinishedTasks);
                TaskService.queryTasksByType(tasks, taskId, filterType, new RequestSingleCallbackImpl() {

                    @Override
                    public void onSingleResult(CallbackResult<?> callbackResult) {
                        // The data cast below works because queryTasks routes success through
                        // handleTaskSyncResult, which always puts a TaskVoBundle in data.
                        DataResult<TaskVoBundle> dataResult = new DataResult<TaskVoBundle>();
                        dataResult.source = DataCallback.ResultSource.NET;
                        if (callbackResult.isError) {
                            // For the root list, the local data was already delivered, so the
                            // error result carries no data and is marked cacheOnly. For a child
                            // list, nothing has been shown yet, so the local bundle is sent as a
                            // LOCALE result along with the error code.
                            if (taskId == 0) {
                                dataResult.errorCode = callbackResult.errorCode;
                                dataResult.cacheOnly = true;
                            } else {
                                //带错误回调
                                dataResult.errorCode = callbackResult.errorCode;
                                dataResult.cacheOnly = false;
                                dataResult.source = DataCallback.ResultSource.LOCALE;
                                dataResult.data = bundle;
                            }

                        } else {
                            //非根任务的详情，不能单独显示，因为缺少了主任务信息，所以必须加上主任务
                            if (taskId != 0) {
                                // removeAll followed by addAll drops any network entry that equals
                                // a local one and appends the local copy at the end. Example:
                                // network [A,B] and local [B,C] gives [A,B,C], with B taken from
                                // the local list. Matching depends on how TaskVo defines equals.
                                TaskVoBundle netBundle = (TaskVoBundle) callbackResult.data;
                                netBundle.unfinishedVos.removeAll(bundle.unfinishedVos);
                                netBundle.unfinishedVos.addAll(bundle.unfinishedVos);
                                netBundle.successVos.removeAll(bundle.successVos);
                                netBundle.successVos.addAll(bundle.successVos);
                                netBundle.deletedIds.addAll(bundle.deletedIds);
                                dataResult.data = netBundle;
                            } else {
                                dataResult.data = (TaskVoBundle) callbackResult.data;
                            }
                        }
                        sendingCallback.onResult(dataResult);
                    }
                });
            }
        }
    }

    /**
     * 上传所有图片到服务器
     */
    public static void uploadTaskPictures(final Task task, final ResultCallback callback) {
        if (task != null) {
            // The status is changed on the caller's thread, before the upload thread starts, so
            // the caller sees TS_HANDING right after this call returns.
            task.taskStatue = Task.TaskStatue.TS_HANDING;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The request is keyed by the task's local id and the TASK type; the same
                    // request object is used for registering and for removing the callback.
                    FileNetRequest request = new FileNetRequest();
                    request.id = task.getId();
                    request.type = FileNetRequest.FileSendType.TASK;
                    // The LinkedHashSet keeps attachment order and drops FileInfo entries that
                    // compare equal. Attachments are kept only when their info bytes, read as a
                    // String in the default charset, equal "picture" and their value parses to a
                    // FileInfo.
                    Set<FileInfo> fileInfos = new LinkedHashSet<FileInfo>();

                    List<Attachment> attachments = task.attachments;
                    if (attachments != null) {
                        for (Attachment attachment : attachments) {
                            if (attachment.attachInfo != null && new String(attachment.attachInfo).equals("picture")) {
                                AttachmentConverter converter = new AttachmentConverter();
                                FileInfo info = converter.parsePictureBytes(attachment.attachValue);
                                if (info != null)
                                    fileInfos.add(info);
                            }
                        }
                    }
                    // The callback is registered before upload starts, so an early result is not
                    // missed. It unregisters itself on the first result of any kind, so at most
                    // one outcome reaches the caller. A status other than SUCCESS or FAILED, or a
                    // result of another type, reaches nobody.
                    FileNetService.getInstance().registerCallback(request, new FileSendCallback() {

                        @Override
                        public void onResult(Object result) {
                            FileNetService.getInstance().removeCallback(request, this);
                            if (result instanceof FileNetResult.FileNetResultItem) {
                                FileNetResult.FileNetResultItem item = (FileNetResult.FileNetResultItem) result;
                                if (item.status == FileNetStatus.SUCCESS) {
                                    CallbackResult<Task> callbackResult = new CallbackResult<Task>();
                                    if (item.data != null) {
                                        // On success the upload result carries the updated Task.
                                        // On failure it carries an Integer error code. A null
                                        // payload in either case is reported as an invalid
                                        // response.
                                        callbackResult.data = (Task) item.data;
                                        callback.onResult(callbackResult);
                                    } else {
                                        CallbackUtils.invalidResponseCallback(callback);
                                    }
                                } else if (item.status == FileNetStatus.FAILED) {
                                    if (item.data != null) {
                                        CallbackUtils.errorCallback(callback, (Integer) item.data);
                                    } else {
                                        CallbackUtils.invalidResponseCallback(callback);
                                    }
                                }
                            }
                        }
                    });
                    FileNetService.getInstance().upload(fileInfos, task);
                }
            }).start();
        }
    }

    /**
     * Creates the task on the server from a background task and then updates the local database.
     * For a child task, only the stored parent is changed: the new child's serverId is appended to
     * its childTaskIds. A task with no parent is saved itself.
     */
    public static void createTaskWithParent(final Task task, final ResultCallback callback) {

        new BackgroundTask() {

            @Override
            public void doWork() {
                TaskNetApi.createTask(task, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            CallbackUtils.errorCallback(callback, result.errorCode);
                        } else {
                            Task t = (Task) result.data;

                            if (t != null) {
                                try {
                                    // A parentServerId above zero marks a child task. If the
                                    // parent is not stored locally, nothing is saved for this
                                    // creation.
                                    if (t.parentServerId > 0) {
                                        // 持久化父任务。
                                        Task parent = TaskDaoImpl.instance.queryByServerId(t.parentServerId);
                                        if (parent != null) {
                                            if (parent.childTaskIds == null) {
                                                parent.childTaskIds = new ArrayList<Long>();
                                            }
                                            parent.childTaskIds.add(t.serverId);

                                            TaskDaoImpl.instance.saveTask(parent, parent.getId());
                                        }
                                    } else {
                                        TaskDaoImpl.instance.saveTask(t, t.getId());
                                    }
                                } catch (SQLException e) {
                                    // A database failure is only printed; the caller still gets
                                    // the server's success result below.
                                    e.printStackTrace();
                                }
                            }
                            callback.onResult(result);
                        }
                    }
                });
            }

        }.start();

    }

    /**
     * Runs on the calling thread. The query result, possibly null, is passed straight to
     * TaskVoFactory.create.
     */
    public static TaskVo getTaskVo(long taskId) {
        Task task = new TaskDaoImpl().queryByServerId(taskId);
        return TaskVo.TaskVoFactory.create(task);
    }

    public static Task getTask(long serverId) {
        return new TaskDaoImpl().queryByServerId(serverId);
    }

    /**
     * On Honeycomb and later, the loader runs on THREAD_POOL_EXECUTOR, so several loaders can run
     * at once instead of queuing on the serial default executor. The loader is returned so the
     * caller can cancel it.
     */
    public static TaskVoLoader loadTaskVoAsync(long id, final ResultCallback callback, boolean loadById) {
        TaskVoLoader loader = new TaskVoLoader(callback, loadById);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        } else {
            loader.execute(id);
        }
        return loader;
    }

    /**
     * 拿服务器上最新的任务(已加载卡片里的联系人)，数据拿到后会自动保存，并且会回调
     *
     * @param taskId
     *            任务的serverId
     */
    public static void refreshTaskFromNet(final long taskId, final ResultCallback callback, boolean other) {

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                TaskDaoImpl cacheDao = new TaskDaoImpl();
                Task localTask = cacheDao.queryByServerId(taskId);

                try {
                    // The stored version is sent with the request so the server can omit an
                    // unchanged task. Version 0 is sent when the task is not stored locally.
                    int version = 0;
                    if (localTask != null)
                        version = localTask.version;
                    TaskNetApi.fetchTaskDetail(taskId, version, new ResultCallback() {

                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            if (result.isError) {
                                CallbackUtils.errorCallback(callback, result.errorCode);
                            } else {
                                CallbackResult<TaskVo> taskResult = new CallbackResult<TaskVo>();
                                TaskNetResult netResult = (TaskNetResult) result.data;

                                List<TaskVo> allTasks;
                                // 没有更新的任务时用本地的任务，子任务仍取自返回的 otherTasks
                                Task mainTask = netResult.task != null ? netResult.task : localTask;
                                // If neither the server nor the database has the main task, the
                                // callback receives a null list, even when otherTasks is not
                                // empty.
                                if (mainTask != null) {
                                    allTasks = new LinkedList<TaskVo>();
                                    allTasks.add(TaskVo.TaskVoFactory.create(mainTask));
                                    if (netResult.otherTasks != null) {
                                        allTasks.addAll(TaskVo.TaskVoFactory.create(netResult.otherTasks));
                                    }
                                } else {
                                    allTasks = null;
                                }

                                // Times only the contact-filling loop, in nanoseconds, for the log
                                // entry below.
                                long start = System.nanoTime();

                                if (allTasks != null) {
                                    // A single batch query loads every creator, principal and
                                    // member contact of all tasks. The loop then matches each
                                    // person against that list in memory instead of querying once
                                    // per person.
                                    List<Contact> contacts = loadContactsForTasks(allTasks);
                                    // 遍历任务，拿serverId去联系人列表中查找对应的联系人，
                                    // 头像标签为空的才补上头像、名字等数据
                                    for (TaskVo taskVo : allTasks) {
                                        // Only people whose label is null or empty are
                                        // overwritten, so labels the server already supplied are
                                        // kept. The creator's lookup is wrapped so that a failure
                                        // for one task does not stop the loop.
                                        if (taskVo.creator != null && (taskVo.creator.lable == null || taskVo.creator.lable.equals(""))) {
                                            try {
                                                Contact contact = findContactById(contacts, taskVo.creator.serverId);
                                                if (contact != null) {
                                                    taskVo.creator.lable = contact.thumbLabel;
                                                    taskVo.creator.name = contact.name;
                                                    taskVo.creator.isDelete = contact.isDelete;
                                                }
                                            } catch (Exception e) {
                                                AppLogger.log("MissionService", "getTaskFromNet" + e.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                        if (taskVo.principals != null && taskVo.principals.size() > 0) {
                                            for (SimpleContact simpleContact : taskVo.principals) {
                                                if (simpleContact.lable == null || simpleContact.lable.equals("")) {
                                                    Contact contact = null;
                                                    try {
                                                        contact = findContactById(contacts, simpleContact.serverId);
                                                        if (contact != null) {
                                                            simpleContact.lable = contact.thumbLabel;
                                                            simpleContact.name = contact.name;
                                                            simpleContact.isDelete = contact.isDelete;
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        if (taskVo.memberContacts != null && taskVo.memberContacts.size() > 0) {
                                            for (SimpleContact simpleContact : taskVo.memberContacts) {
                                                if (simpleContact.lable == null || simpleContact.lable.equals("")) {
                                                    Contact contact = null;
                                                    try {
                                                        contact = findContactById(contacts, simpleContact.serverId);
                                                        if (contact != null) {
                                                            simpleContact.lable = contact.thumbLabel;
                                                            simpleContact.name = contact.name;
                                                            simpleContact.isDelete = contact.isDelete;
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }

                                AppLogger.log("MissionService", "total time :" + (System.nanoTime() - start));

                                // Only the main task from the server is saved. Child tasks in
                                // otherTasks and a main task taken from the local copy are not
                                // written back.
                                if (netResult.task != null) {
                                    try {
                                        TaskDaoImpl.instance.saveTask(netResult.task, netResult.task.serverId);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }

                                taskResult.list = allTasks;
                                callback.onResult(taskResult);
                            }
                        }

                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }

            }
        };

        if (other) {
            new BackgroundTask() {

                @Override
                public void doWork() {

                    runnable.run();
                }
            }.start();
        } else {
            runnable.run();
        }

    }

    /**
     * Stores the first contact as the only head contact and the rest as members. Example: [a,b,c]
     * gives head [a] and members [b,c]. The size check guarantees subList(0, 1) is valid. A null
     * or empty list starts no background work.
     */
    public static void splitTaskContacts(final long serverId, final List<SimpleContact> contacts) {
        if (contacts != null && contacts.size() > 0) {
            new BackgroundTask() {

                @Override
                public void doWork() {
                    TaskDaoImpl cacheDao = new TaskDaoImpl();
                    Task task = cacheDao.queryByServerId(serverId);
                    if (task != null) {
                        task.headContacts = contacts.subList(0, 1);
                        task.memberContacts = contacts.subList(1, contacts.size());
                        try {
                            TaskDaoImpl.instance.saveTask(task, task.getId());
                        } catch (SQLException e) {

                            e.printStackTrace();
                        }
                    }
                }

            }.start();
        }
    }

    /**
     * Works the same way as uploadTaskPictures but does not change the task status, and on success
     * delivers a Long from the upload result instead of a Task. The task must be non-null, because
     * its id and attachments are read without a check.
     */
    public static void uploadTaskPicturesForId(final Task task, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                FileNetRequest request = new FileNetRequest();
                request.id = task.getId();
                request.type = FileNetRequest.FileSendType.TASK;
                Set<FileInfo> fileInfos = new LinkedHashSet<FileInfo>();

                List<Attachment> attachments = task.attachments;
                if (attachments != null) {
                    for (Attachment attachment : attachments) {
                        if (attachment.attachInfo != null && new String(attachment.attachInfo).equals("picture")) {
                            AttachmentConverter converter = new AttachmentConverter();
                            FileInfo info = converter.parsePictureBytes(attachment.attachValue);
                            if (info != null)
                                fileInfos.add(info);
                        }
                    }
                }
                FileNetService.getInstance().registerCallback(request, new FileSendCallback() {

                    @Override
                    public void onResult(Object result) {
                        FileNetService.getInstance().removeCallback(request, this);
                        if (result instanceof FileNetResult.FileNetResultItem) {
                            FileNetResult.FileNetResultItem resultItem = (FileNetResult.FileNetResultItem) result;
                            if (resultItem.status == FileNetStatus.SUCCESS) {
                                CallbackResult<Long> callbackResult = new CallbackResult<Long>();
                                if (resultItem.data != null) {
                                    callbackResult.data = (Long) resultItem.data;
                                    callback.onResult(callbackResult);
                                } else {
                                    CallbackUtils.invalidResponseCallback(callback);
                                }
                            } else if (resultItem.status == FileNetStatus.FAILED) {
                                if (resultItem.data != null) {
                                    CallbackUtils.errorCallback(callback, (Integer) resultItem.data);
                                } else {
                                    CallbackUtils.invalidResponseCallback(callback);
                                }
                            }
                        }
                    }
                });
                FileNetService.getInstance().upload(fileInfos, task);
            }
        }).start();
    }

    /**
     * Sends the changed fields to the server. On success, the new version returned by the server
     * is written into the caller's task object, and the stored copy is updated. Only top-level
     * tasks (parentServerId <= 0) update the stored copy. The caller's callback receives the
     * server result unchanged.
     */
    public static void updateTaskFields(final Task task, final ResultCallback callback) {
        new BackgroundTask() {

            @Override
            public void doWork() {
                TaskNetApi.updateTask(task, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            CallbackUtils.errorCallback(callback, result.errorCode);
                        } else {
                            // 因为成功后，返回的是version
                            if (result.data != null && task.parentServerId <= 0) {
                                Long version = (Long) result.data;
                                // The Long version is narrowed to an int; the stored copy gets the
                                // same value below.
                                task.version = (int) version.longValue();
                                try {
                                    TaskDaoImpl cacheDao = new TaskDaoImpl();
                                    Task localTask = cacheDao.queryByServerId(task.serverId);
                                    // 更新本地数据
                                    if (localTask != null) {
                                        // ctrl lists the names of the changed fields, and only
                                        // those fields are copied onto the stored row. A field not
                                        // listed keeps its stored value, even if the caller's task
                                        // holds a different one. ctrl must be non-null.
                                        if (task.ctrl.contains(Task.TaskField.ATTR.name())) {
                                            localTask.attachments = task.attachments;
                                        }
                                        if (task.ctrl.contains(Task.TaskField.CONTENT.name())) {
                                            localTask.taskContent = task.taskContent;
                                        }
                                        if (task.ctrl.contains(Task.TaskField.DEADLINE.name())) {
                                            localTask.deadTime = task.deadTime;
                                        }
                                        if (task.ctrl.contains(Task.TaskField.HEAD.name())) {
                                            localTask.headContacts = task.headContacts;
                                        }
                                        if (task.ctrl.contains(Task.TaskField.MEMBER.name())) {
                                            localTask.memberContacts = task.memberContacts;
                                        }

                                        localTask.version = task.version;
                                        TaskDaoImpl.instance.saveTask(localTask, localTask.serverId);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.onResult(result);
                        }
                    }
                });
            }

        }.start();
    }

    /**
     * Deletes one task on the server and then locally, together with its related rows. Server
     * errors are forwarded unchanged. A local delete failure replaces the server result with a
     * database-error callback.
     */
    public static void deleteTask(final long taskId, final ResultCallback callback) {

        new BackgroundTask() {

            @Override
            public void doWork() {
                final ArrayList<Long> ids = new ArrayList<Long>();
                ids.add(taskId);
                TaskNetApi.deleteTasks(ids, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (!result.isError) {
                            if (result.list == null) {
                                try {
                                    // 不出错且没有返回出错的id时，就当做删除完成
                                    TaskDaoImpl.instance.deleteTasksWithRelated(ids);
                                } catch (SQLException e) {

                                    e.printStackTrace();
                                    CallbackUtils.sqlExceptionErrorCallback(callback);
                                    return;
                                }
                            }
                        }

                        callback.onResult(result);
                    }
                });
            }
        }.start();
    }

    /**
     * Marks the task finished on the server and then copies finishId, status and finish time onto
     * the stored row. A completion event is recorded in the pending-event cache even if saving the
     * row fails. If the server returns no data, the stored row is left unchanged.
     */
    public static void finishTask(final long taskId, final ResultCallback callback) {
        new BackgroundTask() {

            @Override
            public void doWork() {

                TaskNetApi.finishTask(taskId, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            callback.onResult(result);
                        } else {
                            if (result.data != null) {
                                TaskFinishResult data = (TaskFinishResult) result.data;
                                TaskDaoImpl cacheDao = new TaskDaoImpl();
                                Task localTask = cacheDao.queryByServerId(taskId);
                                if (localTask != null) {
                                    localTask.finishId = data.finishId;
                                    localTask.taskStatue = data.taskStatue;
                                    localTask.finishTime = data.finishTime;
                                    try {
                                        TaskDaoImpl.instance.saveTask(localTask, localTask.id);
                                    } catch (SQLException e) {

                                        e.printStackTrace();
                                    }
                                    
                                    UnTreatEventCache.addMissionCompleteEvent(MoaApplication.getInstance(), localTask.serverId, 
                                            localTask.taskContent, localTask.finishTime, localTask.finishId, localTask.version);
                                }

                            }
                            callback.onResult(result);
                        }

                    }
                });
            }

        }.start();
    }

    /**
     * Sends the finish request and returns. The outcome goes to a TaskCallback tagged with the
     * task id and ActionCodes.TASK_FINISH instead of to a caller, so the request can be told apart
     * from other task actions.
     */
    public static void sendTaskFinishRequest(final long taskId) {
        final TaskCallback taskCallback = new TaskCallback();
        taskCallback.taskId = taskId;
        taskCallback.localId = ActionCodes.TASK_FINISH;
        new BackgroundTask() {

            @Override
            public void doWork() {
                TaskNetApi.sendFinish(taskId, taskCallback);
            }

        }.start();
    }

    /**
     * Copies only the new status from the server result onto the stored row, then removes any
     * pending event for the task. The callback gets the server result whether or not the save
     * succeeded.
     */
    public static void updateTaskStatus(final long taskId, final ResultCallback callback) {
        new BackgroundTask() {

            @Override
            public void doWork() {

                TaskNetApi.updateTaskStatus(taskId, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            callback.onResult(result);
                        } else {
                            if (result.data != null) {
                                TaskFinishResult data = (TaskFinishResult) result.data;
                                TaskDaoImpl cacheDao = new TaskDaoImpl();
                                Task localTask = cacheDao.queryByServerId(taskId);
                                if (localTask != null) {
                                    localTask.taskStatue = data.taskStatue;
                                    try {
                                        TaskDaoImpl.instance.saveTask(localTask, localTask.getId());
                                    } catch (SQLException e) {

                                        e.printStackTrace();
                                    }
                                    
                                    UnTreatEventCache.removeMissionEvent(MoaApplication.getInstance(), localTask.serverId);
                                }

                            }
                            callback.onResult(result);
                        }

                    }
                });
            }

        }.start();
    }

    /**
     * Works the same way as sendTaskFinishRequest, but sends a delete tagged with
     * ActionCodes.TASK_DELETE.
     */
    public static void sendTaskDeleteRequest(final long taskId) {
        final TaskCallback taskCallback = new TaskCallback();
        taskCallback.taskId = taskId;
        taskCallback.localId = ActionCodes.TASK_DELETE;
        new BackgroundTask() {

            @Override
            public void doWork() {
                TaskNetApi.sendDelete(taskId, taskCallback);
            }

        }.start();
    }

    /**
     * After the server removes the member, the whole local task and its related rows are deleted,
     * not only the member entry. The task stays deleted locally until the next refresh from the
     * server brings it back.
     */
    public static void deleteTaskMember(final long taskId, final long memberId, final ResultCallback callback) {

        new BackgroundTask() {

            @Override
            public void doWork() {

                TaskNetApi.deleteMember(taskId, memberId, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (!result.isError) {
                            try {
                                // 不出错的情况下，就当做删除完成
                                List<Long> ids = new ArrayList<Long>();
                                ids.add(taskId);
                                TaskDaoImpl.instance.deleteTasksWithRelated(ids);
                            } catch (SQLException e) {

                                e.printStackTrace();
                                CallbackUtils.sqlExceptionErrorCallback(callback);
                                return;
                            }

                        }

                        callback.onResult(result);
                    }
                });
            }
        }.start();
    }

    /**
     * The contacts are converted to SimpleContact on the worker thread, and the caller's callback
     * goes straight to the API with no local database update.
     */
    public static void addTaskMembers(final long id, final List<Contact> contacts, final ContactOperationOptions options, final ResultCallback callback) {
        new BackgroundTask() {
            @Override
            public void doWork() {
                TaskNetApi.addTaskMembers(id, SimpleContact.SimpleContactFactory.create(contacts), options, callback);
            }

        }.start();
    }

    public static void addTaskMember(final long taskId, final Contact c, final ContactOperationOptions options, final ResultCallback callback) {
        new BackgroundTask() {
            @Override
            public void doWork() {
                SimpleContact sc = new SimpleContact(c);
                TaskNetApi.addTaskMember(taskId, sc, options, callback);
            }

        }.start();
    }

    /**
     * Returns the error code written by the callback. It stays 0 when the callback has not run by
     * the time addTaskMember returns. The one-element array lets the anonymous callback write to a
     * value that this method can read.
     */
    public static int addTaskMemberSync(final long taskId, final Contact c, final ContactOperationOptions options) {
        final int[] errcode = new int[] { 0 };

        SimpleContact sc = new SimpleContact(c);
        TaskNetApi.addTaskMember(taskId, sc, options, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                errcode[0] = result.errorCode;
            }
        });

        return errcode[0];
    }

    /**
     *
     * @param id
     *            任务ServerId
     */
    public static long getTaskGroupId(long id) {
        // Starts at -1 and is overwritten only by a successful callback that has data. The value
        // read at return is whatever fetchTaskGroup's callback stored before fetchTaskGroup
        // returned.
        final long[] groupIds = new long[1];
        groupIds[0] = -1;
        fetchTaskGroup(id, new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (!result.isError) {
                    if (result.data != null) {
                        Long groupId = (Long) result.data;
                        groupIds[0] = groupId;
                    }
                }
            }
        });
        return groupIds[0];
    }

    /**
     * Runs a sync request for the stored task, saves the task the server returns, and reports its
     * groupId as a Long. A task that is not stored locally gives TASK_NOT_EXIST without any
     * network call. A successful sync with no data never calls the callback.
     */
    public static void fetchTaskGroup(final long id, final ResultCallback callback) {
        TaskDaoImpl cacheDao = new TaskDaoImpl();
        Task task = cacheDao.queryByServerId(id);
        if (task == null) {
            CallbackUtils.errorCallback(callback, ErrorCodes.TASK_NOT_EXIST);
        } else {
            try {
                TaskNetApi.syncTask(task, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            CallbackUtils.errorCallback(callback, result.errorCode);
                        } else {
                            if (result.data != null) {
                                Task task = (Task) result.data;
                                // 更新本地的任务信息
                                try {
                                    TaskDaoImpl.instance.saveTask(task, task.id);
                                } catch (SQLException e) {

                                    e.printStackTrace();
                                }
                                CallbackResult<Long> callbackResult = new CallbackResult<Long>();
                                callbackResult.data = task.groupId;
                                callback.onResult(callbackResult);
                            }
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                CallbackUtils.sqlExceptionErrorCallback(callback);
            }
        }
    }

    /**
     * Starts a TaskListLoader with the id as its only parameter; id 0 selects the root list. The
     * executor choice is the same as in loadTaskVoAsync.
     */
    public static TaskListLoader loadTaskList(long id, int filterType, SendingCallback sendingCallback) {
        TaskListLoader loader = new TaskListLoader(filterType, sendingCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        } else {
            loader.execute(id);
        }
        return loader;
    }

    /**
     * 拿服务器上最新的任务(已加载卡片),数据拿到后会自动保存，并且会回调
     *
     * @param taskId
     *            主任务的serverId
     * @param filter
     *            过滤条件
     */
    public static void queryTasks(List<Task> originTasks, final long taskId, final int loadType, PB_TaskFilter filter, final ResultCallback callback) {

        // The cast to TaskListResult is unchecked. Every answer, success or error, goes through
        // handleTaskSyncResult, which saves the changes before calling the caller's callback.
        TaskNetApi.queryTaskList(filter, loadType, taskId, originTasks, new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                handleTaskSyncResult((CallbackResult<TaskListResult>) result, callback);
            }
        });
    }

    /**
     * 特定条件搜索
     */
    public static void queryTasksWithFilter(List<Task> originTasks, final long taskId, PB_TaskFilter filter, final int loadType,
            final ResultCallback callback) {
        queryTasks(originTasks, taskId, loadType, filter, callback);
    }

    /**
     * 默认条件搜索
     */
    public static void queryTasksByType(List<Task> originTasks, long taskId, int loadType, ResultCallback callback) {
        // The filter for the default list always uses list_type 0 and sort_type 1. Callers who
        // need other values use queryTasksWithFilter.
        PB_TaskFilter filter = new PB_TaskFilter();
        filter.list_type = 0;
        filter.sort_type = 1;
        queryTasks(originTasks, taskId, loadType, filter, callback);
    }

    /**
     * 网络任务数据回馈并保存
     */
    public static void handleTaskListResult(CallbackResult<TaskListResult> result, final ResultCallback callback) {
        if (result.isError) {
            CallbackUtils.errorCallback(callback, result.errorCode);
        } else {
            CallbackResult<Task> netResult = new CallbackResult<Task>();
            TaskListResult taskNetResult = result.data;
            List<Task> tasks = new ArrayList<Task>();

            try {
                // 同步删除任务列表，将所有删除的任务，更新到本地
                if (taskNetResult.deletedIds != null && taskNetResult.deletedIds.size() > 0) {
                    TaskDaoImpl taskDao = new TaskDaoImpl();
                    taskDao.deleteTasksWithRelated(taskNetResult.deletedIds);
                }

                if (taskNetResult.successTasks != null && taskNetResult.successTasks.size() > 0) {
                    tasks.addAll(taskNetResult.successTasks);
                    
                    for (Task task : taskNetResult.successTasks) {
                        if (task != null && task.taskStatue == Task.TaskStatue.TS_FINISHED) {
                            UnTreatEventCache.addMissionCompleteEvent(MoaApplication.getInstance(), task.serverId, task.taskContent, 
                                    task.finishTime, task.finishId, task.version);
                        }
                    }
                }

                // updateTasks is called even when tasks is empty.
                TaskDaoImpl taskDao = new TaskDaoImpl();
                taskDao.updateTasks(tasks);

            } catch (Exception e) {
              //ignore
            }
            netResult.list = tasks;
            callback.onResult(netResult);
        }
    }
    
    /**
     * Handles a task-list answer from the network. On error, it triggers DataRefreshHelper.refresh
     * before passing the error on. On success, it brings creator contacts up to date, applies
     * deletions and saves, and sends a TaskVoBundle to the callback. A null callback or result
     * ends the call silently. successTasks and unfinishedTasks must be non-null, since both are
     * iterated directly.
     */
    public static void handleTaskSyncResult(CallbackResult<TaskListResult> result, final ResultCallback callback) {
        if (callback == null || result == null) {
            return;
        }
        
        if (result.isError) {
            DataRefreshHelper helper = new DataRefreshHelper();
            helper.refresh();
            CallbackUtils.errorCallback(callback, result.errorCode);
        } else {
            TaskListResult taskSyncResult = result.data;
            List<Long> deleteTaskSids = taskSyncResult.deletedIds;
            List<Task> successTasks = taskSyncResult.successTasks;
            List<Task> unfinishTasks = taskSyncResult.unfinishedTasks;
            
            // 同步所有创建者的联系人信息
            Set<Long> createPersonIds = new HashSet<Long>();
            for (Task task : successTasks) {
                if (task == null) {
                    continue;
                }
                
                SimpleContact createrPerson = task.createPerson;
                if (createrPerson == null) {
                    Log.e("MissionService", "task=" + task + " create person is null");
                    continue;
                }
                
                createPersonIds.add(createrPerson.serverId);
            }
            
            for (Task task : unfinishTasks) {
                if (task == null) {
                    continue;
                }
                
                SimpleContact createrPerson = task.createPerson;
                if (createrPerson == null) {
                    Log.e("MissionService", "task=" + task + " create person is null");
                    continue;
                }
                
                createPersonIds.add(createrPerson.serverId);
            }
            
            
            Log.i("MissionService", "sync contact:" + createPersonIds);
            ContactService.syncContacts(createPersonIds);
            
            // Labels and names are filled only after syncContacts, so getContact can read the
            // contacts that were just synced. Tasks with no creator are logged and skipped, not
            // dropped.
            for (Task task : unfinishTasks) {
                if (task == null) {
                    continue;
                }
                
                SimpleContact createrPerson = task.createPerson;
                if (createrPerson == null) {
                    Log.e("MissionService", "task=" + task + " create person is null");
                    continue;
                }
                
                Contact cp = ContactService.getContact(createrPerson.serverId);
                if (cp != null) {
                    createrPerson.lable = cp.thumbLabel;
                    createrPerson.name = cp.name;
                }
            }
            
            for (Task task : successTasks) {
                if (task == null) {
                    continue;
                }
                
                SimpleContact createrPerson = task.createPerson;
                if (createrPerson == null) {
                    Log.e("MissionService", "task=" + task + " create person is null");
                    continue;
                }
                
                Contact cp = ContactService.getContact(createrPerson.serverId);
                if (cp != null) {
                    createrPerson.lable = cp.thumbLabel;
                    createrPerson.name = cp.name;
                }
            }
            
            // 删除任务
            deleteTasksBySid(deleteTaskSids);
            // 保存成功完成任务
            saveTaskList(successTasks);
            // 保存未完成任务
            saveTaskList(unfinishTasks);
            
            
            TaskVoBundle out = new TaskVoBundle();
            
            out.successVos = new ArrayList<>();
            out.successVos.addAll(TaskVoConverter.convert(successTasks));
            
            out.unfinishedVos = new ArrayList<>();
            out.unfinishedVos.addAll(TaskVoConverter.convert(unfinishTasks));
            
            // The bundle always has three non-null lists; a null deletedIds from the server
            // becomes an empty list.
            out.deletedIds = new ArrayList<Long>();
            
            if (deleteTaskSids != null) {
                out.deletedIds.addAll(deleteTaskSids);
            }
            
            CallbackResult<TaskVoBundle> outResult = new CallbackResult<TaskVoBundle>();
            outResult.isError = false;
            outResult.data = out;
            
            callback.onResult(outResult);
        }
    }

    /**
     * Fetches one page of a task's contacts from firstResult onward. It syncs each distinct
     * contact and then attaches the cached Contact to each item, null when the contact is not
     * cached. On success the list must be non-null, since it is iterated without a check.
     */
    public static void fetchTaskDetails(long taskServerId, long positionCommId, int firstResult, final ResultCallback callback) {
        TaskNetApi.fetchTaskContacts(taskServerId, positionCommId, firstResult, new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    callback.onResult(result);
                } else {
                    // The double cast turns the generic result list into a list of TaskContactItem
                    // without a compiler error.
                    List<TaskContactItem> list = (List<TaskContactItem>) (List) result.list;
                    Set<Long> contactIds = new HashSet<Long>();
                    for(TaskContactItem item : list){
                        if(item != null){
                            if(item.simpleContact != null){
                                contactIds.add(item.simpleContact.serverId);
                            }
                        }
                    }
                    // 同步这些联系人
                    ContactService.syncContacts(contactIds);
                    
                    for(TaskContactItem item : list){
                        if(item != null && item.simpleContact != null){
                            Contact contact = ContactService.getContact(item.simpleContact.serverId);
                            if(contact != null){
                                item.simpleContact.lable = contact.thumbLabel;
                                item.simpleContact.name = contact.name;
                            }
                            // The contact is set even when it is null, so item.contact always
                            // reflects the cache lookup.
                            item.contact = contact;
                        }
                    }
                    CallbackResult<TaskContactItem> callbackResult = new CallbackResult<TaskContactItem>();
                    callbackResult.list = list;
                    callback.onResult(callbackResult);
                }
            }
        });
    }

    /**
     * 删除享有多个任务id的任务本地数据
     */
    public static void deleteTasksBySid(List<Long> ids) {

        if (ids == null) {
            ids = new ArrayList<Long>();
        }

        for (Long id : ids) {
            if (id != null) {
                Log.i("MissionService", "delete task sid [" + id + "]");
                try {
                    new TaskDaoImpl().removeById(Task.class, id);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存所有任务的本地数据
     */
    public static void saveTaskList(List<Task> tasks) {
        if (tasks == null) {
            tasks = new ArrayList<Task>();
        }

        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task == null) {
                it.remove();
            }
        }

        try {
            new TaskDaoImpl().updateTasks(tasks);
        } catch (SQLException e) {
            e.printStackTrace();
        } // 保存新任务到数据库
    }

    /**
     * With other set to true the work runs on a BackgroundTask. Otherwise it runs on the calling
     * thread.
     */
    public static void deleteTasksAsync(final List<Long> ids, final ResultCallback callback, boolean other) {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                deleteTasksOnServer(ids, callback);
            }
        };

        if (other) {
            new BackgroundTask() {

                @Override
                public void doWork() {
                    runnable.run();
                }
            }.start();
        } else {
            runnable.run();
        }
    }

    /**
     * Asks the server which of the given tasks still exist and in what version, applies its
     * deletions and updates locally, and then returns the stored rows for those ids. A database
     * failure at any step ends the call with a database-error callback.
     */
    public static void deleteTasksOnServer(final List<Long> ids, final ResultCallback callback) {
        // 入参为空时，直接返回成功
        if (ids == null || ids.size() <= 0) {
            callback.onResult(new CallbackResult<Long>());
            return;
        }

        List<Task> localTasks = new ArrayList<Task>();

        try {
            List<Task> list = new TaskDaoImpl().queryListByServerIds(ids);
            if (list != null) {
                localTasks.addAll(list);
            }
        } catch (SQLException e) {
            CallbackUtils.sqlExceptionErrorCallback(callback);

            AppLogger.log("MissionService", Log.getStackTraceString(e));
            return;
        }

        // 不在本地的任务id
        List<Long> localIds = new LinkedList<Long>(ids);

        List<KeyValueVo> syncTasks = new ArrayList<KeyValueVo>();
        if (localTasks != null) {
            for (Task task : localTasks) {
                KeyValueVo kv = new KeyValueVo();
                kv.key = task.serverId;
                kv.value = task.version;

                if (localIds.remove(Long.valueOf(task.serverId))) {

                }
                syncTasks.add(kv);
            }
        }

        for (Long localId : localIds) {
            // 不在本地的任务，版本号传0，让服务器判断是否不存在或者已删除
            KeyValueVo kv = new KeyValueVo();
            kv.key = localId;
            kv.value = 0;
            syncTasks.add(kv);
        }

        TaskNetApi.syncTasks(syncTasks, new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    CallbackUtils.errorCallback(callback, result.errorCode);
                } else {

                    TaskSyncResult syncResult = (TaskSyncResult) result.data;
                    if (syncResult.deletedIds != null && syncResult.deletedIds.size() > 0) {
                        try {
                            // Server-side deletions are applied with deleteTasksByIds, so the
                            // related-data cleanup used by deleteTask does not happen here.
                            TaskDaoImpl.instance.deleteTasksByIds(syncResult.deletedIds);
                        } catch (SQLException e) {
                            CallbackUtils.sqlExceptionErrorCallback(callback);
                            AppLogger.log("MissionService", Log.getStackTraceString(e));
                            return;
                        }
                    }

                    if (syncResult.updatedTasks != null) {
                        try {
                            TaskDaoImpl.instance.updateTasks(syncResult.updatedTasks);
                        } catch (SQLException e) {
                            CallbackUtils.sqlExceptionErrorCallback(callback);

                            AppLogger.log("MissionService", Log.getStackTraceString(e));
                            return;
                        }
                    }

                    // 同步过了，从本地任务里，拿一份最新的返回回来
                    List<Task> newTaskList = null;
                    try {
                        // The rows are read again after the sync, so the callback sees the final
                        // stored state. Deleted tasks are absent, and tasks that were never stored
                        // appear only if the server sent them as updates.
                        newTaskList = TaskDaoImpl.instance.queryListByServerIds(ids);
                    } catch (SQLException e) {
                        CallbackUtils.sqlExceptionErrorCallback(callback);

                        AppLogger.log("MissionService", Log.getStackTraceString(e));
                        return;
                    }

                    CallbackResult<Task> callbackResults = new CallbackResult<Task>();
                    callbackResults.list = newTaskList;
                    callback.onResult(callbackResults);
                }
            }
        });
    }

    /**
     * Fetches the task from the server only when it is not stored locally or its stored version
     * differs from the given one. A matching version returns without calling the callback. A null
     * callback or a non-positive id also returns at once.
     */
    public static void refreshTask(final int version, final long taskId, final ResultCallback callback) {
        if (callback == null || taskId <= 0) {
            return;
        }

        
        TaskDaoImpl cacheDao = new TaskDaoImpl();
        final Task localTask = cacheDao.queryByServerId(taskId);
        
        // The stored version is sent, not the given one, so the server compares against what the
        // database actually holds.
        int localVersion = (localTask == null) ? 0 : localTask.version;
        
        if(localTask == null || localTask.version != version){
            try {
                TaskNetApi.fetchTaskDetail(taskId, localVersion, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            
                            // When the server says the task does not exist or was deleted, the
                            // local task, its pending event and any cached group chat are removed.
                            // Then an ACTION_UNFINISH_TASK_CHANGES broadcast with only the task
                            // sid is posted. Other errors are forwarded without local changes.
                            if (result.errorCode == ErrorCodes.TASK_NOT_EXIST || result.errorCode == ErrorCodes.TASK_DELETED) {
                                //本地群的把数据抹掉
                                int count = 0;
                                if (localTask != null) {
                                    Set<Long> s = new HashSet<Long>();
                                    s.add(localTask.groupId);
                                    try {
                                        count = new GroupChatMessageDao().countByIds(s);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (count > 0) {
                                    Group group = new Group();
                                    group.serverId = localTask.groupId;
                                    group.type = GroupType.JOB_RELATED;
                                    
                                    new MessageCacheService().removeGroupCache(group);
                                }
                                
                                List<Long> ids = new ArrayList<Long>();
                                ids.add(taskId);
                                try {
                                    new TaskDaoImpl().deleteTasksWithRelated(ids);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                UnTreatEventCache.removeMissionEvent(MoaApplication.getInstance(), taskId);
                                
                                MoaApplication.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(BroadcastActions.ACTION_UNFINISH_TASK_CHANGES);
                                        intent.putExtra(BroadcastActions.EXTRA_TASK_SID, taskId);
                                        MoaApplication.getInstance().sendBroadcast(intent);
                                    }
                                });
                            }
                            CallbackUtils.errorCallback(callback, result.errorCode);
                        } else {
                            CallbackResult<Task> taskResult = new CallbackResult<Task>();
                            TaskNetResult netResult = (TaskNetResult) result.data;

                            List<Task> tasks = new ArrayList<Task>();
                            List<Task> others = new ArrayList<Task>();
                            ContactDao conatctDao = new ContactDao();
                            try {
                                if (netResult.task != null) {
                                    // 更新事件信息
                                    if (netResult.task.taskStatue == Task.TaskStatue.TS_FINISHED) {
                                        UnTreatEventCache.addMissionCompleteEvent(MoaApplication.getInstance(), netResult.task.serverId, 
                                                netResult.task.taskContent, netResult.task.finishTime, 
                                                netResult.task.finishId, netResult.task.version);
                                    } else if (netResult.task.taskStatue == Task.TaskStatue.TS_HANDING) {
                                        if (localTask != null) {
                                            if (localTask.taskStatue == Task.TaskStatue.TS_FINISHED) {
                                                UnTreatEventCache.removeMissionEvent(MoaApplication.getInstance(), netResult.task.serverId);
                                            }
                                        }
                                    }
                                    // tasks holds only the main task, which is saved and returned
                                    // to the callback. others also holds child tasks and is used
                                    // only for the broadcast.
                                    tasks.add(netResult.task);
                                    others.add(netResult.task);
                                    
                                    //任务创建人 
                                    if (netResult.task.createPerson != null) {
                                        List<SimpleContact> tempList = new ArrayList<SimpleContact>();
                                        tempList.add(netResult.task.createPerson);
                                        fillContactNames(tempList);
                                    }
                                    
                                    //任务的各级联系人
                                    fillContactNames(netResult.task.headContacts);
                                    fillContactNames(netResult.task.memberContacts);
                                }

                                if (netResult.otherTasks != null && netResult.otherTasks.size() > 0) {
                                    others.addAll(netResult.otherTasks);
                                    //任务的各级联系人
                                    for(Task t : netResult.otherTasks){
                                        if(t != null){
                                            //创建人
                                            List<SimpleContact> tempList = new ArrayList<SimpleContact>();
                                            tempList.add(t.createPerson);
                                            fillContactNames(tempList);
                                            fillContactNames(t.headContacts);
                                            fillContactNames(t.memberContacts);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                
                            }
                            
                            // Saving and the callback happen even if filling names threw part of
                            // the way through, because the exception above is swallowed.
                            saveTaskList(tasks);
                            taskResult.list = tasks;
                            callback.onResult(taskResult);
                            
                            // The cast requires TaskVoFactory.create to return an ArrayList, since
                            // putParcelableArrayListExtra takes that type.
                            ArrayList<TaskVo> vos = (ArrayList<TaskVo>)TaskVo.TaskVoFactory.create(others);
                            final ArrayList<TaskVo> voList = vos;
                            
                            // Broadcasts are sent through the main-thread handler; the intent
                            // carries the task sid and the converted task list.
                            MoaApplication.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(BroadcastActions.ACTION_UNFINISH_TASK_CHANGES);
                                    intent.putExtra(BroadcastActions.EXTRA_TASK_SID, taskId);
                                    intent.putParcelableArrayListExtra(BroadcastActions.EXTRA_TASK_VO, voList);
                                    MoaApplication.getInstance().sendBroadcast(intent);
                                }
                            });
                        }
                    }

                });

            } catch (IOException e) {
                e.printStackTrace();
                CallbackUtils.sqlExceptionErrorCallback(callback);
            }

            new BackgroundTask() {

                @Override
                public void doWork() {

                }
            }.start();
        }
    }
    
    /**
     * Looks up each non-null contact in ContactDao, one query per entry, and copies the label and
     * name when a row is found. It does not copy the delete flag. A null or empty list does
     * nothing, and any exception is swallowed.
     */
    private static void fillContactNames(List<SimpleContact> list){
        try {
            ContactDao dao = new ContactDao();
            if (list != null && list.size() > 0) {
                for (SimpleContact sc : list) {
                    if (sc != null) {
                        Contact contact = dao.queryByServerId(sc.serverId);
                        if(contact != null){
                            sc.lable = contact.thumbLabel;
                            sc.name = contact.name;
                        }
                    }
                }
            }
        } catch(Exception e){
            
        }
    }

    /**
     * Collects the server ids of creators, principals and members from all tasks. The HashSet
     * dedupes them before one queryByIds call. An empty input or a failed query gives the empty
     * list created at the start.
     */
    private static List<Contact> loadContactsForTasks(List<TaskVo> allTasks) {
        List<Contact> result = new ArrayList<Contact>();
        // 检测参数合法性
        if (!CollectionUtils.isNotEmpty(allTasks)) {
            return result;
        }

        try {
            ContactDao cCaceDao = new ContactDao();
            List<Long> ids = new ArrayList<Long>();
            for (TaskVo t : allTasks) {
                if (t != null) {
                    if (t.creator != null) {
                        ids.add(t.creator.serverId);
                    }

                    if (CollectionUtils.isNotEmpty(t.principals)) {
                        for (SimpleContact sc : t.principals) {
                            if (sc != null) {
                                ids.add(sc.serverId);
                            }
                        }
                    }

                    if (CollectionUtils.isNotEmpty(t.memberContacts)) {
                        for (SimpleContact sc : t.memberContacts) {
                            if (sc != null) {
                                ids.add(sc.serverId);
                            }
                        }
                    }
                }
            }

            result = cCaceDao.queryByIds(new HashSet<Long>(ids));

        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    /**
     * Looks up a contact by building a probe Contact that holds only the serverId and calling
     * indexOf. This finds a match only if Contact.equals compares serverId. Returns null for an
     * empty list or no match.
     */
    private static Contact findContactById(List<Contact> contacts, long id) {
        Contact result = null;
        if (CollectionUtils.isNotEmpty(contacts)) {
            Contact c = new Contact();
            c.serverId = id;
            int index = contacts.indexOf(c);
            if (CollectionUtils.isValidIndex(contacts, index)) {
                result = contacts.get(index);
            }
        }

        return result;
    }

    /**
     * Returns the task rule from the personal configure cache when its JSON is present. Otherwise
     * it calls onStart and fetches the rule from the server, caching it as JSON before returning.
     * onStart is called only on the network path, and a failure to save the cache is ignored. A
     * null callback starts nothing.
     */
    public static void loadTaskRule(final LoadCallback callback) {
        if (callback == null)
            return;

        new BackgroundTask() {

            @Override
            public void doWork() {
                PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.TASK_RULE, "");
                if (configure == null || TextUtils.isEmpty(configure.configureJson)) {
                    callback.onStart();
                    TaskNetApi.fetchRule(new ResultCallback() {

                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            if (!result.isError) {
                                TaskRule rule = new TaskRule();
                                // The server sends the rule as a bare Integer, which is wrapped in
                                // a TaskRule so that the cache and both callback paths hold the
                                // same type.
                                rule.taskRule = (Integer) result.data;
                                Gson gson = new Gson();
                                try {
                                    PersonalConfigureService.save(ConfigureModule.TASK_RULE, gson.toJson(rule));
                                } catch (Exception e) {
                                }
                                
                                CallbackResult<TaskRule> callbackResult = new CallbackResult<TaskRule>();
                                callbackResult.data = rule;
                                callback.onResult(callbackResult);
                            }else{
                                callback.onResult(result);
                            }
                        }

                    });
                } else {
                    Gson gson = new Gson();
                    TaskRule tr = gson.fromJson(configure.configureJson, TaskRule.class);
        
                    CallbackResult<TaskRule> callbackResult = new CallbackResult<TaskRule>();
                    callbackResult.data = tr;
                    callback.onResult(callbackResult);
                }

            }
        }.start();

    }

    /**
     * Saves the rule on the server first and writes it to the local cache only after success, so a
     * failed request leaves the cached rule unchanged. The callback always gets the server result.
     * A null rule or callback returns without any call.
     */
    public static void saveTaskRule(final TaskRule rule, final ResultCallback callback) {

        if (rule == null || callback == null) {
            return;
        }

        new BackgroundTask() {

            @Override
            public void doWork() {
                TaskNetApi.saveRule(rule, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (!result.isError) {
                            Gson gson = new Gson();
                            try {
                                PersonalConfigureService.save(ConfigureModule.TASK_RULE, gson.toJson(rule));
                            } catch (Exception e) {
                            }
                        }
                        callback.onResult(result);
                    }

                });
            }
        }.start();

    }

    /**
     * Returns true if pik matches the serverId of any head contact or member contact. The creator
     * is not checked, and a null task or null contact lists count as no match.
     */
    public static boolean isTaskMember(Task task, long pik) {
        if (task == null) {
            return false;
        }

        if (task.headContacts != null) {
            for (SimpleContact m : task.headContacts) {
                if (m.serverId == pik) {
                    return true;
                }
            }
        }
        
        if (task.memberContacts != null) {
            for (SimpleContact m : task.memberContacts) {
                if (m.serverId == pik) {
                    return true;
                }
            }
        }
        return false;
    }
}
