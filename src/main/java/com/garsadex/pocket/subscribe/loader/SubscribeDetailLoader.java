/*
 * Loads one of three things depending on detailType: subscription account detail from local
 * storage or the network, a public account's team through ExitTeamTask, or a contact sync for a
 * public account. Only type 1 returns a LoadResult; type 2 returns whatever ExitTeamTask.execute
 * returns, and type 3 always returns null, so callers must know which type they asked for. Types 2
 * and 3 expect a PublicAccountPresenter in request.data, which maps request.startId to a public
 * account id. Nothing is loaded when that id is not positive.
 */
package com.garsadex.pocket.subscribe.loader;

import android.content.Context;

import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.subscribe.model.SubscribeService;
import com.garsadex.pocket.subscribe.presenter.PublicAccountPresenter;
import com.garsadex.pocket.subscribe.vo.SubscribeDetailVo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;

/**
 * 订阅号详情加载器
 */

public class SubscribeDetailLoader extends BaseLoader<Object> {

    @Retention(RetentionPolicy.SOURCE)
    @interface LoadIdValue {

    }

    /**
     * 加载类型：1 订阅号详情，2 公共账号推送设置，3 公共账号详情
     */
    private int detailType;

    /**
     * isNet matters only for detailType 1; the other types ignore it.
     */
    public SubscribeDetailLoader(Context context, LoaderRequest request, boolean isNet,
            int detailType) {
        super(context, request);
        this.isNet = isNet;
        this.detailType = detailType;
    }

    @Override
    public Object loadInBackground() {
        // Stays null for any detailType other than 1, 2 or 3, and on every path that skips
        // loading.
        Object result = null;
        if (detailType == 1) {
            LoadResult response = new LoadResult();
            ResultCallback.CallbackResult detailResult = null;
            // The local load looks the detail up by request.startId alone; the network load also
            // passes any cached SubscribeDetailVo from request.data.
            if (!isNet) {
                AppLogger.info("SubscribeDetailLoader", "[订阅号] 开始加载详情本地:" + request.startId);
                detailResult = SubscribeService.getSubscribeDetailLocal(request.startId);
            } else {
                SubscribeDetailVo local = null;
                // instanceof already rejects null, so a payload of any other type simply leaves
                // local null and the network load runs without a cached value.
                if (request.data != null && request.data instanceof SubscribeDetailVo) {
                    local = (SubscribeDetailVo) request.data;
                }
                AppLogger.info("SubscribeDetailLoader", "[订阅号] 开始加载详情网络:" + request.startId + " local:"
                        + local);
                detailResult = SubscribeService.getSubscribeDetailNet(request.startId, local);
            }
            response.isError = detailResult.isError;
            response.data = detailResult.data;
            response.errorCode = detailResult.errorCode;
            AppLogger.info("SubscribeDetailLoader", "[订阅号] 数据加载完成 isNet:" + isNet + " response:"
                    + response);
            result = response;
        } else if (detailType == 2) {
            // 公共账号
            PublicAccountPresenter publicAccountPresenter = null;
            if (request.data != null && request.data instanceof PublicAccountPresenter) {
                publicAccountPresenter = (PublicAccountPresenter) request.data;
            }
            // With no presenter the loader only logs, and result stays null.
            if (publicAccountPresenter == null) {
                AppLogger.info("SubscribeDetailLoader", "Error : publicAccountPresenter is null");
            } else {
                long publicSId = publicAccountPresenter.getPublicAccountId(request.startId);
                // A non-positive account id skips the task, leaving result null.
                if (publicSId > 0) {
                    AppLogger.info("SubscribeDetailLoader", "[订阅号] 开始加载公共账号推送设置:" + request.startId
                            + ", publicSId = "
                            + publicSId + " local:" + publicAccountPresenter);
                    // This returns the result of ExitTeamTask.execute (the account's team
                    // refreshed from the server) rather than a LoadResult.
                    result = new ExitTeamTask().execute(publicSId);
                }
            }
        } else if (detailType == 3) {
            // 公共账号
            PublicAccountPresenter publicAccountPresenter = null;
            if (request.data != null && request.data instanceof PublicAccountPresenter) {
                publicAccountPresenter = (PublicAccountPresenter) request.data;
            }
            if (publicAccountPresenter == null) {
                AppLogger.info("SubscribeDetailLoader", "Error : publicAccountPresenter is null");
            } else {
                long publicSId = publicAccountPresenter.getPublicAccountId(request.startId);
                if (publicSId > 0) {
                    AppLogger.info("SubscribeDetailLoader", "[订阅号] 开始加载公共账号详情:" + request.startId
                            + ", publicSId = "
                            + publicSId + " local:" + publicAccountPresenter);
                    HashSet<Long> userIds = new HashSet<Long>();
                    userIds.add(publicSId);
                    // The sync's outcome is not stored, so type 3 returns null even after syncing.
                    // The call covers a one-element set holding only the public account id.
                    ContactService.syncContacts(userIds);
                }
            }
        }
        return result;
    }
}
