/*
 * The EntityField indexes 1 to 3 number the three fields that hold the label, the customer type
 * and the message text.
 */
package com.garsadex.pocket.common.vo.form;

import com.garsadex.pocket.common.annotation.EntityField;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;

/**
 * 群发短信表单收集成的实体：发给哪个标签的客户、客户类型、短信内容。
 */
public class SmsFormVo {

	@EntityField(index = 1)
	public CustomerLabelDoc labelDoc;

	@EntityField(index = 2)
	public int custmType;

	@EntityField(index = 3)
	public String content;
}
