package com.garsadex.pocket.common.net;

/**
 * JSON 应答的公共部分：result 小于 0 为错误码
 */
public class BaseResponse {

	public int result;
}
