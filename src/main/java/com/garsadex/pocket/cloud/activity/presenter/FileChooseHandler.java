/*
 * Keeps the state of a file picker: the directory being browsed, through a FileNavigator, and a
 * set of chosen files capped at maxCount. A list click goes through onItemClick, which checks
 * readability and then opens the directory or toggles the file; toggling checks the cap with
 * canSelectMore and adds through addFile, where the FileFilterPresenter host may reject the file.
 * Navigation and selection changes go to the registered listeners, and validateSelection later
 * prunes chosen files that are missing, unreadable or empty.
 */
package com.garsadex.pocket.cloud.activity.presenter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.bitmap.BitmapCache;
import com.garsadex.pocket.cloud.FileNavigator;
import com.garsadex.pocket.cloud.FilterFileConfigure;
import com.garsadex.pocket.cloud.activity.FileChooseActivity;
import com.garsadex.pocket.receiver.NetChangeReciver;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * 选择文件处理类
 */
public class FileChooseHandler implements AdapterView.OnItemClickListener, Serializable {
    private String tag = "FileChooseHandler";
    private FileNavigator browser; // 用于文件浏览

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }

    /**
     * Only mode 4 lets a click toggle a file; see isSelectMode.
     */
    private int mode = 0; // 文件选择模式
    private int maxCount = 20; // 可选择的最大文件数目
    /**
     * Replaced, not mutated, by setCurrentFiles on each navigation.
     */
    private List<File> files; // 当前选择的目录所对应的文件列表
    /**
     * Null until setSelectedFiles or the first addFile creates it; getSelectedCount reads null as
     * 0.
     */
    private Set<File> selectedFiles; //选择的文件列表
    private FileFilterPresenter host; // 用于执行文件的过滤操作
    private final Context context; //上下文对象

    private MessageListener messageListener = null;
    private NavigationListener navigationListener = null;
    private SelectionListener selectionListener = null;
    private ExtraCallback extraCallback = null;

    public FileChooseHandler(final Context context, final FileNavigator browser, int mode, int maxCount) {
        this.context = context;
        this.browser = browser;
        this.mode = mode;
        files = new ArrayList<File>();

        // Zero or a negative value keeps the default cap of 20.
        if (maxCount > 0) {//最大选择文件
            this.maxCount = maxCount;
        }
    }

    /** 消息回调 */
    public interface MessageListener {
        /**
         * 操作状态消息捕获
         * @param ok 操作是否成功
         * @param message 具体的消息
         */
        public void onMessage(boolean ok, String message);
    }
    public void setMessageListener(@NonNull MessageListener l) {
        messageListener = l;
    }



    /** 当前浏览的路径发生变化 */
    public interface NavigationListener {
        public void onGoParent(FileInfo info);
        public void onEnterDir(FileInfo info);
        public void onRefresh(FileInfo info);
        /**
         * Receives the path string when checkPathReadable finds it missing or unreadable.
         */
        public void onPathUnreadable(String dir);
    }
    public void setNavigationListener(@NonNull NavigationListener l) {
        navigationListener = l;
    }



    /** 选择的文件 */
    public interface SelectionListener {
        public void onFileSelected(File selectedFile, boolean isAdd);
        /**
         * Receives the cap whenever canSelectMore finds it would be exceeded.
         */
        public void onMaxReached(int max);
    }
    public void setSelectionListener(@NonNull SelectionListener l) {
        selectionListener = l;
    }

    public interface ExtraCallback {
    }

    public void setHost(@NonNull FileFilterPresenter host) {
        this.host = host;
    }

    /**
     * validate selected files
     */
    public void validateSelection() {
        // Two passes over the selection: the first drops missing or unreadable files, the second
        // drops empty ones. If the first pass empties the set, only the missing-file message is
        // sent; otherwise the empty-file message is sent if the second pass empties it, or success
        // with an empty message if anything is left.
        if (getSelectedCount() > 0) {
            // not exist file.
            Set<File> notExistFiles = new HashSet<File>();
            // This is the field's own set, so removeAll changes the selection in place.
            Set<File> currentCheckedAry = getSelectedFiles();
            for (File file : currentCheckedAry) {
                if (!file.exists() || !file.canRead()) {
                    notExistFiles.add(file);
                }
            }
            currentCheckedAry.removeAll(notExistFiles);

            if (currentCheckedAry.isEmpty()) {
                // 表示选择的文件都不存在
                selectedFiles = currentCheckedAry;
                if (messageListener != null) {
                    messageListener.onMessage(false, context.getString(R.string.file_no_exist_wranning));
                }
            } else {
                // empty file.
                notExistFiles.clear();
                for (File file : currentCheckedAry) {
                    if (file.length() <= 0) {
                        notExistFiles.add(file);
                    }
                }
                currentCheckedAry.removeAll(notExistFiles);
                if (currentCheckedAry.isEmpty()) {
                    // 所有的文件都是空
                    selectedFiles = currentCheckedAry;
                    if (messageListener != null) {
                        messageListener.onMessage(false, context.getString(R.string.file_size_zero_warnning));
                    }
                } else if (messageListener != null) {
                    messageListener.onMessage(true, "");
                }
            }
        }
    }

    public boolean isSelectMode() {
        return mode == 4;
    }

    // browser

    public Stack<FileInfo> getPathStack() {
        // Null when no navigator was given.
        return browser == null ? null : browser.getPathStack();
    }

    public void setPathStack(Stack<FileInfo> pathStack) {
        // A null stack is ignored, leaving the navigator's path as it was.
        if (pathStack != null)
            browser.setPathStack(pathStack);
    }

    public void setSelectedFiles(Collection<File> chosenFiles) {
        // The first call copies into a new HashSet; later calls refill the existing set, which
        // keeps whatever set type addFile may have created.
        if (selectedFiles == null) {
            selectedFiles = new HashSet<File>(chosenFiles);
        } else {
            selectedFiles.clear();
            selectedFiles.addAll(chosenFiles);
        }
    }

    public Set<File> getSelectedFiles() {
        return selectedFiles;
    }

    public String getCurrentPath() {
        return browser.getCurrentPath();
    }

    public int getSelectedCount() {
        return selectedFiles != null && selectedFiles.size() > 0 ? selectedFiles.size() : 0;
    }

    public void setCurrentFiles(List<File> currentFiles) {
        // Copies the entries into a new list so later changes to the caller's list do not reach
        // it.
        files = new ArrayList<File>(currentFiles.size());
        for (File file : currentFiles) {
            files.add(file);
        }
    }

    public void notifySelection(File file, boolean selected) {
        // selectionListener is called directly, so it must be set before any selection change.
        selectionListener.onFileSelected(file, selected);
    }

    /** 选择文件项 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter must be FileChooseActivity.FileListAdapter; the click position is passed to
        // it unchanged.
        File file = (File) ((FileChooseActivity.FileListAdapter) parent.getAdapter()).getItem(position);
        if (checkPathReadable(file.getPath())) {
            if (file.isDirectory()) {
                enterPath(file.toString());
            } else if (file.isFile() && isSelectMode() && !host.isEmptyFile(file)) {
                toggleFile(file);
            }
        }
    }

    public void selectFile(File file) {
        // Adds without the cap or the host filter, and needs selectedFiles to exist already.
        selectedFiles.add(file);
        notifySelection(file, true);
    }

    public void enterPath(String name) {
        // openDir moves the navigator before the new listing is stored, so onEnterDir reports the
        // directory just entered.
        setCurrentFiles(browser.openDir(name, true));
        if (navigationListener != null) {
            navigationListener.onEnterDir(browser.getCurrentDir());
        }
    }

    public void goParent() {
        setCurrentFiles(browser.openParent());
        if (navigationListener != null) {
            navigationListener.onGoParent(browser.getCurrentDir());
        }
    }

    /**
     *
     * @param dir 需要进入的目录
     * @return dir是否可读
     */
    public boolean checkPathReadable(String dir) {
        File path = new File(dir);
        if (!path.exists() || !path.canRead()) {
            if (navigationListener != null) {
                navigationListener.onPathUnreadable(dir);
            }
            return false;
        }
        return true;
    }

    public void refreshPath() {
        // An unreadable current path is reported to the listener, but the reload and onRefresh
        // still follow.
        checkPathReadable(browser.getCurrentPath());
        setCurrentFiles(browser.reload());
        if (navigationListener != null) {
            navigationListener.onRefresh(browser.getCurrentDir());
        }
    }

    /**
     * 选择或取消选择文件(在没有达到最大数目的情况下才能选择)
     */
    public void toggleFile(File info) {
        // Example with maxCount 20: a file already chosen is removed and reported as deselected
        // whatever the count; a new file with 20 already chosen is refused, with 19 it goes on to
        // addFile.
        if (info == null) {
            return;
        }
        if (selectedFiles == null) {
            if (canSelectMore(1)) {
                // 选择文件已经达到最大数目
            } else {
                addFile(info);
            }
        } else {
            if (selectedFiles.contains(info)) {
                selectedFiles.remove(info);
                notifySelection(info, false);

            } else {
                if (canSelectMore(1)) {
                    // 选择文件已经达到最大数目
                } else {
                    addFile(info);
                }

            }
        }
    }

    /***
     * 判断再选择文件是否会超出限制
     *
     * @param num 新的文件数目
     * @return 表示已经超出限制
     */
    public boolean canSelectMore(int num) {
        // True means adding num would exceed the cap: with maxCount 20 and 20 chosen, 20 < 21 is
        // true and onMaxReached(20) fires; with 19 chosen, 20 < 20 is false.
        boolean exceed = maxCount < getSelectedCount() + num;
        if (exceed) {
            selectionListener.onMaxReached(maxCount);
        }
        return exceed;
    }

    private void addFile(File info) {
        if (selectedFiles == null) {
            // Created as a synchronized TreeSet, so chosen files stay ordered by path.
            selectedFiles = Collections.synchronizedSet(new TreeSet<File>());
        }
        // Whether the device is on Wi-Fi is handed to the filter along with the file.
        boolean isWifi = NetChangeReciver.getNetworkType(context) == NetChangeReciver.NetworkType.NETWORK_WIFI;
        // The file is added when there is no host, or when applyFilter returns 0 (it skips the
        // size check while the size is not limited).
        if (host == null || host.applyFilter(info, isWifi) == FilterFileConfigure.OK) {
            // Only an accepted file is added and reported; a rejected one is dropped without a
            // selection callback.
            selectedFiles.add(info);
            notifySelection(info, true);
        }
    }

    public FileNavigator getBrowser() {
        return browser;
    }

    public List<File> getCurrentFiles() {
        return files;
    }


    /**
     * Parcelable pair of a path and a directory flag.
     */
    public static class FileInfo implements Parcelable {

        public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
            @Override
            public FileInfo createFromParcel(Parcel source) {
                return new FileInfo(source);
            }

            @Override
            public FileInfo[] newArray(int size) {
                return new FileInfo[size];
            }
        };

        private String path = "";
        private boolean directory = false;

        public FileInfo(String path,boolean isDirectory) {
            this.path=path;
            this.directory=isDirectory;
        }

        /**
         * Fields are read in the order writeToParcel writes them: the path string, then one byte
         * where any non-zero value means directory.
         */
        protected FileInfo(Parcel in) {
            path = in.readString();
            directory = in.readByte() != 0;
        }

        public String getPath() {
            return path;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeByte((byte) (directory ? 1 : 0));
        }
    }

    /**
     * 持有FileChooseHandler的类需要实现该接口
     */
    public interface HandlerHost {
        /**
         * 获取图片集管理类
         */
        BitmapCache getBitmapCache();

        /**
         * 获取文件选择的代理类
         */
        FileChooseHandler getChooseHandler();
    }
}
