package com.garsadex.pocket.connect;

/**
 * 页面持有的连接跟踪对象；连接状态本身由 ConnectManager 与 ConnectStatusRecorder 记录
 */
public class ConnectTracker {
}
