package com.garsadex.pocket.customer.adapter;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.utils.ProgressUtils;

/**
 * Delete click for a legwork record. Only the record's server id is sent.
 */
class BaseRecordAdapter$5 implements View.OnClickListener
{
    ComRecordLineVo val$record;
    BaseRecordAdapter val$adapter;

    @Override
    public void onClick(View paramView)
    {
        ProgressUtils.showProgress(BaseRecordAdapter.activityOf(this.val$adapter), R.string.deleting);
        LegWorkService.deleteLegWrk(this.val$record.serverId, new RequestSingleCallbackImpl()
        {
            @Override
            public void onSingleResult(CallbackResult<?> paramCallbackResult)
            {
                ProgressUtils.dismissProgress();
                // On error the list is left unchanged and the error is reported.
                if (paramCallbackResult.isError)
                    try
                    {
                        new ErrorHandler().showError(BaseRecordAdapter.activityOf(BaseRecordAdapter$5.this.val$adapter), paramCallbackResult.errorCode);
                        return;
                    }
                    catch (Exception localException)
                    {
                        localException.printStackTrace();
                        return;
                    }
                // Only after a successful delete: remove the record, refresh the list, reload the
                // count if a listener is set, then call the hook.
                BaseRecordAdapter.itemsOf(BaseRecordAdapter$5.this.val$adapter).remove(BaseRecordAdapter$5.this.val$record);
                BaseRecordAdapter$5.this.val$adapter.notifyDataSetChanged();
                if (BaseRecordAdapter.listenerOf(BaseRecordAdapter$5.this.val$adapter) != null)
                    BaseRecordAdapter.listenerOf(BaseRecordAdapter$5.this.val$adapter).loadComRecordCount();
                BaseRecordAdapter$5.this.val$adapter.onRecordDeleted();
            }
        });
    }
}
