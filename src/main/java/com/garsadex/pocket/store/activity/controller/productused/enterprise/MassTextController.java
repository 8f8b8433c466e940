/*
 * Mass-text row controller that adds nothing to SmsRemainderController, so its row binding is
 * whatever that parent class does.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;

/**
 * 群发短信的行：剩余条数与可发短信的员工数（见 SmsRemainderController）
 */
public class MassTextController extends SmsRemainderController {

	public MassTextController(ProductInUseListActivity activity, ProductInUseController controller) {
		super(activity, controller);
	}
}
