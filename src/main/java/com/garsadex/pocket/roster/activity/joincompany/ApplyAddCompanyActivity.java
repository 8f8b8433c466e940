/*
 * Runs a two-step flow for applying to join a company, one fragment per step:
 * CompanyAccountFragment, then ApplyInfoFragment. showFragment replaces the container and pushes a
 * back stack entry named after the fragment's class. onBackStackChanged reads the top entry's name
 * to set the title, button texts and step indicator. The title's right button forwards to the
 * current fragment's onNextClick. The left button and system back pop one step, or finish the
 * activity on the first step. stepIndex is only decremented in this class, on each step back.
 */
package com.garsadex.pocket.roster.activity.joincompany;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseNoCheckFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.FragmentUtils;

public class ApplyAddCompanyActivity extends BaseNoCheckFragmentActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener {
	public static final String TAG = ApplyAddCompanyActivity.class.getSimpleName();
	public int stepIndex;

	private TitleBar titleBar;
	private CompanyService companyService = CompanyService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_add_company);
		companyService.fetchCompanyInfo(new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				if(result != null&&!result.isError){
					
				}
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		titleBar = TitleBar.createTitleWithCenter(this, true, 2, R.id.title_container, R.string.input_company_account, this, new Object[] { TextView.class, R.string.title_cancel, TitleBar.separatorMarker, TextView.class, R.string.title_next });
		Intent intent = getIntent();
		// When the intent's extra_start_step is 2, the account step is skipped and the info step
		// opens with all of the intent's extras as its arguments. Any other value, or no intent,
		// starts at the account step.
		if (intent != null && intent.getIntExtra("extra_start_step", 0) == 2) {
			showFragment(ApplyInfoFragment.class, intent.getExtras());
		} else {
			showFragment(CompanyAccountFragment.class, null);
		}
		setSwipeBackEnabled(false);
	}

	@Override
	public void onBackPressed() {
		// Decremented before the check, so it also drops when the activity finishes.
		stepIndex--;
		// More than one entry means an earlier step lies under the current one. With a single
		// entry, popping would leave the container empty, so the activity finishes instead.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.view_title_left:
			stepIndex--;
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				getSupportFragmentManager().popBackStack();
			} else {
				finish();
			}
			break;

		case R.id.view_title_right:
			FragmentManager fm = getSupportFragmentManager();
			int count = fm.getBackStackEntryCount();
			// The top entry's name is the simple class name passed to addToBackStack in
			// showFragment, and that name identifies the current step.
			if (count > 0) {
				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
				String name = entry.getName();
				if (name != null && name.equals(CompanyAccountFragment.class.getSimpleName())) {

					// The cast relies on the container holding the fragment that the top entry
					// names.
					CompanyAccountFragment nextFragment = (CompanyAccountFragment) fm.findFragmentById(R.id.fragment_container);
					nextFragment.onNextClick();
				} else if (name != null && name.equals(ApplyInfoFragment.class.getSimpleName())) {

					ApplyInfoFragment nextFragment = (ApplyInfoFragment) fm.findFragmentById(R.id.fragment_container);
					nextFragment.onNextClick();
				}
			} else {
				// With an empty back stack, the next button starts the account step.
				showFragment(CompanyAccountFragment.class, null);
			}
			break;
		default:
			break;
		}
	}

	public void showFragment(Class<?> cls, Bundle extras) {
		Object f;
		try {
			// The class needs a public no-argument constructor. If instantiation fails, the error
			// is only printed and nothing is shown. Classes that are not BaseApplyFragment are
			// ignored.
			f = cls.newInstance();
			if (f instanceof BaseApplyFragment) {
				BaseApplyFragment fragment = (BaseApplyFragment) f;
				if (extras != null) {
					fragment.setArguments(extras);
				}
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
				ft.replace(R.id.fragment_container, fragment);
				// onClick and onBackStackChanged compare against this simple class name.
				ft.addToBackStack(cls.getSimpleName());
				// Shows the current stepIndex before the commit. The texts for the new step are
				// set later, in onBackStackChanged.
				updateStep(stepIndex);
				FragmentUtils.commit(ft);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	private void updateStep(int newStep) {
		titleBar.setCurrentStep(newStep);
	}

	@Override
	public void onBackStackChanged() {
		// Runs after every push and pop, so the title texts follow the top entry. Entries with
		// other names leave the title unchanged.
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
			String name = entry.getName();
			if (name != null && name.equals(CompanyAccountFragment.class.getSimpleName())) {
				titleBar.setCenterTextResource(R.string.input_company_account);
				titleBar.setRightTextResource(0, R.string.next_step);
				titleBar.setLeftTextResource(0, R.string.cancel);
				updateStep(stepIndex);
			} else if (name != null && name.equals(ApplyInfoFragment.class.getSimpleName())) {
				titleBar.setCenterTextResource(R.string.apply_info);
				titleBar.setRightTextResource(0, R.string.finish);
				titleBar.setLeftTextResource(0, R.string.pre_step);
				updateStep(stepIndex);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the shared company service to cancel its pending requests once this screen is
		// destroyed.
		companyService.cancelRequests();
	}
}
