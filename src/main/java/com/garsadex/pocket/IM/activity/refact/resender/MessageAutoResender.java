/*
 * Keeps failed chat messages queued for resending, and persists each one as a configure record
 * keyed by type and id so it survives restarts. addTask runs on a single-thread executor: it sends
 * messages that have no id yet, saves the record, drops duplicates, and calls resendNext while no
 * task is busy. resendNext hands every pending task to the worker pool on WIFI, or only the newest
 * one otherwise. busy, currentTask and currentResend mark the running work until clearRunning or
 * stopAll resets them. ResendLoader, started by startLoading, reads the saved records back and
 * queues unsent messages through addTask again.
 */
package com.garsadex.pocket.IM.activity.refact.resender;

import android.util.Log;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.refact.sender.GroupMessageSender;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.MessageSender;
import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupMessageDao;
import com.garsadex.pocket.IM.cache.ImDao;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.serialize.ObjectSerializer;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述：自动发送消息帮助类
 */
public class MessageAutoResender {
    /**
     * Created lazily by getInstance and dropped by stopAll, so the next getInstance after a stop
     * builds a fresh object with new executors and empty queues.
     */
    private static MessageAutoResender instance;

    //当前是否正在运行任务
    private boolean busy = false;
    /**
     * A fixed pool of one thread, so tasks handed over together still run one after another; it is
     * re-created when found shut down.
     */
    private ExecutorService parallelExecutor = Executors.newFixedThreadPool(1);
    /**
     * Runs addTask bodies in submission order, so the checks and changes they make to pendingTasks
     * never overlap.
     */
    private ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    //等待重发的任务集合
    private List<ResendTask> pendingTasks = new CopyOnWriteArrayList<ResendTask>();
    /**
     * Task being sent on a non-WIFI network; addTask compares against it to reject a duplicate.
     */
    public ResendTask currentTask;
    // 使用parallel 执行器时候的 加载启动 任务
    private BaseResendTask currentResend;

    // 使用parallel 执行器时, 执行时的 附属执行任务
    private List<WifiResendTask> wifiRunningTasks = new ArrayList<WifiResendTask>();

    /**
     * 绑定的消息发送状态的监听器
     */
    private SendCallback sendListener;
    /**
     * Contact or Group of the open chat, compared in checkIfCallback; any other object matches
     * nothing.
     */
    private Object chatTarget;

    private MessageAutoResender() {

    }

    public static MessageAutoResender getInstance() {
        if (null == instance) {
            instance = new MessageAutoResender();
        }
        return instance;
    }

    public void startLoading() {
        ResendLoader resendLoader = new ResendLoader();
        // A shut-down pool cannot accept work, so it is replaced first.
        if (parallelExecutor.isShutdown())
            parallelExecutor = Executors.newFixedThreadPool(1);
        parallelExecutor.execute(resendLoader);
    }

    public void stopAll() {
        AppLogger.log("MessageAutoResender", "退出登录,停止所有请求");

        // shutdownNow interrupts running work and discards queued work; the in-flight tasks are
        // also flagged cancelled below.
        if (!parallelExecutor.isShutdown())
            parallelExecutor.shutdownNow();
        if (!serialExecutor.isShutdown())
            serialExecutor.shutdownNow();
        instance = null;
        if (currentTask != null) {
            currentTask.cancelled = true;
        }
        currentTask = null;
        busy = false;
        if (currentResend != null) {
            currentResend.cancelled = true;
        }
        currentResend = null;
        pendingTasks.clear();
    }

    public void setSendListener(SendCallback listener) {
        AppLogger.log("MessageAutoResender", "自动发送绑定界面监听器:" + listener);
        this.sendListener = listener;
        // Pending tasks take the new listener too, while tasks already handed to the pool keep the
        // listener they had.
        for (ResendTask task : pendingTasks) {
            task.listener = listener;
        }
    }

    public void setChatTarget(Object target) {
        chatTarget = target;
    }


    public boolean checkIfCallback(IMBaseChatMessage message) {
        boolean flag = false;
        // Only user messages are checked against a Contact; every other message is cast to
        // IMGroupChatMessage and matched by group. For example, a user message while a Group chat
        // is open gives false.
        if (message instanceof IMUserChatMessage) {
            IMUserChatMessage chatMessage = (IMUserChatMessage) message;
            if (chatTarget instanceof Contact) {
                flag = ((Contact) chatTarget).equals(chatMessage.to);
            }
        } else {
            IMGroupChatMessage groupChatMessage = (IMGroupChatMessage) message;
            if (chatTarget instanceof Group) {
                flag = ((Group) chatTarget).equals(groupChatMessage.group);
            }
        }
        return flag;
    }

    /**
     * 解除绑定的发送消息监听器
     */
    public void clearSendListener() {
        AppLogger.log("MessageAutoResender", "自动发送解除绑定界面监听器");
        //清除，等待队列
        for (ResendTask task : pendingTasks) {
            task.listener = null;
        }
        sendListener = null;
    }

    public void submitRunnable(Runnable runnable) {
        // A resend task becomes currentResend and takes the bound listener when one exists; with
        // none bound it keeps its own.
        if (runnable instanceof BaseResendTask) {
            currentResend = (BaseResendTask) runnable;
            if (sendListener != null) {
                currentResend.listener = sendListener;
            }

        }
        parallelExecutor.execute(runnable);
    }

    /**
     * Resetting busy lets the next addTask call resendNext again.
     */
    public void clearRunning() {
        AppLogger.log("MessageAutoResender", "清空running:" + currentTask);
        currentResend = null;
        currentTask = null;
        busy = false;
    }

    /**
     * Returns at once; the work runs later on serialExecutor.
     */
    public synchronized void addTask(final ResendTask task) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 持久化需要重发的消息
                ResendPersistence persistence = new ResendPersistence();
                Gson gson = new Gson();
                // A message whose id is not positive is sent first through the matching sender.
                // The listener is cast to ImStateCallback, so it must be one or null.
                if (task.request instanceof ImMessageHolder) {
                    if (((ImMessageHolder) task.request).message.id <= 0) {
                        MessageSender sender = new MessageSender();
                        sender.send((ImMessageHolder) task.request, (ImStateCallback) task.listener);
                    }
                    // Record type 1 marks a user message and 2 a group message; ResendLoader reads
                    // them back by the same rule.
                    persistence.msgType = 1;
                    persistence.msgId = ((ImMessageHolder) task.request).message.id;
                } else {
                    if (((GroupMsgRequest) task.request).message.id <= 0) {
                        GroupMessageSender sender = new GroupMessageSender();
                        sender.send((GroupMsgRequest) task.request, (ImStateCallback) task.listener);
                    }
                    persistence.msgType = 2;
                    persistence.msgId = ((GroupMsgRequest) task.request).message.id;
                }
                String json = gson.toJson(persistence);
                try {
                    // The key takes a form such as "1-42" for user message 42, so repeated adds of
                    // one message use the same key; a SQLException is only printed, and the task
                    // is still queued.
                    PersonalConfigureService.save(ConfigureModule.RESEND_MESSAGE, json, persistence.msgType + "-" + persistence.msgId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                AppLogger.log("MessageAutoResender", "当前存在任务:" + pendingTasks +
                        " 添加的任务是否在多个里面运行:" + isRunningInWifi((BaseResendTask) task) +
                        "  \n添加任务:" + task +
                        " 正在运行的任务:" + currentTask);
                if (CollectionUtils.isNotEmpty(wifiRunningTasks)) {

                    AppLogger.log("MessageAutoResender", "当前正在运行的 wifi情况下的 任务:" + wifiRunningTasks);
                }
                //若任务未重复
                if (!pendingTasks.contains(task) && !task.equals(currentTask) && !isRunningInWifi((BaseResendTask) task)) {
                    //加入待重发任务队列
                    pendingTasks.add(task);
                } else
                    AppLogger.log("MessageAutoResender", "任务已存在,不重复添加。");

                //若当前已无任务在运行
                if (!busy) {
                    //直接执行重发
                    resendNext();
                }
            }
        });

    }


    /**
     * 发送失败的消息交给自动重发：记下它并排队重发，网络恢复（重新登录）后 startLoading 会再取出来
     */
    public void addFailedMessage(IMBaseChatMessage message, SendCallback listener) {
        // Only user and group messages are queued; any other kind is ignored.
        if (message instanceof IMUserChatMessage) {
            ImMessageHolder holder = new ImMessageHolder();
            holder.message = (IMUserChatMessage) message;
            addTask(new ResendTask(holder, listener));
        } else if (message instanceof IMGroupChatMessage) {
            GroupMsgRequest request = new GroupMsgRequest();
            request.message = (IMGroupChatMessage) message;
            addTask(new ResendTask(request, listener));
        }
    }

    /**
     * 判断任务 是否 在wifi任务中
     */
    public boolean isRunningInWifi(BaseResendTask resendTask) {
        // Membership is tested with equals on the WIFI task list; an empty list gives false.
        boolean exist = false;
        if (CollectionUtils.isNotEmpty(wifiRunningTasks)) {
            if (wifiRunningTasks.contains(resendTask)) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * 停止自动重发此消息
     */
    public void removeWifiTask(ImMessageHolder outgoingMessage) {
        if (null != wifiRunningTasks) {
            // Removes only the first task whose request equals the holder; breaking right after
            // the removal keeps the ArrayList iteration from failing on its next step.
            for (WifiResendTask wifiTask : wifiRunningTasks) {
                if (wifiTask.request.equals(outgoingMessage)) {
                    wifiRunningTasks.remove(wifiTask);
                    break;
                }
            }
        }
    }


    public void resendNext() {
        if (parallelExecutor.isShutdown()) {
            parallelExecutor = Executors.newFixedThreadPool(1);
        }
        // Only the network type "WIFI" takes the batch path; any other value, including no
        // network, sends a single task.
        String state = AndroidUtils.getNetworkType(MoaApplication.getInstance());
        if ("WIFI".equals(state)) {
            AppLogger.log("MessageAutoResender", "wifi ，并行发送. 发送一堆任务:" + pendingTasks);
            // Each pending task is wrapped in a new WifiResendTask with the same request and
            // listener, queued on the pool, and recorded in wifiRunningTasks; the list is cleared
            // once all have been handed over.
            for (ResendTask task : pendingTasks) {
                WifiResendTask resendTask = new WifiResendTask(task.request, task.listener);
                busy = true;
                parallelExecutor.execute(resendTask);
                wifiRunningTasks.add(resendTask);
            }
            pendingTasks.clear();
        } else {
            if (CollectionUtils.isNotEmpty(pendingTasks)) {
                // The newest task goes first: pending [A, B, C] sends C and leaves [A, B].
                ResendTask task = pendingTasks.get(pendingTasks.size() - 1);
                busy = true;
                pendingTasks.remove(pendingTasks.size() - 1);
                currentTask = task;
                // The original ResendTask runs here, not a WifiResendTask, so it is tracked as
                // currentTask and not in wifiRunningTasks. It runs with the listener the chat bound.
                submitRunnable(task);
                AppLogger.log("MessageAutoResender", "非 wifi ，线性发送. 开始发送任务:" + task);
            } else {
                // Nothing is left, so the running markers are cleared.
                currentTask = null;
                busy = false;
            }
        }
    }


    /**
     * Restores persisted resend records: each saved message that is still unsent is queued again
     * with no listener, and each one already sent has its record deleted.
     */
    public static class ResendLoader implements Runnable {

        private ImDao userDao;
        private GroupMessageDao groupDao;

        /**
         * Fetches the shared DAO instance on each call and caches it in the field.
         */
        public ChatMessageDao getUserDao() {
            userDao = ChatMessageDao.INSTANCE;
            return (ChatMessageDao) userDao;
        }

        public GroupChatMessageDao getGroupDao() {
            groupDao = GroupChatMessageDao.GroupMessageCounter;
            return (GroupChatMessageDao) groupDao;
        }

        @Override
        public void run() {
            List<PersonalConfigure> configures = PersonalConfigureService.getList(ConfigureModule.RESEND_MESSAGE);
            if (CollectionUtils.isNotEmpty(configures)) {
                AppLogger.log("MessageAutoResender", "获得需要重发的 消息：" + configures);
            }

            // A null list ends the run; an empty one just skips the loop.
            if (null == configures) {
                return;
            }

            Gson gson = new Gson();
            for (PersonalConfigure configure : configures) {
                try {
                    // Each record is handled in its own try, so a bad record is logged and the
                    // rest still run.
                    ResendPersistence persistence = gson.fromJson(configure.configureJson, ResendPersistence.class);
                    if (null != persistence) {
                        IMBaseChatMessage message;
                        if (persistence.msgType == 1) {
                            message = getUserDao().queryById(persistence.msgId);
                        } else {
                            // A group message loaded without a group gets it looked up by its
                            // server id.
                            message = getGroupDao().queryById(persistence.msgId);
                            if (((IMGroupChatMessage) message).group == null) {
                                ((IMGroupChatMessage) message).group = new GroupManager().getGroup(((IMGroupChatMessage) message).groupServerId);
                            }
                        }
                        List<IMChatContent> contents = new ArrayList<IMChatContent>();
                        {
                            // The stored blob may hold either content class; entries of the old
                            // model class are converted to the current IMChatContent.
                            @SuppressWarnings("unchecked")
                            List<com.garsadex.pocket.model.pojo.IMChatContent> contentList = (List<com.garsadex.pocket.model.pojo.IMChatContent>) ObjectSerializer.deserialize(message.chatContentBlob);
                            if (null == contentList) {
                                // This skips only this record; later records are still
                                // queued in this run.
                                continue;
                            }

                            // Used only as the converter for old-model entries.
                            com.garsadex.pocket.model.pojo.IMChatContent oldType = new com.garsadex.pocket.model.pojo.IMChatContent();
                            for (int i = 0; i < contentList.size(); i++) {
                                Object content = contentList.get(i);
                                // 如果是旧的 model.pojo.IMChatContent 格式
                                if (content instanceof com.garsadex.pocket.model.pojo.IMChatContent) {
                                    IMChatContent tmp = oldType.model_IMChatContentTo_im_ImChatContent(((com.garsadex.pocket.model.pojo.IMChatContent) content));
                                    contents.add(tmp);
                                } else {
                                    contents.add(((IMChatContent) content));
                                }
                            }
                        }

                        message.contents = contents;
                        // Anything not SUCCESS is queued again; a message already sent only needs
                        // its record removed.
                        if (message.sendStatus != SendStatus.SUCCESS) {
                            AppLogger.log("MessageAutoResender", "将需要重发的任务压入任务栈:" + message);
                            if (message instanceof IMUserChatMessage) {
                                ImMessageHolder holder = new ImMessageHolder();
                                // Timestamp 0 and a null listener; setSendListener attaches a
                                // chat's listener to such tasks while they are pending.
                                holder.timestamp = 0;
                                holder.message = (IMUserChatMessage) message;
                                ResendTask task = new ResendTask(holder, null);
                                MessageAutoResender.getInstance().addTask(task);
                            } else {
                                GroupMsgRequest request = new GroupMsgRequest();
                                request.timestamp = 0;
                                request.message = (IMGroupChatMessage) message;
                                ResendTask task = new ResendTask(request, null);
                                MessageAutoResender.getInstance().addTask(task);
                            }

                        } else {
                            PersonalConfigureService.delete(configure.getId());
                        }
                    }

                } catch (Exception e) {
                    // Catches JSON, database and cast failures for this record alone.
                    AppLogger.log("MessageAutoResender", "消息解析异常,configure:" + configure.configureJson + Log.getStackTraceString(e));
                }
            }


        }

    }

}
