/*
 * Lazily creates one registry that holds a TaskManager for each kind of work, each with its own
 * worker thread and fixed pool. The first getInstance call builds the common, file, log, IM and
 * network managers together, starting five worker threads and pools of 2, 2, 1, 1 and 5 threads.
 * The batch file manager is built only on demand by getBatchFileManager. It is rebuilt whenever it
 * is absent or shut down, so callers can shut it down after a batch and get a fresh one next time.
 */
package com.garsadex.pocket.utils.task;

/**
 * 任务注册器
 * <ul>
 * <li>注册公共任务管理器，共享线程资源</li>
 * <li>注册文件上传管理器，线程资源固定为2</li>
 * <li>注册批量文件上传管理器，线程资源为3</li>
 * <li>注册Log管理器，线程资源1</li>
 * <li>注册IM管理器，线程资源1</li>
 * <li>注册NetRequest管理器，线程资源5</li>
 * </ul>
 * 
 */
public class TaskRegistry {
    private static TaskManager commonManager = null;
    private static TaskManager fileManager = null;
    private static TaskManager logManager = null;
    private static TaskManager imManager = null;
    private static TaskManager netRequestManager = null;

    private static TaskRegistry instance = null;

    private TaskManager batchFileManager = null;

    /**
     * This runs only on the first getInstance call, and these five managers are not rebuilt
     * afterwards.
     */
    private TaskRegistry() {
        initCommonManager();
        initFileManager();
        initLogManager();
        initImManager();
        initNetRequestManager();
    }

    public static TaskRegistry getInstance() {
        if (instance == null) {
            instance = new TaskRegistry();
        }
        return instance;
    }

    private void initFileManager() {
        TaskManager.TaskOptions options = new TaskManager.TaskOptions();
        options.poolSize = 2;
        fileManager = TaskManager.create("file", options);
    }

    public void initBatchFileManager() {
        TaskManager.TaskOptions options = new TaskManager.TaskOptions();
        options.poolSize = 3;
        // Each call replaces the held reference with a new 3-thread manager; any earlier manager
        // is not shut down here.
        batchFileManager = TaskManager.create("batch_file_upload", options);
    }

    private void initCommonManager() {
        TaskManager.TaskOptions options = new TaskManager.TaskOptions();
        options.poolSize = 2;
        commonManager = TaskManager.create("common", options);
    }

    private void initLogManager() {
        TaskManager.TaskOptions options = new TaskManager.TaskOptions();
        options.poolSize = 1;
        logManager = TaskManager.create("log", options);
    }

    private void initImManager() {
        TaskManager.TaskOptions options = new TaskManager.TaskOptions();
        options.poolSize = 1;
        imManager = TaskManager.create("IM", options);
    }

    private void initNetRequestManager() {
        TaskManager.TaskOptions options = new TaskManager.TaskOptions();
        options.poolSize = 5;
        netRequestManager = TaskManager.create("net_request", options);
    }

    public TaskManager getCommonManager() {
        return commonManager;
    }

    public TaskManager getFileManager() {
        return fileManager;
    }

    public TaskManager getLogManager() {
        return logManager;
    }

    public TaskManager getImManager() {
        return imManager;
    }

    public TaskManager getNetRequestManager() {
        return netRequestManager;
    }

    public TaskManager getBatchFileManager() {
        // isStopped becomes true only after shutdown, so a running manager is reused across calls.
        if (batchFileManager == null || batchFileManager.isStopped())
            initBatchFileManager();
        return batchFileManager;
    }

}
