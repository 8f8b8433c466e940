package com.garsadex.pocket.roster.activity.team.create;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * Second step of creating a team: the team picture (camera or gallery through the host's photo
 * dialog), the members (the host's member chooser) and whether the team is public. saveInput
 * writes the public choice into the create request.
 */
public class CreateTeamInfo extends BaseTeamFragment {

	/** the host's photo dialog (take a photo or pick one): BaseFragmentActivity.onCreateDialog(3, ..) shows it itself */
	private static final int DIALOG_PHOTO = 3;

	private ImageView teamImage;
	private TextView memberCount;
	private CheckBox publicBox;
	private Bitmap image;
	private int count;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_create_team_info, container, false);
		teamImage = (ImageView) root.findViewById(R.id.team_image);
		memberCount = (TextView) root.findViewById(R.id.team_member_count);
		publicBox = (CheckBox) root.findViewById(R.id.team_public);
		root.findViewById(R.id.team_image_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getHostActivity().onCreateDialog(DIALOG_PHOTO, null);
			}
		});
		root.findViewById(R.id.team_member_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getHostActivity().openMemberChooser();
			}
		});
		if (request != null && request.group != null) {
			publicBox.setChecked(request.group.publicable == 1);
		}
		if (image != null) {
			teamImage.setImageBitmap(image);
		}
		showMemberCount();
		return root;
	}

	/**
	 * 保存界面上的输入到创建请求中
	 */
	public void saveInput() {
		if (request != null && request.group != null && publicBox != null) {
			request.group.publicable = publicBox.isChecked() ? 1 : 0;
		}
	}

	/**
	 * 显示选中的成员数(不含自己)
	 */
	public void setMemberCount(int count) {
		this.count = count;
		showMemberCount();
	}

	public void setTeamImage(Bitmap bitmap) {
		this.image = bitmap;
		if (teamImage != null) {
			teamImage.setImageBitmap(bitmap);
		}
	}

	private void showMemberCount() {
		if (memberCount != null) {
			memberCount.setText(getString(R.string.team_member_count, count));
		}
	}
}
