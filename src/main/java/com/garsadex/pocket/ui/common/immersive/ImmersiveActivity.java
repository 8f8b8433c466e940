package com.garsadex.pocket.ui.common.immersive;

/**
 * 标记接口：实现它的 Activity 使用沉浸式状态栏，标题栏上方留出状态栏高度的占位。
 */
public interface ImmersiveActivity {
}
