package com.garsadex.pocket.mine.event;

/**
 * 个人中心条目状态（红点）变化的事件，由 MineStateManager 通过 EventBus 发出
 */
public class MineEvent {
}
