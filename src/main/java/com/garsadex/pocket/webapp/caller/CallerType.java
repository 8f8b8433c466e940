/*
 * Lists seven kinds of call whose result comes back from another screen.
 */
package com.garsadex.pocket.webapp.caller;

/**
 * 轻应用等界面返回结果的调用类型
 */
public enum CallerType {
    SELECT_PERSON, SHOW_MAP, BAR_CODE_SCAN, SHOW_PHOTO, TAKE_PHOTO, SELECT_PHOTO, VOICE_RECORD
}
