package com.garsadex.pocket.workflow.entity.request;

import com.garsadex.pocket.utils.filenet.model.FileInfo;

import java.io.Serializable;

public class UploadSignImageReq implements Serializable {

    public FileInfo uploadInfo;

    public String uploadInfoJson;

    public String content;

    public String tid;

    public String action;

    /**
     * Stays false unless the caller sets it.
     */
    public boolean expensesFlag = false;

    /**
     * expensesFlag is printed under the label isExpensesFlag, quoted like a string.
     */
    @Override
    public String toString() {
        return "UploadSignImageReq{" +
                "uploadInfo=" + uploadInfo +
                ", uploadInfoJson='" + uploadInfoJson + '\'' +
                ", content='" + content + '\'' +
                ", tid='" + tid + '\'' +
                ", action='" + action + '\'' +
                ", isExpensesFlag='" + expensesFlag + '\'' +
                '}';
    }
}
