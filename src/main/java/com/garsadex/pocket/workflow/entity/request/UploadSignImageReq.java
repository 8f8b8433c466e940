/*
 * Serializable request for uploading a signature image against a task instance, with file info,
 * signature, reason, decision and a reimbursement-notification flag that defaults to false.
 */
package com.garsadex.pocket.workflow.entity.request;

import com.garsadex.pocket.utils.filenet.model.FileInfo;

import java.io.Serializable;

public class UploadSignImageReq implements Serializable {

    public FileInfo fileInfo;

    public String signature;

    public String reason;

    public String taskInstId;

    public String decision;

    public boolean notifyReimburse = false;

    /**
     * notifyReimburse is printed quoted like a string.
     */
    @Override
    public String toString() {
        // fileInfo is rendered by its own toString, or as null when unset, and unset string fields
        // print as 'null' inside quotes.
        return "UploadSignImageReq{" +
                "fileInfo=" + fileInfo +
                ", signature='" + signature + '\'' +
                ", reason='" + reason + '\'' +
                ", taskInstId='" + taskInstId + '\'' +
                ", decision='" + decision + '\'' +
                ", notifyReimburse='" + notifyReimburse + '\'' +
                '}';
    }
}
