package com.garsadex.pocket.customer;

/**
 * 长按详情里的一项: type 1 为电话号码(可复制、拨打、发短信), 其他只可复制
 */
public interface LongClickCallback {

    void onLongClickCallback(String text, int type);
}
