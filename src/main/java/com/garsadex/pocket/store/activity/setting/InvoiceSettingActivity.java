/*
 * Edits invoice details in one of two states: a plain invoice with a title (state 1) or a VAT
 * invoice with company, tax number and bank fields (state 2). The incoming extras fill the form
 * and choose the state, and the radio group switches it later, showing only the fields of that
 * state. On submit the visible fields are read into the object for the current state; incomplete
 * data gets a toast, complete data is saved through StoreAccountService and returned. Subclasses
 * can override parseIntentExtras, submitInvoice and submitInvoiceDetail.
 */
package com.garsadex.pocket.store.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.common.vo.form.FormValues;
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.entity.InvoiceDetailBase;
import com.garsadex.pocket.store.service.StoreAccountService;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 账单设置：填写开票信息（状态 1 为普通发票，2 为增值税发票的企业信息），填全后保存在本地并带回
 * extra_invoice_detail。AskforInvoiceActivity 在此之上为一笔订单申请发票。
 */
public class InvoiceSettingActivity extends BaseImageCacheActivity implements View.OnClickListener {

	/**
	 * State values; the same numbers are accepted from extra_invoice_type and passed to
	 * FormUtils.parseForm.
	 */
	public static final int STATE_INVOICE_DETAIL = 1;
	public static final int STATE_DOMAIN_INFO = 2;

	private int activityState = STATE_INVOICE_DETAIL;
	/**
	 * When true, enter and exit animations are applied; it comes from extra_animate.
	 */
	private boolean animate;

	private EditText titleEdit;
	private EditText companyEdit;
	private EditText taxNumberEdit;
	private EditText bankEdit;
	private EditText bankAccountEdit;
	private EditText receiverEdit;
	private EditText phoneEdit;
	private EditText addressEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_invoice_setting);
		titleEdit = (EditText) findViewById(R.id.store_invoice_title);
		companyEdit = (EditText) findViewById(R.id.store_invoice_company);
		taxNumberEdit = (EditText) findViewById(R.id.store_invoice_tax_number);
		bankEdit = (EditText) findViewById(R.id.store_invoice_bank);
		bankAccountEdit = (EditText) findViewById(R.id.store_invoice_bank_account);
		receiverEdit = (EditText) findViewById(R.id.store_invoice_receiver);
		phoneEdit = (EditText) findViewById(R.id.store_invoice_phone);
		addressEdit = (EditText) findViewById(R.id.store_invoice_address);
		findViewById(R.id.store_invoice_submit).setOnClickListener(this);
		// Must run after the fields are found and before the radio group is set up, because it
		// fills the fields and sets the animate flag and the state used below.
		parseIntentExtras(getIntent());
		if (animate) {
			AndroidUtils.applyEnterAnimation(this);
		}
		RadioGroup typeGroup = (RadioGroup) findViewById(R.id.store_invoice_type);
		// The radio button is checked before the listener is attached, so this does not trigger
		// it; the explicit setActivityState call below applies the field visibility instead.
		typeGroup.check(activityState == STATE_DOMAIN_INFO ? R.id.store_invoice_vat : R.id.store_invoice_normal);
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setActivityState(checkedId == R.id.store_invoice_vat ? STATE_DOMAIN_INFO : STATE_INVOICE_DETAIL);
			}
		});
		setActivityState(activityState);
	}

	/**
	 * 读出传入的开票信息：有增值税企业信息时为状态 2，否则为 1；extra_invoice_type 可指定状态
	 */
	protected Intent parseIntentExtras(Intent intent) {
		InvoiceDetail detail = (InvoiceDetail) intent.getSerializableExtra("extra_invoice_detail");
		DomainInfo info = (DomainInfo) intent.getSerializableExtra("extra_domain_info");
		animate = intent.getBooleanExtra("extra_animate", false);
		// Domain info fills the VAT fields and the shared receiver, phone and address fields.
		if (info != null) {
			activityState = STATE_DOMAIN_INFO;
			companyEdit.setText(info.companyName);
			taxNumberEdit.setText(info.taxNumber);
			bankEdit.setText(info.bank);
			bankAccountEdit.setText(info.bankAccount);
			fillBase(info);
		}
		// Detail is applied after info, so when both are given its receiver, phone and address
		// overwrite the info's, but the state stays 2.
		if (detail != null) {
			if (info == null) {
				activityState = STATE_INVOICE_DETAIL;
			}
			titleEdit.setText(detail.title);
			fillBase(detail);
		}
		// The default 0 is ignored, as is any value other than 1 or 2. Example: info and detail
		// both given with type 1 end in state 1, showing the title field.
		int type = intent.getIntExtra("extra_invoice_type", 0);
		if (type == STATE_INVOICE_DETAIL || type == STATE_DOMAIN_INFO) {
			activityState = type;
		}
		return intent;
	}

	private void fillBase(InvoiceDetailBase base) {
		receiverEdit.setText(base.receiver);
		phoneEdit.setText(base.phone);
		addressEdit.setText(base.address);
	}

	/**
	 * Only visibility changes; text typed into the hidden fields is kept, and receiver, phone and
	 * address stay visible in both states.
	 */
	private void setActivityState(int state) {
		activityState = state;
		boolean vat = state == STATE_DOMAIN_INFO;
		titleEdit.setVisibility(vat ? View.GONE : View.VISIBLE);
		companyEdit.setVisibility(vat ? View.VISIBLE : View.GONE);
		taxNumberEdit.setVisibility(vat ? View.VISIBLE : View.GONE);
		bankEdit.setVisibility(vat ? View.VISIBLE : View.GONE);
		bankAccountEdit.setVisibility(vat ? View.VISIBLE : View.GONE);
	}

	public int getActivityState() {
		return activityState;
	}

	/**
	 * 当前状态的表单项：键 -> 输入框
	 */
	public Map<String, EditText> getFormItems() {
		// A LinkedHashMap keeps the fields in this insertion order: the state's own fields first,
		// then receiver, phone and address.
		Map<String, EditText> items = new LinkedHashMap<String, EditText>();
		if (activityState == STATE_DOMAIN_INFO) {
			items.put(InvoiceDetailBase.KEY_COMPANY_NAME, companyEdit);
			items.put(InvoiceDetailBase.KEY_TAX_NUMBER, taxNumberEdit);
			items.put(InvoiceDetailBase.KEY_BANK, bankEdit);
			items.put(InvoiceDetailBase.KEY_BANK_ACCOUNT, bankAccountEdit);
		} else {
			items.put(InvoiceDetailBase.KEY_TITLE, titleEdit);
		}
		items.put(InvoiceDetailBase.KEY_RECEIVER, receiverEdit);
		items.put(InvoiceDetailBase.KEY_PHONE, phoneEdit);
		items.put(InvoiceDetailBase.KEY_ADDRESS, addressEdit);
		return items;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.store_invoice_submit) {
			submitInvoice();
		}
	}

	/**
	 * 收集表单；没填全时提示，不提交
	 */
	protected void submitInvoice() {
		// The state decides both which fields are read and which object is built from them,
		// DomainInfo for state 2 and InvoiceDetail otherwise.
		FormValues values = FormUtils.parseForm(this, getFormItems(), activityState);
		InvoiceDetailBase detail = activityState == STATE_DOMAIN_INFO ? new DomainInfo(values) : new InvoiceDetail(values);
		if (!detail.isValid()) {
			showToastRes(R.string.store_invoice_incomplete);
			return;
		}
		submitInvoiceDetail(detail);
	}

	/**
	 * 保存开票信息并带回
	 */
	protected void submitInvoiceDetail(InvoiceDetailBase detail) {
		// Saved locally first, so screens that read StoreAccountService see the new values when
		// this one returns.
		StoreAccountService.saveInvoiceDetail(detail);
		Intent intent = new Intent();
		intent.putExtra("extra_invoice_detail", detail);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		if (animate) {
			AndroidUtils.applyExitAnimation(this);
		}
	}
}
