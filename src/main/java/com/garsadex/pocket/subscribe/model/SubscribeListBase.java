package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.common.list.BaseListHelper;

/**
 * 订阅号列表基类
 */
public abstract class SubscribeListBase extends BaseListHelper<Subscribe> {
}
