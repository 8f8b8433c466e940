/*
 * Lets the user edit an existing subtask, reusing the create-subtask screen it extends.
 * readIntentData takes the TaskVo from the launching intent, fills title, deadline and principal
 * from it, and records their starting values. submit later compares the current values with that
 * snapshot and sends only the changed fields to TaskService. A deadline change is sent to the
 * server right away. Description editing happens in MissionSubEditDetailsActivity (request 1345)
 * and principal selection in a contact picker (request 1001), and both flow back through
 * onActivityResult. Each success, including a confirmed delete, ends the screen with RESULT_OK and
 * the task under "extra_taskvo_just_edited".
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.uin.widget.IsolatedFormButton;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;

/**
 * 修改子任务界面，其中很多行为跟创建子任务界面是一致的，所以直接继承共用代码
 */
public class MissionSubEditActivity extends MissionSubBaseCreateActivity {

	/** 修改的任务对象 */
	protected TaskVo taskVo;

	/** 任务描述表单 */
	protected TextImageNormalForm detailsForm;

	/** 删除子任务按钮 */
	protected IsolatedFormButton deleteButton;

	/** 删除子任务确认提醒对话框 */
	private MoaAlertDialog deleteDialog;

	/** 编辑前的详细描述内容 */
	private String originalDetails;

	/** 进入编辑时，初始的负责人 */
	private Contact originalPrincipal;

	/** 编辑前的截止时间 */
	private long originalDeadline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTitleBar() {
		super.initTitleBar();

		// 显示返回键和改为图片
		titleBar.showLeftItem(0);
		// Swaps the left title item for an image button that shows the back arrow.
		ImageButton ibClose = new ImageButton(this);
		ibClose.setImageResource(R.drawable.new_back_btn);
		titleBar.replaceItem(R.id.view_title_left, ibClose, null);
	}

	/**
	 * 从传递过来的Intent对象中读取数据
	 */
	@Override
	protected void readIntentData() {
		super.readIntentData();

		// 获得要修改的子任务
		taskVo = getIntent().getParcelableExtra("extra_task_vo");
		// finish() only schedules the close, so the rest of the setup still runs with a null
		// taskVo; fillViews checks for that.
		if (taskVo == null) {
			showToastRes(R.string.mission_not_exist);
			finish();

		} else {
			title = taskVo.title;
			deadline = taskVo.deadTime;
			// Only the first principal in the list is used; an empty or null list leaves no
			// principal.
			principal = taskVo.principals != null && taskVo.principals.size() > 0
					? SimpleContact.SimpleContactFactory.toContact(taskVo.principals.get(0)) : null;

			// Must run after the fields above are set, because the snapshot copies principal and
			// taskVo's values.
			recordOriginalValues();
		}
	}

	@Override
	protected int getTitleRes() {
		return R.string.mission_edit_sub_mission;
	}

	@Override
	protected void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("extra_taskvo_just_edited", taskVo);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected boolean canQuit() {
		// 修改子任务时，没有弹出是否保存修改的提醒框
		return true;
	}

	@Override
	protected Task buildTask() {
		Task t = super.buildTask();
		// A subtask has at most one head contact; with no principal the field is set to null
		// rather than to an empty list.
		if (principal != null) {
			t.headContacts = new ArrayList<SimpleContact>();
			t.headContacts.add(new SimpleContact(principal));
		} else {
			t.headContacts = null;
		}

		return t;
	}

	/**
	 * 点击负责人时，打开联系人选择界面，
	 * 
	 * 此处使用<code>IntentLauncher.CommonNavigator.openContactsWithAction</code>
	 * 方法，使用指定好的比较特殊的回调PrincipalSelectCallback和PrincipalParams参数
	 * @see MissionSettingActivity
	 */
	@Override
	protected void selectPrincipal() {
		ArrayList<Contact> cs = new ArrayList<Contact>();
		// Contacts flagged as deleted are left out of the list passed to the picker.
		for (Contact c : selectedContacts) {
			if (c.isDelete != IsDelete.YES) {
				cs.add(c);
			}
		}
		// The callback and params come from MissionSettingActivity; the id 0L stands for "no
		// current principal". Request code 1001 routes the reply to onPrincipalSelected.
		IntentLauncher.CommonNavigator
				.openContactsWithAction(this, cs, getString(R.string.mission_select_sub_mission_principal),
						new MissionSettingActivity.PrincipalSelectCallback(),
						new MissionSettingActivity.PrincipalParams(taskVo.serverId, principal != null ? principal.serverId
								: 0L), 1001);
	}

	/**
	 * 单独修改截止时间并提交到服务器
	 */
	@Override
	protected void onDeadlineChanged(final long t) {
		// Sends a request that carries only the server id, the new deadline and ctrl "DEADLINE",
		// so no other field is touched.
		Task task = new Task();
		task.serverId = taskVo.serverId;
		task.ctrl = Task.TaskField.DEADLINE.name();
		task.deadTime = t;

		// 向服务器提交
		showLoading(R.string.mission_modifying);
		TaskService.uploadTaskPicturesForId(task, new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The reply can arrive after the screen has closed; in that case the UI is
						// left alone.
						if (isFinishing() || isActivityDestroyed()) {
							return;
						}
						dismissLoadingDialog();
						if (result.isError) {
							new ErrorHandler().showError(MissionSubEditActivity.this, result.errorCode);
						} else {
							// 截止时间修改成功
							MissionSubEditActivity.super.onDeadlineChanged(t);
							taskVo.deadTime = t;
						}
					}
				});
			}
		});
	}

	/**
	 * 对子任务里的内容进行编辑
	 * 1.截止时间修改
	 * 2.负责人修改
	 * 3.详细内容修改
	 */
	@Override
	protected void submit() {
		// code becomes nonzero if any field changed. ctrl lists the changed field names, each
		// followed by a space. For example, a new deadline plus new details gives "DEADLINE
		// CONTENT ".
		int code = 0;
		StringBuilder ctrl = new StringBuilder();
		if (isDeadlineChanged()) {
			code |= 1;
			ctrl.append(Task.TaskField.DEADLINE.name() + " ");
		}
		if (isPrincipalChanged()) {
			code |= 1;
			ctrl.append(Task.TaskField.HEAD.name() + " ");
		}
		if (isDetailsChanged()) {
			code |= 1;
			ctrl.append(Task.TaskField.CONTENT.name() + " ");
		}
		if (code == 0) {
			// 没有修改任何东西，不需要访问服务器
			finish();

		} else {
			// buildTask supplies the edited values, and the server id and ctrl tell the server
			// which task to update and which fields to apply.
			final Task task = buildTask();
			task.serverId = taskVo.serverId;
			task.ctrl = ctrl.toString();

			// 请求服务器进行修改
			showLoading(R.string.mission_modifying);
			TaskService.uploadTaskPicturesForId(task, new ResultCallback() {
				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
					dismissLoadingDialog();
					runOnUiThread(new Runnable() {
						public void run() {
							if (result.isError) {
								new ErrorHandler().showError(MissionSubEditActivity.this, result.errorCode);
							} else {
								// 编辑成功，保留原任务中未在此修改的信息
								TaskVo vo = TaskVo.TaskVoFactory.create(task);
								vo.creator = taskVo.creator;
								vo.memberContacts = taskVo.memberContacts;
								vo.parentId = taskVo.parentId;
								vo.id = taskVo.id;
								vo.createTime = taskVo.createTime;
								Intent data = new Intent();
								data.putExtra("extra_taskvo_just_edited", vo);
								setResult(RESULT_OK, data);
								finish();
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected boolean isCreating() {
		return false;
	}

	/**
	 * 更新“负责人”表单的值，并确保其可见
	 */
	@Override
	protected void showPrincipal() {
		// Shows the first selected contact unless it is flagged as deleted; otherwise the row is
		// cleared.
		if (selectedContacts != null && selectedContacts.size() > 0 && selectedContacts.get(0).isDelete != IsDelete.YES) {
			Contact contact = selectedContacts.get(0);
			String name = contact.getName();
			principalForm.setValue(name);
		} else {
			principalForm.clearValue();
		}

		// The row is made visible and its divider indent switched off only the first time it is
		// hidden.
		if (principalForm.getVisibility() != View.VISIBLE) {
			principalForm.setVisibility(View.VISIBLE);
			principalForm.setTopDividerIndent(false);
		}
	}

	@Override
	protected void initSubViews() {
		super.initSubViews();

		// 删除任务
		deleteButton = (IsolatedFormButton) findViewById(R.id.ifb_delete);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(this);

		// 对于子任务而言，描述文本框不在此处直接编辑，而是点击“描述”进入编辑界面，
		// 所以隐藏掉原本的输入框
		View ll = findViewById(R.id.ll_content);
		// The inline input stays in the layout, hidden; setDetails still writes into it, and
		// isDetailsChanged reads from it.
		ll.setVisibility(View.GONE);

		// 显示描述内容的表单行
		detailsForm = (TextImageNormalForm) findViewById(R.id.tinf_to_edit);
		detailsForm.setVisibility(View.VISIBLE);
		detailsForm.setOnClickListener(this);

		// fillViews is called last because it needs detailsForm and the base forms to be found
		// first, and it reads the original values recorded in readIntentData.
		fillViews();
	}

	/**
	 * Empty override, so the base class behaviour for this hook does not run for the hidden input.
	 */
	@Override
	protected void watchDetailsInput() {
	}

	/**
	 * 打开任务编辑Details界面，即任务的描述信息
	 */
	protected void openDetailsEditor() {
		// Request code 1345 routes the result to onDetailsEdited.
		IntentLauncher.MissionNavigator.openMissionSubEditDetails(this, taskVo, 1345);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tinf_to_edit:
				// 编辑描述项
				openDetailsEditor();
				break;
			case R.id.ifb_delete:
				// 删除子任务
				confirmDelete();
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * 对全局的几个变量进行赋值，用于后面的对比，确定修改前和修改后是否做了什么修改，以便告知服务器处理
	 * 
	 * 已经在<code>readIntentData()</code>中进行了<code>taskVo</code>的赋值，
	 * 所以此处依赖于<code>readIntentData()</code>方法的操作。
	 */
	protected void recordOriginalValues() {
		originalPrincipal = principal;
		// Null content becomes "" and the text is trimmed, so it can be compared with the trimmed
		// input in isDetailsChanged.
		originalDetails = taskVo.content == null ? "" : taskVo.content.trim();
		originalDeadline = taskVo.deadTime;
	}

	/**
	 * 对界面进行修改前的初始化装填数据
	 */
	protected void fillViews() {
		if (taskVo != null) {
			setDetails(taskVo.content);
			if (originalPrincipal != null && originalPrincipal.isDelete != IsDelete.YES) {
				// 设置负责人文本
				principalForm.setValue(originalPrincipal.name);
			}

			// 设置截止时间
			if (taskVo.deadTime > 0L) {
				// A deadline of 0 or less is treated as none, and the form is left blank.
				deadlineForm.setValue(DateUtils.format(taskVo.deadTime, "yyyy-MM-dd", DateUtils.getTimeZone()));
			}
		}
	}

	protected boolean isDetailsChanged() {
		return !detailsInput.getText().toString().trim().equals(originalDetails);
	}

	protected boolean isPrincipalChanged() {
		// Principals are compared by serverId. null to X counts as a change, X to null counts as a
		// change, and two Contact objects with the same serverId do not.
		return (originalPrincipal == null && principal != null)
				|| (originalPrincipal != null && (principal == null || (originalPrincipal.serverId != principal.serverId)));
	}

	protected boolean isDeadlineChanged() {
		return deadline != originalDeadline;
	}

	/**
	 * 删除子任务
	 */
	private void confirmDelete() {
		// The dialog is built once and reused; the listener is set again on each call.
		if (deleteDialog == null) {
			MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
			deleteDialog = builder.setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no)).create();
		}

		deleteDialog.setMessage(getString(R.string.mission_delete_sub_mission_alert));
		deleteDialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading(R.string.deleting_now);
				TaskService.deleteTask(taskVo.serverId, new ResultCallback() {
					@Override
					public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
						if (isFinishing() || isActivityDestroyed()) {
							return;
						}
						dismissLoadingDialog();
						runOnUiThread(new Runnable() {
							public void run() {
								if (result.isError) {
									new ErrorHandler().showError(MissionSubEditActivity.this, result.errorCode);
								} else {
									Intent data = new Intent();
									data.putExtra("extra_taskvo_just_edited", taskVo);
									// The deleted flag lets the caller tell a removal apart from
									// an edit, since both use the same result key.
									data.putExtra("extra_task_deleted", true);
									setResult(RESULT_OK, data);
									finish();
								}
							}
						});
					}
				});
			}
		});
		deleteDialog.show();
	}

	/**
	 * 隐藏的输入框也放上内容：提交前的检查、是否修改过和提交的内容都读它
	 */
	@Override
	protected void setDetails(final String details) {
		// A null value is ignored, so the previous text stays in both the hidden input and the
		// form row.
		if (details != null) {
			super.setDetails(details);
			detailsForm.setValue(details);
		}
	}

	protected void onDetailsEdited(final Intent data) {
		// MissionSubEditDetailsActivity has already saved this text on the server; here it only
		// updates the screen and the local taskVo.
		String newDetails = data.getStringExtra("extra_details_after_edited");
		setDetails(newDetails);
		taskVo.content = newDetails;
	}

	protected void onPrincipalSelected(Intent data) {
		Contact con = data.getParcelableExtra("extra_contact_selected");
		// A null contact, for example when none was returned, leaves the current principal
		// unchanged.
		if (con != null) {
			if (taskVo.principals == null) {
				taskVo.principals = new ArrayList<SimpleContact>();
			}

			SimpleContact sim = new SimpleContact(con);
			// The list is cleared first, so the task keeps exactly one principal.
			taskVo.principals.clear();
			taskVo.principals.add(sim);
			principalForm.setValue(sim.name);
			principal = con;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies to 1345 and 1001 are handled here; everything else goes to the
		// base class.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1345:
					onDetailsEdited(data);
					break;
				case 1001:
					onPrincipalSelected(data);
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
