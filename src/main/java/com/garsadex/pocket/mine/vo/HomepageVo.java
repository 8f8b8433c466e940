package com.garsadex.pocket.mine.vo;

/**
 * 企业主页的一次保存：图片由 FileNetService 先上传，之后交给 DataSender.sendHomepage；
 * success 为这次上传的结果。
 */
public class HomepageVo {
	public boolean success;
}
