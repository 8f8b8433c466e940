/*
 * Result of one mass SMS send, where code tells which of the count and word fields apply.
 */
package com.garsadex.pocket.customer.net;

import android.content.Context;

import com.garsadex.natgas.R;

import java.util.List;

/**
 * 一次群发的结果: 成功, 条数不足(需要/剩余), 或含屏蔽词
 */
public class SmsSendResult {

    public static final int SUCCESS = 0;
    public static final int INSUFFICIENT = 1;
    public static final int FORBIDDEN_WORDS = 2;
    /**
     * NO_RECEIVER has no check method of its own.
     */
    public static final int NO_RECEIVER = 3;

    public int code;
    public long needCount;
    public long remainCount;
    public List<String> forbiddenWords;

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public boolean isSmsInsufficient() {
        return code == INSUFFICIENT;
    }

    public boolean hasForbiddenWords() {
        return code == FORBIDDEN_WORDS;
    }

    /**
     * Returns the no-receiver message whatever the code is.
     */
    public String getErrorMessage(Context context) {
        return context.getString(R.string.mass_texting_no_receiver);
    }
}
