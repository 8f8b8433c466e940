package com.garsadex.pocket.customer;

/**
 * 客户详情里的标签项
 */
public class CustomerDetailTagItem {

    /** 长按标签的接收方 */
    public interface LongClickTagCallback {
    }
}
