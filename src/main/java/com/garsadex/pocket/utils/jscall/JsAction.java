package com.garsadex.pocket.utils.jscall;

/**
 * 网页通过 moa://{json} 发起的一次调用
 */
public interface JsAction {

	/**
	 * 执行调用
	 */
	void execute();

	/**
	 * 调用的结果（选人、选图等界面返回后）交回给网页
	 */
	void notifyResult(Object result);
}
