/*
 * Builds the chat page's more panel as a four-column grid of text keys, one per attachment type
 * allowed in the current chat. newInstance copies the options into the arguments bundle, and
 * onCreate reads them back, so they survive recreation of the fragment. availableTypes applies the
 * rules and fill redraws the grid. A click reports the type to the host activity when that
 * activity implements OnAttachmentClickListener.
 */
package com.garsadex.pocket.IM.activity.componfragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页“更多”面板：图片、拍照、名片、位置、电话、任务、日程、文件
 */
public class AttachmentFragment extends Fragment {

	public enum AttachmentType {
		PICTURE, CAMERA, MOVIE, LOCATE, PHONE, MISSION, SCHEDULER, FILE
	}

	public interface OnAttachmentClickListener {
		void onAttachmentClick(@NonNull AttachmentType type);
	}

	private Group group;
	private boolean discuss;
	private boolean publicContact;
	private boolean accountHidden;
	private boolean replyOnly;
	private boolean inGroup;
	private GridLayout grid;

	private static final String ARG_GROUP = "group";
	private static final String ARG_DISCUSS = "discuss";
	private static final String ARG_PUBLIC = "public";
	private static final String ARG_HIDDEN = "hidden";
	private static final String ARG_REPLY_ONLY = "replyOnly";

	/**
	 * @param group         群聊时的群，单聊为null
	 * @param discuss       讨论组
	 * @param publicContact 公众号：只能发图片、拍照和位置
	 * @param accountHidden 对方隐藏了账号：不能发名片和打电话
	 * @param replyOnly     只回复（公众号）：没有电话
	 */
	public static AttachmentFragment newInstance(Group group, boolean discuss, boolean publicContact,
			boolean accountHidden, boolean replyOnly) {
		AttachmentFragment fragment = new AttachmentFragment();
		fragment.group = group;
		fragment.discuss = discuss;
		fragment.publicContact = publicContact;
		fragment.accountHidden = accountHidden;
		fragment.replyOnly = replyOnly;
		// The group itself is not put in the arguments, only whether it was present. After
		// recreation group is null and inGroup alone carries the group flag, which is why
		// availableTypes checks both.
		fragment.inGroup = group != null;
		Bundle args = new Bundle();
		args.putBoolean(ARG_GROUP, group != null);
		args.putBoolean(ARG_DISCUSS, discuss);
		args.putBoolean(ARG_PUBLIC, publicContact);
		args.putBoolean(ARG_HIDDEN, accountHidden);
		args.putBoolean(ARG_REPLY_ONLY, replyOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Overwrites the fields newInstance set with the bundled values. group is not
			// restored, so after recreation it is null.
			inGroup = args.getBoolean(ARG_GROUP);
			discuss = args.getBoolean(ARG_DISCUSS);
			publicContact = args.getBoolean(ARG_PUBLIC);
			accountHidden = args.getBoolean(ARG_HIDDEN);
			replyOnly = args.getBoolean(ARG_REPLY_ONLY);
		}
	}

	public void setAccountHidden(boolean hidden) {
		accountHidden = hidden;
		// Also stored in the arguments so a recreated fragment keeps the new value.
		if (getArguments() != null) {
			getArguments().putBoolean(ARG_HIDDEN, hidden);
		}
		// Redraws only once the view exists and the fragment is added. Before that, onCreateView
		// fills the grid using the new flag.
		if (grid != null && isAdded()) {
			fill();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		grid = new GridLayout(getActivity());
		grid.setColumnCount(4);
		fill();
		return grid;
	}

	/** 当前可用的附件类型 */
	List<AttachmentType> availableTypes() {
		// Traced cases: a public account gets PICTURE, CAMERA and LOCATE. A one-to-one chat with a
		// visible account and replies allowed gets all eight types. A discussion group with a
		// visible account gets PICTURE, CAMERA, MOVIE, LOCATE, MISSION and SCHEDULER. The list
		// order is the grid order.
		List<AttachmentType> types = new ArrayList<AttachmentType>();
		types.add(AttachmentType.PICTURE);
		types.add(AttachmentType.CAMERA);
		if (!publicContact) {
			// A hidden account removes both MOVIE and PHONE.
			if (!accountHidden) {
				types.add(AttachmentType.MOVIE);
			}
			types.add(AttachmentType.LOCATE);
			// 电话只对单聊中的联系人
			if (group == null && !inGroup && !accountHidden && !replyOnly) {
				types.add(AttachmentType.PHONE);
			}
			types.add(AttachmentType.MISSION);
			types.add(AttachmentType.SCHEDULER);
			if (!discuss) {
				types.add(AttachmentType.FILE);
			}
		} else {
			// Added in the else branch so public accounts still get LOCATE in the third slot.
			types.add(AttachmentType.LOCATE);
		}
		return types;
	}

	private void fill() {
		// Clears the grid first so refilling after setAccountHidden does not duplicate keys. The
		// padding is 12 dp.
		grid.removeAllViews();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (final AttachmentType type : availableTypes()) {
			TextView item = new TextView(getActivity());
			item.setGravity(Gravity.CENTER);
			item.setPadding(pad, pad, pad, pad);
			item.setText(labelOf(type));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof OnAttachmentClickListener) {
						((OnAttachmentClickListener) getActivity()).onAttachmentClick(type);
					}
				}
			});
			grid.addView(item);
		}
	}

	/**
	 * Maps each type to its string resource; FILE, and any type without its own case, falls to
	 * default.
	 */
	private static int labelOf(AttachmentType type) {
		switch (type) {
		case PICTURE:
			return R.string.im_attach_picture;
		case CAMERA:
			return R.string.im_attach_camera;
		case MOVIE:
			return R.string.im_attach_card;
		case LOCATE:
			return R.string.im_attach_location;
		case PHONE:
			return R.string.im_attach_phone;
		case MISSION:
			return R.string.im_attach_mission;
		case SCHEDULER:
			return R.string.im_attach_schedule;
		default:
			return R.string.im_attach_file;
		}
	}
}
