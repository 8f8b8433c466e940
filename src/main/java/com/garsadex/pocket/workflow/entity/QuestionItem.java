/*
 * Carries one help-page question and its answers between Android components as Parcelables, with
 * AnswerItem nested inside. Each class writes its fields in writeToParcel and reads them back in
 * its Parcel constructor in the same order, and Parcel rebuilds objects through the CREATOR
 * fields. A field added to one side must be added to the other in the same position, or every
 * later field is read wrongly.
 */
package com.garsadex.pocket.workflow.entity;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助页中的一个问题及其回答
 */
public class QuestionItem implements Parcelable {
    /** 问题 */
    public String title;
    /** 回答 */
    public List<AnswerItem> answers;

    public QuestionItem() {
    }

    protected QuestionItem(Parcel in) {
        title = in.readString();
        answers = in.createTypedArrayList(AnswerItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(answers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuestionItem> CREATOR = new Creator<QuestionItem>() {
        @Override
        public QuestionItem createFromParcel(Parcel in) {
            return new QuestionItem(in);
        }

        @Override
        public QuestionItem[] newArray(int size) {
            return new QuestionItem[size];
        }
    };

    /**
     * 一条回答：标题、正文、多段正文；clickable 时点击打开 intent
     */
    public static class AnswerItem implements Parcelable {
        public String title;
        public String content;
        public List<String> contents;
        public boolean clickable;
        public Intent intent;

        public AnswerItem() {
        }

        protected AnswerItem(Parcel in) {
            title = in.readString();
            content = in.readString();
            contents = in.createStringArrayList();
            // The boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte
            // reads back as true.
            clickable = in.readByte() != 0;
            // Uses Intent's class loader so the framework Intent class can be found when reading.
            intent = in.readParcelable(Intent.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(content);
            // A null contents list is written as an empty list, so after unparceling contents is
            // an empty list rather than null.
            dest.writeStringList(contents == null ? new ArrayList<String>() : contents);
            dest.writeByte((byte) (clickable ? 1 : 0));
            dest.writeParcelable(intent, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<AnswerItem> CREATOR = new Creator<AnswerItem>() {
            @Override
            public AnswerItem createFromParcel(Parcel in) {
                return new AnswerItem(in);
            }

            @Override
            public AnswerItem[] newArray(int size) {
                return new AnswerItem[size];
            }
        };
    }
}
