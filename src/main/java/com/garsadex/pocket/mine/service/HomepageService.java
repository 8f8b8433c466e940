/*
 * Stamps a HomepageVo with its upload outcome, logs it and posts that same object on the default
 * EventBus; a null vo is ignored and nothing is posted.
 */
package com.garsadex.pocket.mine.service;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.vo.HomepageVo;

import org.greenrobot.eventbus.EventBus;

/**
 * 企业主页：DataSender 在图片上传结束后调用 send，结果通过 EventBus 发出（事件为 HomepageVo 本身）
 */
public class HomepageService {

	public static void send(HomepageVo vo, boolean successFlag) {
		if (vo == null) {
			return;
		}
		vo.success = successFlag;
		AppLogger.info("HomepageService", "homepage upload finished: " + successFlag);
		EventBus.getDefault().post(vo);
	}
}
