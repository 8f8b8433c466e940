/*
 * Builds and edits the privacy section of a contact's profile. Values are name–value pairs in the
 * contact's extend data list; getValue reads them and updateContactField writes them.
 * updateContactField then uploads the contact and, on success, saves it locally. Row titles for
 * the fixed items come from privacy_basic_titles, and the profile form's field names come from
 * FORM_TITLES. The server's details list chooses which rows show, and buildCustomDetails picks out
 * the remaining custom keys. Birthday values carry LUNAR_FLAG in storage and the lunar mark string
 * on screen, and the static helpers convert between the two.
 */
package com.garsadex.pocket.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.mine.activity.ContactExtendActivity;
import com.garsadex.pocket.mine.activity.ItemPrivacyInfo;
import com.garsadex.pocket.protobuf.PB_PersonDataStatusDetail;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 个人资料里的隐私信息：十项固定信息（出生日期、民族、紧急联系人……，行的 tag 是序号）和企业自定义的
 * 属性（tag 是属性的 key），都以“名称 - 取值”存在联系人的扩展信息里。企业的资料设置列出要显示的项
 * （PB_PersonDataStatusDetail.key 即项的名称），未列出的固定项不显示。
 * 生日可标为农历：存的值是“yyyy-MM-dd”后接标志，显示时标志换成“（农历）”。
 */
public class PrivacyHelper {

	/** 存储的生日值里表示农历的标志 */
	private static final String LUNAR_FLAG = ",1";
	/** 固定项里紧急联系人的序号：姓名存在该项名称下，电话存在 EMERGENCY_PHONE 下 */
	private static final int EMERGENCY_INDEX = 7;
	/**
	 * A stored item name, so the emergency phone is looked up by this exact text rather than by a
	 * title from resources.
	 */
	public static final String EMERGENCY_PHONE = "紧急联系电话";
	/**
	 * Field names of the profile form. buildCustomDetails and getHiddenTitles compare detail keys
	 * against these strings as resolved in the current locale.
	 */
	private static final int[] FORM_TITLES = { R.string.name_title, R.string.sex_title, R.string.company_title,
			R.string.depart_title, R.string.jobnumber_title, R.string.phone_title, R.string.mail_title,
			R.string.address_title };

	/** 民族的选项 */
	public final String[] nations;
	/**
	 * Index-aligned fixed-item titles: index 0 is treated as the birthday and EMERGENCY_INDEX as
	 * the emergency contact, and each title is also the stored item name.
	 */
	private final String[] titles;

	/**
	 * Both arrays are read once per instance from the application's resources.
	 */
	public PrivacyHelper() {
		Resources res = MoaApplication.getInstance().getResources();
		nations = res.getStringArray(R.array.nations);
		titles = res.getStringArray(R.array.privacy_basic_titles);
	}

	/**
	 * 为十项固定信息各建一行加到 parent 和 items 里，内容取自联系人
	 */
	public void addPrivacyItems(Context context, Contact contact, ViewGroup parent, List<ItemPrivacyInfo> items,
			int layoutId, boolean clickable, ItemPrivacyInfo.IClick click) {
		// Null details means no filter, so every fixed row stays visible.
		addPrivacyItems(context, contact, parent, items, layoutId, clickable, null, click);
	}

	/**
	 * 同上；details 不为空时只显示其中列出的项（其余的行仍在 items 里，保持按序号取行）
	 */
	public void addPrivacyItems(Context context, Contact contact, ViewGroup parent, List<ItemPrivacyInfo> items,
			int layoutId, boolean clickable, List<PB_PersonDataStatusDetail> details, ItemPrivacyInfo.IClick click) {
		// keysOf drops null entries and null keys; an empty result means every row is shown.
		List<String> shown = keysOf(details);
		for (int i = 0; i < titles.length; i++) {
			String value = getValue(contact, titles[i]);
			// Only index 0 is formatted as a birthday: a stored "D,1" is shown as D followed by
			// the lunar mark.
			String content = i == 0 ? formatBirthday(context, 0, value) : value;
			ItemPrivacyInfo item = new ItemPrivacyInfo(context, parent, layoutId, titles[i], content, i, clickable, click);
			if (i == EMERGENCY_INDEX) {
				// The emergency row holds two values, the name at 0 and the phone at 1, read from
				// two stored items. refreshContent then redraws the row from them.
				item.setValue(0, value);
				item.setValue(1, getValue(contact, EMERGENCY_PHONE));
				item.refreshContent();
			}
			// Hidden rows are still added to items, so items.get(i) remains the row for titles[i].
			if (!shown.isEmpty() && !shown.contains(titles[i])) {
				item.getView().setVisibility(View.GONE);
			}
			items.add(item);
		}
	}

	/**
	 * 为每个自定义属性建一行（tag 是属性的 key），与 details 一一对应
	 */
	public void addPrivacyItems(Context context, Contact contact, List<PB_PersonDataStatusDetail> details,
			ViewGroup parent, List<ItemPrivacyInfo> items, int layoutId, boolean clickable, ItemPrivacyInfo.IClick click) {
		// Null details adds no rows.
		if (details == null) {
			return;
		}
		for (PB_PersonDataStatusDetail d : details) {
			// The detail key serves as the title, the stored item name and the tag of the row.
			items.add(new ItemPrivacyInfo(context, parent, layoutId, d.key, getValue(contact, d.key), d.key, clickable,
					click));
		}
	}

	/**
	 * 列出的项里企业自定义的属性（既非资料表单的项，也非十项固定信息）
	 */
	public List<PB_PersonDataStatusDetail> buildCustomDetails(List<PB_PersonDataStatusDetail> details) {
		List<PB_PersonDataStatusDetail> result = new ArrayList<PB_PersonDataStatusDetail>();
		if (details == null) {
			return result;
		}
		// formTitles returns a new list, so adding the fixed titles here does not affect later
		// calls.
		List<String> known = formTitles();
		for (String t : titles) {
			known.add(t);
		}
		for (PB_PersonDataStatusDetail d : details) {
			// A key equal to a form field name or a fixed title is excluded. For keys {a form
			// field name, "X"}, only X's detail is returned.
			if (d != null && !TextUtils.isEmpty(d.key) && !known.contains(d.key)) {
				result.add(d);
			}
		}
		return result;
	}

	/**
	 * 列出的项里属于十项固定信息的那些（按列出的顺序）
	 */
	public List<PB_PersonDataStatusDetail> buildBaseDetails(List<PB_PersonDataStatusDetail> details) {
		List<PB_PersonDataStatusDetail> result = new ArrayList<PB_PersonDataStatusDetail>();
		if (details == null) {
			return result;
		}
		for (PB_PersonDataStatusDetail d : details) {
			// Keeps the server's order, not the order of titles; duplicate keys are all kept.
			if (d != null && !TextUtils.isEmpty(d.key) && Arrays.asList(titles).contains(d.key)) {
				result.add(d);
			}
		}
		return result;
	}

	/**
	 * 资料表单（姓名、性别、部门……）里没有列出、应当隐藏的项的名称；没有设置时不隐藏任何项
	 */
	public List<String> getHiddenTitles(List<PB_PersonDataStatusDetail> details) {
		List<String> hidden = new ArrayList<String>();
		List<String> shown = keysOf(details);
		// No settings at all hides nothing, rather than hiding every form field.
		if (shown.isEmpty()) {
			return hidden;
		}
		// If details list only the name and phone titles, every other form field name comes back.
		for (String t : formTitles()) {
			if (!shown.contains(t)) {
				hidden.add(t);
			}
		}
		return hidden;
	}

	/**
	 * 打开文字输入页，结果（extra "content"）交回 requestCode；inputType 小于 0 时不限定输入类型
	 */
	public void showEditDialog(Activity activity, String title, String hint, String content, int lines, int maxLength,
			int minLength, int requestCode, int inputType) {
		Intent intent = new Intent(activity, ContactExtendActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("hint_text", hint);
		intent.putExtra("content", content);
		intent.putExtra("default_lines", lines);
		intent.putExtra("max_length", maxLength);
		intent.putExtra("min_length", minLength);
		// A negative inputType sends no input_type extra at all; 0 and above are sent as given.
		if (inputType >= 0) {
			intent.putExtra("input_type", inputType);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 把名称为 name 的项设为 value（没有则添加），随成员资料上传
	 */
	public void updateContactField(Contact contact, String name, String value) {
		// A null contact is ignored and nothing is uploaded.
		if (contact == null) {
			return;
		}
		// Creates the blob and the list when missing, so a contact without extend data can take
		// its first value.
		if (contact.contactBlob == null) {
			contact.contactBlob = new Contact.ContactBlob();
		}
		if (contact.contactBlob.contactExtendDataList == null) {
			contact.contactBlob.contactExtendDataList = new ArrayList<Contact.ContactExtendData>();
		}
		for (Contact.ContactExtendData d : contact.contactBlob.contactExtendDataList) {
			// Only the first entry with this name is updated.
			if (d != null && TextUtils.equals(d.name, name)) {
				// Replaces the whole array, dropping any further values stored under this name.
				d.data = new String[] { value };
				// Each call uploads the whole contact at once, so editing two fields sends two
				// requests.
				upload(contact);
				return;
			}
		}
		Contact.ContactExtendData d = new Contact.ContactExtendData();
		d.name = name;
		d.data = new String[] { value };
		contact.contactBlob.contactExtendDataList.add(d);
		upload(contact);
	}

	/** 上传成员资料（ContactNetService.updateContact），成功后存进本地通讯录 */
	private static void upload(final Contact contact) {
		// The local store is updated only when the result has no error. On failure, the in-memory
		// contact keeps the change but the local copy does not.
		ContactNetService.updateContact(contact, new ContactProtocolBuilder().buildPersonControl(PersonScope.PART),
				new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (!result.isError) {
							ContactService.updateContact(contact);
						}
					}
				});
	}

	/** 显示的生日是否标为农历 */
	public static boolean isBirthdayChecked(Context context, String content) {
		// Accepts both forms, the stored LUNAR_FLAG or the displayed lunar mark, so it works on
		// either text.
		return content != null && (content.endsWith(LUNAR_FLAG)
				|| content.endsWith(context.getString(R.string.privacy_lunar_mark)));
	}

	/** 第 index 项显示或存储的内容里的日期文字（生日去掉农历标记） */
	public static String getDateText(int index, String content) {
		// Only index 0, the birthday, carries a mark; other indexes and null are returned as
		// given.
		if (index != 0 || content == null) {
			return content;
		}
		String mark = MoaApplication.getInstance().getString(R.string.privacy_lunar_mark);
		// The storage flag is checked first: "D,1" gives D.
		if (content.endsWith(LUNAR_FLAG)) {
			return content.substring(0, content.length() - LUNAR_FLAG.length());
		}
		if (content.endsWith(mark)) {
			return content.substring(0, content.length() - mark.length());
		}
		return content;
	}

	/** 生日选择框下方的“按农历过生日”勾选框（id 为 birthdayCheckLayout），checked 为 1 时选中 */
	public static View createBirthdayCheckView(Context context, int checked) {
		CheckBox box = new CheckBox(context);
		// A fixed id lets the containing dialog find the box again with findViewById.
		box.setId(R.id.birthdayCheckLayout);
		box.setText(R.string.privacy_lunar_birthday);
		// Any other value, including 0, leaves the box unchecked.
		box.setChecked(checked == 1);
		return box;
	}

	/** 存储的生日值：农历时在日期后加标志 */
	public static String markBirthday(String date, boolean lunar) {
		// Date D with lunar true gives "D,1", the form that getDateText and formatBirthday strip
		// again.
		return lunar ? date + LUNAR_FLAG : date;
	}

	/** 第 index 项存储的值换成显示的文字（生日的标志换成“（农历）”） */
	public static String formatBirthday(Context context, int index, String value) {
		if (index != 0 || value == null || !value.endsWith(LUNAR_FLAG)) {
			return value;
		}
		// "D,1" becomes D followed by the privacy_lunar_mark string; values without the flag are
		// returned unchanged.
		return value.substring(0, value.length() - LUNAR_FLAG.length()) + context.getString(R.string.privacy_lunar_mark);
	}

	private List<String> formTitles() {
		Resources res = MoaApplication.getInstance().getResources();
		List<String> list = new ArrayList<String>();
		for (int id : FORM_TITLES) {
			// Resolved on every call in the current locale.
			list.add(res.getString(id));
		}
		return list;
	}

	private static List<String> keysOf(List<PB_PersonDataStatusDetail> details) {
		List<String> keys = new ArrayList<String>();
		if (details != null) {
			for (PB_PersonDataStatusDetail d : details) {
				if (d != null && d.key != null) {
					keys.add(d.key);
				}
			}
		}
		return keys;
	}

	/**
	 * Matches the name exactly and returns the first value of the first entry that has data.
	 * Entries with null or empty data are skipped, so a later entry of the same name can still
	 * supply the value. Returns an empty string when nothing matches.
	 */
	private static String getValue(Contact contact, String name) {
		if (contact == null || contact.contactBlob == null || contact.contactBlob.contactExtendDataList == null) {
			return "";
		}
		for (Contact.ContactExtendData d : contact.contactBlob.contactExtendDataList) {
			if (d != null && TextUtils.equals(d.name, name) && d.data != null && d.data.length > 0) {
				return d.data[0] == null ? "" : d.data[0];
			}
		}
		return "";
	}
}
