/*
 * Displays the invoice details saved in StoreAccountService and opens the invoice setting screen
 * when tapped. Domain info is shown first if it is valid, else the plain invoice detail, else a
 * "none" message. Coming back from the setting screen re-reads the saved values, so the text
 * matches what was just saved.
 */
package com.garsadex.pocket.store.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.service.StoreAccountService;

/**
 * 商店的开票信息：显示本地保存的开票信息，点击修改（账单设置）。
 */
public class InvoiceOfStore extends BaseImageCacheActivity {

	/**
	 * Request code for the setting screen; onActivityResult compares it to decide when to refresh.
	 */
	private static final int REQUEST_SETTING = 10300;

	private TextView infoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_list);
		((TextView) findViewById(R.id.store_list_title)).setText(R.string.store_invoice_of_store_title);
		// The shared list layout's empty view is used as the only display, so it is made visible
		// and clickable here.
		infoView = (TextView) findViewById(R.id.store_list_empty);
		infoView.setVisibility(View.VISIBLE);
		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DomainInfo info = StoreAccountService.getDomainInfo();
				// Both saved objects are passed so the setting screen can be filled in; the true
				// flag is passed through unchanged.
				IntentLauncher.StoreNavigator.openInvoiceSetting(InvoiceOfStore.this, StoreAccountService.getInvoiceDetail(), info, true, REQUEST_SETTING);
			}
		});
		showInfo();
	}

	private void showInfo() {
		DomainInfo info = StoreAccountService.getDomainInfo();
		InvoiceDetail detail = StoreAccountService.getInvoiceDetail();
		// Valid domain info wins even when a valid plain invoice detail is saved too.
		if (info != null && info.isValid()) {
			infoView.setText(info.companyName + "\n" + info.taxNumber + "\n" + info.receiver + " " + info.phone + "\n" + info.address);
		} else if (detail != null && detail.isValid()) {
			infoView.setText(detail.title + "\n" + detail.receiver + " " + detail.phone + "\n" + detail.address);
		} else {
			infoView.setText(R.string.store_invoice_none);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes whatever the result code is, since cancelling leaves the saved values as they
		// were and reloading them is harmless.
		if (requestCode == REQUEST_SETTING) {
			showInfo();
		}
	}
}
