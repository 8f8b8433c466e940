/*
 * Checks files picked for upload against an optional FilterFileConfigure and reports each problem
 * to a FileListener: empty, missing, too large or over the count. Without a config every filter
 * check passes, and the limit getters report defaults of 50 and 20. Whether size is limited at all
 * follows a store configure item. refreshUnlimit reads it synchronously and queryUnlimitStatus
 * asynchronously, and both apply it through setFileStatus.
 */
package com.garsadex.pocket.cloud.activity.presenter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsadex.pocket.cloud.FilterFileConfigure;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;

import java.io.File;
import java.util.List;

/**
 * 文件选择操作处理辅助类
 */
public class FileFilterPresenter {

    /**
     * May be null; the filter and limit methods then skip their work or return defaults.
     */
    FilterFileConfigure config;
    /**
     * Receives each rejection reported by the checks below.
     */
    FileListener presenter;

    // 文件上传不限制大小增值服务的状态
    ConfigureItem fileStatus;

    /**
     * 传入config 用于限制附件大小和数量,传入presenter用于文件过滤结果的回调
     */
    public FileFilterPresenter(@Nullable FilterFileConfigure config, @NonNull FileListener presenter) {
        super();
        this.config = config;
        this.presenter = presenter;
    }

    /**
     * 执行文件大小和数量的过滤, 返回0为文件正常，1为大小超出限制， 2为数量超出限制
     */
    public int applyFilter(File file, boolean updateCount) {
        // With no config every file passes and no listener call is made.
        if (config == null) return FilterFileConfigure.OK;
        int result = config.filter(file, updateCount);
        if (result != FilterFileConfigure.OK) {
            // Only the two known limit codes notify the listener; any other non-OK code is just
            // returned.
            if (result == FilterFileConfigure.SIZE_EXCEEDED)
                presenter.onActionResult(file, config.getSizeLimit());
            else if (result == FilterFileConfigure.COUNT_EXCEEDED)
                presenter.onCountLimit(file, config.getCountLimit());
        }
        return result;
    }

    /**
     * 设置大小限制<br>
     * 先调用 {@link #refreshUnlimit()} 刷新不限制大小的配置，再设置大小，
     * 结果为1时回调callback.onLimitChanged()
     *
     * @return config为空时返回0，否则返回设置结果
     */
    public int applySizeLimit(double sizeLimit, LimitCallback callback) {
        if (config == null) return FilterFileConfigure.OK;
        // Refreshing first lets setSizeLimit see the current unlimited flag on config.
        refreshUnlimit();
        // The requested limit goes through config.normalizeSize before it is set.
        double max = config.normalizeSize(sizeLimit);
        int result = config.setSizeLimit(max);
        // The callback is optional and fires only for a SIZE_EXCEEDED result, with the limit
        // config holds after the change.
        if (result == FilterFileConfigure.SIZE_EXCEEDED && callback != null) {
            callback.onLimitChanged(config.getSizeLimit());
        }
        return result;
    }

    public boolean isSizeLimited() {
        return config == null ? false : config.isSizeLimited();
    }

    public int getLimitMb() {
        return config == null ? 50 : config.getSizeLimit();
    }

    public int getLimitCount() {
        return config == null ? 20 : config.getCountLimit();
    }

    public boolean isEmptyFile(File file) {
        // File.length() also returns 0 for a missing file, so calling checkFileExists first keeps
        // a missing file from being reported as empty.
        boolean isEmpty = file.length() <= 0;
        if (isEmpty) {
            presenter.onEmptyFile(file);
        }
        return isEmpty;
    }

    public interface FileListener {
        // 选择了空文件
        void onEmptyFile(File file);

        // 选择的文件不存在
        void onFileMissing(File file);


        /**
         * 文件大小超出限制
         *
         * @param file   执行过滤的文件
         * @param action 大小限制
         */
        void onActionResult(File file, int action);

        void onCountLimit(File file, int count);

        // 获取用于打印log的tag
        String getLogTag();
    }

    public interface LimitCallback {
        public void onLimitChanged(int size);
    }

    public void queryUnlimitStatus() {
        // Asynchronous: config's size limiting changes only when onSuccess arrives, and nothing
        // changes on failure.
        StoreService.queryConfigure(ConfigureModule.DC_File_SIZE_UNLIMIT, new ResultCallback2<ConfigureItem>() {

            @Override
            public void onSuccess(ConfigureItem comStoreStatus, List<ConfigureItem> extra) {

                if (presenter != null) {
                    if (comStoreStatus != null) {
                        AppLogger.log(presenter.getLogTag(), "获取文件上传增值服务状态 = " + comStoreStatus.toString());
                    } else {
                        AppLogger.log(presenter.getLogTag(), "获取文件上传增值服务状态 = comStoreStatus == null");
                    }

                    // A null status counts as not enabled, so size limiting is turned on.
                    setFileStatus(comStoreStatus);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (presenter != null) {
                    AppLogger.log(presenter.getLogTag(), "获取云盘-文件上传-不限制大小，失败 errorCode = " + errorCode);
                }
            }
        });
    }

    /**
     * 检查是否是不限制大小
     */
    public void refreshUnlimit() {
        boolean isNoLimt = StoreService.isModuleEnabled(ConfigureModule.DC_File_SIZE_UNLIMIT);
        setFileStatus(new ConfigureItem(isNoLimt));
    }


    public void setFileStatus(ConfigureItem status) {
        fileStatus = status;
        if (config != null) {
            // An enabled status turns size limiting off, and a null or disabled one turns it on.
            // Without a config, the status is only stored.
            if (fileStatus != null && fileStatus.enabled) {
                config.setSizeLimited(false);
            } else {
                config.setSizeLimited(true);
            }
        }

    }

    public ConfigureItem getStatus() {
        return fileStatus;
    }

    public void setConfig(FilterFileConfigure config) {
        // The stored fileStatus is not reapplied to the new config; call refreshUnlimit or
        // setFileStatus afterwards to sync it.
        this.config = config;
    }

    public boolean checkFileExists(File file) {
        boolean fileExisted = file.exists();
        if (!fileExisted) {
            presenter.onFileMissing(file);
        }
        return fileExisted;
    }

}
