package com.garsadex.pocket.base;

/**
 * 带加载框的界面基类；异步加载的回调通过isActivityDestroyed判断界面是否还在
 */
public class LoadingSaveActivity extends BaseUmengStatisActivity {
}
