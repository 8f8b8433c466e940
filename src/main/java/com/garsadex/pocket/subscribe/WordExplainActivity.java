/*
 * Joins title and explanation pairs into one scrolling text view. The pairs come from the
 * extra_words list, with a single extra_title and extra_content pair put first when a title is
 * given. Word is Parcelable so that a list of words can travel in an intent.
 */
package com.garsadex.pocket.subscribe;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.ArrayList;

/**
 * 名词解释: 一个词(extra_title, extra_content)或一组词(extra_words)的标题与解释.
 */
public class WordExplainActivity extends Activity {

    /** 一个名词与它的解释 */
    public static class Word implements Parcelable {
        public String title;
        public String content;

        public Word(String title, String content) {
            this.title = title;
            this.content = content;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them. Changing one order without
         * the other breaks unparceling.
         */
        protected Word(Parcel in) {
            title = in.readString();
            content = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(content);
        }

        public static final Creator<Word> CREATOR = new Creator<Word>() {
            @Override
            public Word createFromParcel(Parcel in) {
                return new Word(in);
            }

            @Override
            public Word[] newArray(int size) {
                return new Word[size];
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.word_explain_title);
        ArrayList<Word> words = getIntent().getParcelableArrayListExtra("extra_words");
        // A missing list becomes empty, so a single word, or nothing at all, can still be shown.
        if (words == null) {
            words = new ArrayList<Word>();
        }
        String title = getIntent().getStringExtra("extra_title");
        // Only the title decides whether the single word is added; its content may be null.
        if (title != null) {
            words.add(0, new Word(title, getIntent().getStringExtra("extra_content")));
        }
        StringBuilder text = new StringBuilder();
        for (Word w : words) {
            // Adds a blank line between words but none before the first. Each word is its title, a
            // line break, then its content.
            if (text.length() > 0) {
                text.append("\n\n");
            }
            // A null title or content prints as empty, so the line breaks stay in place.
            text.append(w.title == null ? "" : w.title).append("\n").append(w.content == null ? "" : w.content);
        }
        TextView view = new TextView(this);
        view.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
    }
}
