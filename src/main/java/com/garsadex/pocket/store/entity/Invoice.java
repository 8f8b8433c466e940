package com.garsadex.pocket.store.entity;

import java.io.Serializable;

/**
 * 一张发票申请（开票申请的结果，订单详情中的发票）
 */
public class Invoice implements Serializable {
}
