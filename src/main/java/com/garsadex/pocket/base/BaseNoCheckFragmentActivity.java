package com.garsadex.pocket.base;

/**
 * 不做登录后检查（推送服务、印象签到迟到提醒）的界面基类，用于尚未进入公司时也要打开的界面
 */
public class BaseNoCheckFragmentActivity extends BaseLaunchActivity {
}
