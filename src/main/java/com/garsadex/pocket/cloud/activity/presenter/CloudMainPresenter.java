/*
 * Loads the cloud root list and folds the personal folder's children into it, reusing
 * CloudLoadPresenter's task field, result builders and spinner handling. loadFolder starts a
 * MainLoadTask for folder id 1. Its background step reads the root from local storage and, only
 * when that is empty, from the network, then replaces the personal folder entry with that folder's
 * local children and then its network children. Intermediate local lists reach the view through
 * publishProgress and bindLocalData. The final result carries the personal folder as selectedItem
 * and goes through deliverResult, which clears the selection before binding a local result.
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
 * 云盘主页面数据加载presenter , 解决界面的加载和展示逻辑
 *
 */
public class CloudMainPresenter extends CloudLoadPresenter {

    public CloudMainPresenter(Activity activity, CloudOperationCallback view) {
        super(activity, view);
    }

    /**
     * @param loacalOnly 是否只在本地查询数据
     * @param parentId   作为分页时间传给加载任务
     */
    @Override
    public void loadFolder(boolean loacalOnly, long parentId) {
        // Uses the same cancel-then-replace rule as executeLoad, so a new root load also
        // supersedes any running page load.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        // 加载顶级文件列表，上级id固定传1
        task = new MainLoadTask(loacalOnly, 1);

        // Runs on the thread pool as in executeLoad; parentId becomes params[0], which
        // loadRootData reads as pageTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentId);
        } else {
            task.execute(parentId);
        }

    }

    /**
     * Root-level task; unlike PageLoadTask it has no category, flag or fetchAll settings.
     */
    private class MainLoadTask extends BaseLoadTask {
        /**
         * Consulted only inside loadPersonalFolder, once a personal folder has been found.
         */
        private boolean localOnly;
        /**
         * Never assigned, so every query in this task uses the fallback size of 15.
         */
        private int pageSize;
        private long folderId;

        /**
         * The search argument is stored as localOnly.
         */
        public MainLoadTask(boolean search, long folderId) {
            this.localOnly = search;
            this.folderId = folderId;
        }

        @Override
        protected LoadResult<List<CloudLineVo>> doInBackground(Long... params) {
            return loadRootData(params);
        }

        @Override
        protected void onProgressUpdate(LoadResult<List<CloudLineVo>>... values) {
            bindLocalData(values);
        }

        protected LoadResult<List<CloudLineVo>> loadRootData(Long... params) {
            // Stays null when execute receives no arguments; deliverResult returns early for that
            // case.
            LoadResult<List<CloudLineVo>> result = null;
            if (params.length > 0) {
                Long pageTime = params[0];
                if (pageTime == null) {
                    pageTime = 0l;
                }
                AppLogger.log("CloudMainPresenter", "云盘开始加载根目录本地数据");
                CallbackResult<List<CloudLineVo>> localCallback = CloudService.queryRootLocal();
                // A local root failure ends the load with fromNetwork false before any network
                // call.
                if (localCallback.isError) {
                    AppLogger.log("CloudMainPresenter", "云盘加载根目录本地出错:" + localCallback.errorCode);
                    return buildResult(localCallback.errorCode, false, folderId, pageTime);
                }
                List<CloudLineVo> rootList = localCallback.data;
                if (CollectionUtils.isNotEmpty(rootList)) {
                    // 根目录有数据不加载网络部分
                    AppLogger.log("CloudMainPresenter", "云盘根目录本地数据加载完成：" + rootList + " 根目录有数据，不加载根目录网络数据");
                    // 加载个人文件夹
                    return loadPersonalFolder(rootList, folderId, pageTime);
                } else {
                    // Only an empty local root is published, so bindLocalData can show the spinner
                    // while the remote root query runs.
                    publishProgress(buildResultWithData(false, rootList, folderId, pageTime, null));
                }
                // The remote root query receives the local list. It runs even when localOnly is
                // set, because that flag is checked only later.
                CallbackResult<List<CloudLineVo>> webCallback = CloudService.queryRootRemote(rootList);
                if (webCallback.isError) {
                    AppLogger.log("CloudMainPresenter", "云盘加载根目录网络数据返回出错:" + webCallback.errorCode);
                    return buildResult(webCallback.errorCode, true, folderId, pageTime);
                }
                List<CloudLineVo> rootVoList = webCallback.data;
                AppLogger.log("CloudMainPresenter", "云盘根目录网络数据加载完成：" + rootVoList);
                // A null network list becomes empty so loadPersonalFolder can iterate it; with no
                // entries, that method returns the empty list with fromNetwork false.
                if (rootVoList == null) {
                    rootVoList = new ArrayList<>();
                }

                // 加载个人文件夹
                result = loadPersonalFolder(rootVoList, folderId, pageTime);
            }

            return result;
        }

        /**
         * 加载根目录列表中个人文件夹里的内容，并与根目录列表合并
         *
         * @param dataList 根目录列表
         * @param folderId 当前回调的上级id
         * @param pageTime 分页时间
         * @return 构造的回调对象
         */
        public LoadResult<List<CloudLineVo>> loadPersonalFolder(List<CloudLineVo> dataList, long folderId, long pageTime) {
            // 获取个人文件夹对象，不为空找到，进行网络加载，为空直接返回显示
            CloudLineVo personalVo = null;
            // Only the first PERSON entry in the list is used.
            for (CloudLineVo vo : dataList) {
                if (vo.lineType == Cloud.LineType.PERSON) {
                    personalVo = vo;
                    break;
                }
            }
            List<CloudLineVo> localPersonVoList = null;
            List<CloudLineVo> webPersonVoList = null;
            if (personalVo != null) {

                // 加载个人文件夹中的本地数据
                localPersonVoList = listChildren(personalVo);
                // 合并个人文件夹 和 普通根目录文件
                List<CloudLineVo> localDisplayList = new ArrayList<>();
                // Example: root [A, P, B], with P the personal folder and local children [c1, c2],
                // gives [A, P, B, c1, c2]; removing P leaves [A, B, c1, c2].
                localDisplayList.addAll(dataList);
                localDisplayList.addAll(localPersonVoList);
                localDisplayList.remove(personalVo);
                AppLogger.log("CloudMainPresenter", "云盘根目录个人文件本地数据加载完成：" + localDisplayList);
                // 只加载本地数据
                if (localOnly) {
                    // Local-only results still carry P as selectedItem, so the view can select it.
                    return buildResultFull(false, localDisplayList, folderId, pageTime, null, personalVo);
                }
                // The merged local list is shown before the personal folder's network query
                // starts.
                publishProgress(buildResultFull(false, localDisplayList, folderId, pageTime, null, personalVo));
                // 加载个人文件夹网络数据
                CallbackResult<List<CloudLineVo>> webCallback = CloudService.queryRemoteList(personalVo.id, Cloud.CloudType.ALL, null, pageSize > 0 ?
                        pageSize : 15, localPersonVoList);
                // A network failure here is not reported as an error. The merged local list is
                // returned instead, so deliverResult makes no onCloudChanged call.
                if (webCallback.isError) {
                    AppLogger.log("CloudMainPresenter", "云盘加载根目录个人文件网络数据返回出错:" + webCallback.errorCode);
                    return buildResultFull(false, localDisplayList, folderId, pageTime, null, personalVo);
                }

                webPersonVoList = new ArrayList<>();
                // webCallback.data must be non-null, since addAll dereferences it.
                webPersonVoList.addAll(webCallback.data);
                // 合并个人文件夹 和 普通根目录文件
                List<CloudLineVo> webDisplayList = new ArrayList<>();
                webDisplayList.addAll(dataList);
                webDisplayList.addAll(webPersonVoList);
                webDisplayList.remove(personalVo);

                AppLogger.log("CloudMainPresenter", "云盘根目录个人文件网络数据加载完成：" + webDisplayList +
                        " 被删除的文件:" + null);
                // fromNetwork true makes deliverResult replace the whole list, even when the root
                // entries themselves came only from local storage.
                return buildResultFull(true, webDisplayList, folderId, pageTime, null, personalVo);

            } else {
                AppLogger.log("CloudMainPresenter", "云盘根目录找不到个人文件夹");

            }
            // 找不到个人文件夹时，显示原来的根目录列表
            return buildResultFull(false, dataList, folderId, pageTime, null, null);
        }


        /**
         * 从本地获取文件夹下第一级的文件列表
         *
         * @param parent 父文件夹
         * @return 文件列表
         */
        public List<CloudLineVo> listChildren(CloudLineVo parent) {
            // Reads the first-level children of parent with fetchAll true, type ALL, no cursor and
            // page size 15.
            CallbackResult<List<CloudLineVo>> result = CloudService.queryLocalList(true, Cloud.CloudType.ALL, parent.id, null, pageSize > 0 ? pageSize : 15);
            List<CloudLineVo> datas = new ArrayList<>();
            List<CloudLineVo> dataSource = result.data;
            // result.data must be non-null, since addAll dereferences it.
            datas.addAll(dataSource);
            return dataSource;
        }


        protected void bindLocalData(LoadResult<List<CloudLineVo>>... values) {
            if (values.length > 0) {
                LoadResult<List<CloudLineVo>> result = values[0];
                // When present, the personal folder is forwarded to onItemSelected before the
                // merged items are added.
                if (result.selectedItem instanceof CloudLineVo) {
                    view.onItemSelected((CloudLineVo) result.selectedItem);
                }
                view.onItemsAdded(result.parentId, result.data);
                // Unlike PageLoadTask there is no hideProgress option, so an empty list always
                // shows the spinner.
                if (!CollectionUtils.isNotEmpty(view.getSelectedItems())) {
                    // 当前列表没有数据时显示加载进度
                    ProgressUtils.showProgress(activity, 0);
                } else {
                    ProgressUtils.dismissProgress();
                }
            }
        }

        @Override
        protected void onPostExecute(LoadResult<List<CloudLineVo>> result) {
            deliverResult(result);
        }

        protected void deliverResult(LoadResult<List<CloudLineVo>> result) {
            ProgressUtils.dismissProgress();
            // Covers the null result that loadRootData returns when execute has no arguments.
            if (result == null) {
                return;
            }
            if (result.isError) {
                // 加载出错了
                view.onCloudChanged(result.parentId, result.pageTime, result.errorCode);
            } else {
                // A local final result first clears the view's selection, then reselects the
                // personal folder and appends. A network result keeps the selection and replaces
                // the whole list, always with null extra.
                if (!result.fromNetwork) {
                    view.clearSelection();
                    if (result.selectedItem instanceof CloudLineVo) {
                        view.onItemSelected((CloudLineVo) result.selectedItem);
                    }
                    view.onItemsAdded(result.parentId, result.data);
                } else {
                    if (result.selectedItem instanceof CloudLineVo) {
                        view.onItemSelected((CloudLineVo) result.selectedItem);
                    }
                    view.onItemsReplaced(result.parentId, result.data, null);
                }
            }
        }
    }
}
