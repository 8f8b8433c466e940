/*
 * Holds one approval step, a name and its list of approvers, which Gson fills from the JSON keys
 * "name" and "executors" and which moves between components as a Parcelable. The parcel
 * constructor reads back exactly what writeToParcel writes, in the same order.
 */
package com.garsadex.pocket.workflow.manager.param;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程的一个审批步骤：名称与审批人
 */
public class WorkflowStep implements Parcelable {
    @SerializedName("name")
    private String name;

    /**
     * Starts as an empty list, so a step made with the no-arg constructor, or by Gson when
     * "executors" is absent, has no approvers rather than null.
     */
    @SerializedName("executors")
    private List<IDName> executors = new ArrayList<IDName>();

    public WorkflowStep() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 审批人列表（可直接修改） */
    public List<IDName> getExecutors() {
        return executors;
    }

    protected WorkflowStep(Parcel in) {
        name = in.readString();
        // Replaces the default list; if a null list was written, createTypedArrayList returns null
        // here.
        executors = in.createTypedArrayList(IDName.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(executors);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WorkflowStep> CREATOR = new Creator<WorkflowStep>() {
        @Override
        public WorkflowStep createFromParcel(Parcel in) {
            return new WorkflowStep(in);
        }

        @Override
        public WorkflowStep[] newArray(int size) {
            return new WorkflowStep[size];
        }
    };
}
