/*
 * Loads the list of cloud lines in two stages on a background task: the locally held lines are
 * published first as a progress update, then that list is refreshed from the service and delivered
 * as the final result. Starting a new load cancels the previous task, and the view callback is
 * told to add items, replace them or report an error depending on which stage produced the result.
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
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.List;

public class CloudLinePresenter extends CloudLoadPresenter {

    public CloudLinePresenter(Activity activity, CloudOperationCallback view) {
        super(activity, view);
    }

    @Override
    public void loadFolder(boolean fresh, long folderId) {
        // Only one load runs at a time; a task still running is cancelled with interruption before
        // the new one starts.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }

        // The task's directory id is always 1 whatever folderId is; folderId travels as the
        // execute parameter and becomes the domain id.
        task = new LoadTask(1L);
        // executeOnExecutor exists only from API 11, after Gingerbread MR1; the thread pool lets
        // this task run beside other AsyncTasks instead of queueing behind them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{folderId});
        } else {
            task.execute(new Long[]{folderId});
        }
    }

    private class LoadTask extends BaseLoadTask {

        private long dirId;

        @Override
        protected LoadResult<List<CloudLineVo>> doInBackground(Long... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(LoadResult<List<CloudLineVo>> o) {
            showResult(o);
        }

        @Override
        protected void onProgressUpdate(LoadResult<List<CloudLineVo>>... values) {
            showPartial(values);
        }

        public LoadTask(long dirId) {
            this.dirId = dirId;
        }

        protected LoadResult<List<CloudLineVo>> loadInBackground(Long... params) {
            // An empty parameter array yields null, which showResult handles by only dismissing
            // the progress.
            if (params.length == 0) {
                return null;
            } else {
                Long domainId = params[0];
                // A null domain id falls back to 0.
                if (domainId == null) {
                    domainId = 0L;
                }

                ResultCallback.CallbackResult<List<Cloud>> response = CloudService.getLines();
                if (response.isError) {
                    // The second argument is false here and true for the refresh failure below,
                    // telling the two failure points apart.
                    return buildResult(response.errorCode, false, dirId, domainId);
                } else {
                    List<Cloud> clouds = response.data;
                    // The local list, empty or not, is published first; then it is refreshed
                    // from the service.
                    //展示一次本地数据
                    publishProgress(new LoadResult[]{buildResultWithData(false, CloudService.toVos(clouds), dirId, domainId, null)});

                    // The refresh starts from the local list just read.
                    response = CloudService.refreshLines(clouds);
                    if (response.isError) {
                        return buildResult(response.errorCode, true, dirId, domainId);
                    } else {
                        clouds = response.data;
                        return buildResultWithData(true, CloudService.toVos(clouds), dirId, domainId, null);
                    }
                }
            }
        }

        protected void showPartial(LoadResult<List<CloudLineVo>>... params) {
            if (params.length > 0) {
                LoadResult<List<CloudLineVo>> result = params[0];
                view.onItemsAdded(result.parentId, result.data);
                // While the view has nothing selected a progress indicator stays up for the
                // refresh; with a selection it is dismissed.
                if (!CollectionUtils.isNotEmpty(view.getSelectedItems())) {
                    ProgressUtils.showProgress(activity, 0);
                } else {
                    ProgressUtils.dismissProgress();
                }
            }
        }

        protected void showResult(LoadResult<List<CloudLineVo>> resultVo) {
            // Progress is dismissed first, whatever the result.
            ProgressUtils.dismissProgress();
            if (resultVo != null) {
                if (resultVo.isError) {
                    view.onCloudChanged(resultVo.parentId, resultVo.pageTime, resultVo.errorCode);
                } else if (resultVo.fromNetwork) {
                    view.onItemsReplaced(resultVo.parentId, resultVo.data, resultVo.extra);
                } else {
                    view.onItemsAdded(resultVo.parentId, resultVo.data);
                }
            }
        }

    }


}
