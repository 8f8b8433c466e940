/*
 * Loads the contents of one cloud folder on a background AsyncTask, first from the local store and
 * then, unless told to stay local, from the network, and pushes each stage to a
 * CloudOperationCallback view on the main thread. The public load methods funnel into executeLoad,
 * which cancels the running task and starts a PageLoadTask with the page time as its only
 * parameter, so the shared task field holds at most one live load. PageLoadTask queries
 * CloudService in doInBackground and publishes the local list through onProgressUpdate for
 * first-page loads. It then hands the final LoadResult, built by the buildResult helpers, to
 * deliverResult on the main thread.
 */
package com.garsadex.pocket.cloud.activity.presenter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.garsadex.pocket.cloud.activity.listener.CloudOperationCallback;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下级分页加载或者非分页加载的公共presenter，主要用于支持“上下级文件夹”功能的加载
 * <p/>
 * 分页加载过程包括：<br>
 * 1、从本地分页加载列表、数据显示到界面上<br>
 * 2、从网络分页获取数据、数据显示到界面上（基于本次加载的本地结果）<br>
 * <p/>
 * 非分页加载过程包括：<br>
 * 1、从本地加载（所有）列表、数据显示到界面上<br>
 * 2、从网络加载（所有）列表、数据显示到界面上（覆盖第1步）<br>
 */
public class CloudLoadPresenter {
    /**
     * The most recent load. Each new load cancels the task held here before replacing it, and
     * BaseLoadTask.onCancelled compares itself against this field to tell a superseded task from
     * one stopped through cancelTask.
     */
    protected BaseLoadTask task;
    /**
     * Context used to show the progress spinner while the view's list is empty.
     */
    protected Activity activity;
    /**
     * Receives every stage of a load on the main thread: appended local items, network
     * replacements, later-page results and error codes.
     */
    protected CloudOperationCallback view;
    /**
     * 当前加载的上级id(目录id)
     */
    protected int parentId = -1;

    public CloudLoadPresenter(Activity activity, CloudOperationCallback view) {
        this.activity = activity;
        this.view = view;
        parentId = -1;
    }

    /**
     * 加载文件夹中的内容，由子类实现
     *
     * @param includeRoot 是否只加载本地数据
     * @param pid         传给加载任务的参数
     */
    public void loadFolder(boolean includeRoot, long pid) {
    }

    /**
     * 分页加载上一个适配器最后一项的下一页内容(分页加载列表)
     *
     * @param pid         要加载内容的文件夹id
     * @param localOnly   为true时只加载本地数据，不进行网络加载
     * @param type        要加载内容的类型
     * @param pageTime    分页上一页最后一项的时间
     * @param allScan     是否加载全部(即使是分页加载的方法，也是支持加载全部内容的)
     * @param hideProgress 为true时不显示加载中的进度条
     */
    public void loadPage(long pid, boolean localOnly, Cloud.CloudType type, long pageTime, boolean allScan, boolean hideProgress) {
        // 默认加载全部类型的文件
        executeLoad(pid, localOnly, type, pageTime, allScan, CloudService.DEFAULT_FLAG, hideProgress);
    }


    /**
     * 加载上一页最后一项的下一页的内容
     *
     * @param parent      要加载内容的文件夹
     * @param localOnly   为true时只加载本地数据，不进行网络加载
     * @param type        要加载内容的类型
     * @param pageTime    分页开始的时间
     * @param allScan     是否加载全部
     * @param queryFlag   查询的flag
     * @param hideProgress 为true时不显示加载中的进度条
     */
    public void loadPageFor(CloudLineVo parent, boolean localOnly, Cloud.CloudType type, long pageTime, boolean allScan, int queryFlag, boolean hideProgress) {
        // parent must be non-null; only its id is used, so this call behaves like executeLoad with
        // parent.id.
        long pid = parent.id;
        executeLoad(pid, localOnly, type, pageTime, allScan, queryFlag, hideProgress);
    }

    /**
     * 加载上一页最后一项的下一页的内容(公共)
     *
     * @param pid         要加载内容的文件夹id
     * @param localOnly   为true时只加载本地数据，不进行网络加载
     * @param type        要加载内容的类型
     * @param pageTime    分页开始的时间
     * @param allScan     是否加载全部
     * @param queryFlag   查询的flag
     * @param hideProgress 为true时不显示加载中的进度条
     */
    public void executeLoad(long pid, boolean localOnly, Cloud.CloudType type, long pageTime, boolean allScan,
                            int queryFlag, boolean hideProgress) {
        // Cancelling the running task first keeps an older request's result from reaching the view
        // after this one starts. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
        // so its final result is dropped, and cancel(true) also interrupts its background thread.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        // localOnly is passed on to the task: true skips the network step.
        task = new PageLoadTask(localOnly, pid, type, allScan, queryFlag, hideProgress);
        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so the
        // thread pool lets this load start without waiting behind other AsyncTasks. Older releases
        // have no executeOnExecutor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // pageTime travels as the task's single Long parameter and arrives as params[0] in
            // loadData.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageTime);
        } else {
            task.execute(pageTime);
        }
    }

    /**
     * @param errorCode   错误代码
     * @param fromNetWork 是否是网络加载结果
     * @param pid         当前回调的上级id
     * @param pageTime    分页时间
     * @return 构造的失败回调对象
     */
    public LoadResult buildResult(int errorCode, boolean fromNetWork, long pid, long pageTime) {
        // Failure result: data stays unset, isError is true, and fromNetwork records which stage
        // failed, so deliverResult only reports errorCode through onCloudChanged.
        LoadResult result = new LoadResult();
        result.isError = true;
        result.errorCode = errorCode;
        result.fromNetwork = fromNetWork;
        result.parentId = pid;
        result.pageTime = pageTime;
        return result;
    }

    /**
     * Success result without a selected item; it passes null as selectItem to buildResultFull.
     */
    public <T> LoadResult<T> buildResultWithData(boolean fromNetwork, T data, long pid, long pageTime, T extra) {
        return buildResultFull(fromNetwork, data, pid, pageTime, extra, null);
    }


    /**
     * @param list      回调的结果内容
     * @param pid       当前回调的上级id
     * @param pageTime  分页时间
     * @param errorCode 错误代码
     * @return 构造的回调对象
     */
    public <T> LoadResult<T> buildResultCached(T list, long pid, long pageTime, int errorCode) {
        // Used when a later page fails on the network. The local page becomes data, marked
        // fromNetwork, with the network errorCode attached. isError is not assigned here, and
        // deliverResult's paging branch passes data and errorCode to onCloudListLoaded, then calls
        // onCloudChanged for a nonzero code.
        LoadResult result = new LoadResult();
        result.data = list;
        result.parentId = pid;
        result.fromNetwork = true;
        result.pageTime = pageTime;
        result.errorCode = errorCode;
        return result;

    }

    /**
     * 构造presenter对view的回调对象
     *
     * @param fromNetwork 是否是网络加载的结果
     * @param data        回调的结果对象
     * @param pid         当前回调的上级id
     * @param pageTime    分页时间
     * @param extra       附加数据
     * @param selectItem  选中的对象
     * @return 构造的回调对象
     */
    public <T> LoadResult<T> buildResultFull(boolean fromNetwork, T data, long pid, long pageTime, T extra, Object selectItem) {
        // selectItem is stored as selectedItem; CloudMainPresenter uses it to carry the personal
        // folder to the view.
        LoadResult<T> result = new LoadResult<>();
        result.fromNetwork = fromNetwork;
        result.data = data;
        result.parentId = pid;
        result.extra = extra;
        result.pageTime = pageTime;
        result.selectedItem = selectItem;
        return result;
    }

    /**
     * True while the latest load has not yet delivered its result to the view.
     */
    public boolean isLoading() {
        // Also false right after cancelTask, even while the background thread is still winding
        // down, because isCancelled turns true at once.
        return task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    public void cancelTask() {
        // Unlike executeLoad, this leaves the field pointing at the cancelled task, so that task's
        // onCancelled still sees task == this and dismisses the spinner.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    /**
     * 加载任务的基类
     */
    protected abstract class BaseLoadTask extends
            AsyncTask<Long, LoadResult<List<CloudLineVo>>, LoadResult<List<CloudLineVo>>> {

        /**
         * Example: executeLoad cancels task A and assigns task B before A's onCancelled runs on
         * the main thread, so A sees task == B and leaves B's spinner alone.
         */
        @Override
        protected void onCancelled() {
            // Close a spinner left by the local step unless a newer load has taken over.
            if (task == this) {
                ProgressUtils.dismissProgress();
            }
        }
    }

    /**
     * Loads one page of folderId, or the whole folder with fetchAll. It runs the local query,
     * optionally publishes that result early, then runs a network query seeded with the local
     * items.
     */
    protected class PageLoadTask extends BaseLoadTask {
        /**
         * Not assigned by the constructor, so it stays 0 and every query below falls back to a
         * page size of 15.
         */
        private int pageSize;
        private long folderId;
        /**
         * Stays ALL when the constructor receives a null category.
         */
        private Cloud.CloudType category = Cloud.CloudType.ALL;
        private boolean localOnly;
        private boolean fetchAll;
        private int queryFlags = CloudService.DEFAULT_FLAG;
        private boolean hideProgress;

        public PageLoadTask(boolean localOnly, long folderId, Cloud.CloudType category, boolean fetchAll, int queryFlags, boolean hideProgress) {
            this.localOnly = localOnly;
            this.folderId = folderId;
            if (category != null) {
                // 传入null时使用默认的全部类型
                this.category = category;
            }
            this.queryFlags = queryFlags;
            this.fetchAll = fetchAll;
            this.hideProgress = hideProgress;
        }

        @Override
        protected LoadResult<List<CloudLineVo>> doInBackground(Long... params) {
            return loadData(params);
        }

        protected LoadResult<List<CloudLineVo>> loadData(Long... params) {
            // An execute call without arguments yields a null result.
            if (params.length <= 0) {
                return null;
            }

            Long pageTime = params[0];
            // A null or zero time means a first-page load; any positive time means a follow-on
            // page.
            if (pageTime == null) {
                pageTime = 0l;
            }
            CloudLineVo lastItem = null;
            // 分页加载时取当前列表的最后一项
            if (pageTime > 0) {
                // For a follow-on page, the last item the view currently holds is the cursor
                // passed to both queries. With an empty list, lastItem stays null.
                List<CloudLineVo> datas = view.getSelectedItems();
                if (CollectionUtils.isNotEmpty(datas)) {
                    // 找到最后一个
                    lastItem = datas.get(datas.size() - 1);
                }
            }

            AppLogger.log("CloudCommonPresenter", "[云盘] 开始加载:" + folderId + "  分页开始时间:" + pageTime);
            CallbackResult<List<CloudLineVo>> localVoList;
            // DEFAULT_FLAG (4096) is the value loadPage passes and the field default; it selects the plain query.
            // Any other flag uses the ByFlag variant with queryFlags.
            if (queryFlags == CloudService.DEFAULT_FLAG) {
                // 从本地获取文件夹下的列表
                localVoList = CloudService.queryLocalList(fetchAll, category, folderId, lastItem, pageSize > 0 ? pageSize : 15);
            } else {
                localVoList = CloudService.queryLocalListByFlag(fetchAll, category, folderId, lastItem, pageSize > 0 ? pageSize : 15, queryFlags);
            }
            boolean isFromNet = false;
            // A local failure ends the load before any network call, reported with fromNetwork
            // false.
            if (localVoList.isError) {
                return buildResult(localVoList.errorCode, isFromNet, folderId, pageTime);
            }
            List<CloudLineVo> localVos = localVoList.data;
            AppLogger.log("CloudCommonPresenter", "[云盘] 数据本地加载:" + localVos + " 当前请求pid:" + folderId);
            // Local-only loads end here with fromNetwork false. deliverResult then appends them
            // with onItemsAdded for a first page, or passes them to onCloudListLoaded for later
            // pages.
            if (localOnly) {
                return buildResultWithData(isFromNet, localVos, folderId, pageTime, null);
            }
            // 当加载下一页的时候，不更新界面
            if (pageTime <= 0) {
                // First-page local results reach the view at once through onProgressUpdate while
                // the network query runs. Later pages reach the view only once, through
                // deliverResult.
                publishProgress(buildResultWithData(isFromNet, localVos, folderId, pageTime, null));
            }
            CallbackResult<List<CloudLineVo>> webVoList;
            // The network query gets the local list plus the same cursor and page size, so both
            // stages describe the same page.
            if (queryFlags == CloudService.DEFAULT_FLAG) {
                // 网络加载指定类型的文件
                webVoList = CloudService.queryRemoteList(folderId, category, lastItem, pageSize > 0 ? pageSize : 15, localVos);
            } else {
                // 网络加载指定类型的文件
                webVoList = CloudService.queryRemoteListByFlag(folderId, category, lastItem, pageSize > 0 ? pageSize : 15, localVos, queryFlags);
            }
            // Both failure shapes below are marked fromNetwork, since the failing stage is the
            // network one.
            if (webVoList.isError) {
                isFromNet = true;
                if (pageTime > 0)
                // 如果是分页，如果网络加载失败的时候，直接显示 本地分页数据结果
                {
                    // Example: with pageTime 1500 and a failed network call, the local page is
                    // returned together with the error code rather than as an error, so the next
                    // page still appears.
                    return buildResultCached(localVos, folderId, pageTime, webVoList.errorCode);
                }
                // On a first page the local items were already published, so this error result
                // only adds an onCloudChanged call and the published list stays.
                return buildResult(webVoList.errorCode, isFromNet, folderId, pageTime);
            }
            List cloudVos = webVoList.data;
            isFromNet = true;
            AppLogger.log("CloudCommonPresenter", "[云盘] 网络加载:" + cloudVos + " 当前请求pid:" + folderId);
            List removeList = new ArrayList<>();
            removeList.addAll(cloudVos);
            // deliverResult uses the network list to replace a first page, or passes it to
            // onCloudListLoaded for later pages.
            return buildResultWithData(isFromNet, cloudVos, folderId, pageTime, null);
        }

        @Override
        protected void onProgressUpdate(LoadResult<List<CloudLineVo>>... values) {
            bindLocalData(values);
        }

        protected void bindLocalData(LoadResult<List<CloudLineVo>>... values) {
            // Guards against an empty or null progress value; loadData publishes a single non-null
            // result.
            if (values.length <= 0 || values[0] == null) {
                return;
            }
            LoadResult<List<CloudLineVo>> result = values[0];
            AppLogger.log("CloudCommonPresenter", "[云盘] 本地加载数据绑定要界面:" + result.data);
            // Items are appended before the spinner check, so the emptiness test sees the view's
            // items after binding.
            view.onItemsAdded(result.parentId, result.data);
            // Local items are bound but the list is still empty: keep a spinner up while the
            // network step runs, unless hideProgress is set.
            if (!CollectionUtils.isNotEmpty(view.getSelectedItems()) && !hideProgress) {
                ProgressUtils.showProgress(activity, 0);
            } else {
                ProgressUtils.dismissProgress();
            }
        }

        @Override
        protected void onPostExecute(LoadResult<List<CloudLineVo>> result) {
            deliverResult(result);
        }

        protected void deliverResult(LoadResult<List<CloudLineVo>> result) {
            // The spinner is dismissed first on every path, including errors.
            ProgressUtils.dismissProgress();
            if (result.isError) {
                // 加载出错
                view.onCloudChanged(result.parentId, result.pageTime, result.errorCode);
            } else {
                AppLogger.log("CloudCommonPresenter", "云盘数据网络加载以return方式回调到界面上, isnet:" + result.fromNetwork + "  datas:" + result.data);
                // A first page either replaces the view's items with the network list, passing
                // extra along, or appends a local-only list.
                if (result.pageTime <= 0) {
                    if (result.fromNetwork) {
                        view.onItemsReplaced(result.parentId, result.data, result.extra);
                    } else {
                        view.onItemsAdded(result.parentId, result.data);
                    }

                } else {

                    // In the non-error branch, later pages always go through onCloudListLoaded,
                    // including the cached local page whose errorCode comes from the failed
                    // network call.
                    view.onCloudListLoaded(result.parentId, result.pageTime, result.data, result.errorCode);
                    if (result.errorCode != 0) {
                        // 分页加载出错
                        view.onCloudChanged(result.parentId, result.pageTime, result.errorCode);
                    }
                }
            }
        }
    }
}
