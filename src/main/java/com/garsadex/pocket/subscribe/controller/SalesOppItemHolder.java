/*
 * Binds one sales-opportunity row. The constructor keeps the row view and looks up its four text
 * views once. bind then fills them from a SalesOpp, showing a placeholder when the customer is
 * missing or deleted and colouring the step text by its percent.
 */
package com.garsadex.pocket.subscribe.controller;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;

public class SalesOppItemHolder {

	public View itemView;

	TextView salesNameView;
	TextView customerNameView;
	TextView priceView;
	TextView stepsView;

	/**
	 * initViews runs here, so the text view fields are set before bind can use them.
	 */
	public SalesOppItemHolder(View view) {
		super();
		itemView = view;

		initViews();
	}

	public void initViews() {
		salesNameView = (TextView) itemView.findViewById(R.id.tv_sales_name);
		customerNameView = (TextView) itemView.findViewById(R.id.tv_customer_name);
		priceView = (TextView) itemView.findViewById(R.id.tv_sales_price);
		stepsView = (TextView) itemView.findViewById(R.id.tv_sales_steps);
	}

	public void bind(final SalesOpp sale, int position) {
		salesNameView.setText(sale.content);
		// The placeholder is shown both when customer is null and when its isDelete flag is
		// anything other than IsDelete.NO.
		if (sale.customer != null && sale.customer.isDelete == IsDelete.NO) {
			customerNameView.setText(sale.customer.name);
		} else {
			customerNameView.setText("已被删除…");
		}
		priceView.setText(DistanceFormatter.format(sale.salePrice));
		// finished (100%) or lost (0%) steps are shown in grey
		if (sale.saleStep != null && ((int) sale.saleStep.percent == 100 || (int) sale.saleStep.percent == 0)) {
			stepsView.setTextColor(Color.parseColor("#999999"));
		} else {
			stepsView.setTextColor(Color.parseColor("#ff9f00"));
		}
		// With no step the text is set to empty, so the view shows nothing rather than any text
		// set on it earlier.
		if (sale.saleStep != null) {
			stepsView.setText(sale.saleStep.name + "(" + ((int) sale.saleStep.percent) + "%)");
		} else {
			stepsView.setText("");
		}
	}
}
