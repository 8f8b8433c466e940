/*
 * Lists the calls a presenter makes to render a customer detail screen: the customer data with its
 * source and permission, load status and errors, labels, follow-up records, and a count for each
 * related section. isFinishing and isDestroyed let the caller check that the screen is still alive
 * before updating it.
 */
package com.garsadex.pocket.customer.wedget;

import java.util.List;

import com.garsadex.pocket.common.LoadStatus;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;

/**
 * 客户详情界面: CustomerInfoPresenter 把加载到的客户信息、各项数量和跟进记录交给它显示
 */
public interface CustomerInfoView {

	void showCustomerInfo(DataCallback.ResultSource source, boolean hasPermission, CustomerDetailVo detailVo);

	void bindCustomer(long customerId, CustomerDetailVo detailVo, DataCallback.ResultSource source);

	void showLoadError(DataCallback.DataResult<?> result);

	void showPermission(boolean hasPermission);

	void showLabels(CustomerLabelDoc labelDoc);

	void showComRecords(long sid, List<ComRecordLineVo> records);

	void setLoadStatus(LoadStatus status);

	/**
	 * The sales opportunity count is a long, while the other counts are ints.
	 */
	void setSalesOppCount(long count);

	void setScheduleCount(int count);

	void setComRecordCount(int count);

	void setNearCount(int count);

	void setAttachmentCount(int count);

	boolean isFinishing();

	boolean isDestroyed();
}
