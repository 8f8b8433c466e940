package com.garsadex.pocket.roster.activity.team.create;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * The modify-team page: the team picture (the host's photo dialog) and the team name, which opens
 * the name step.
 */
public class ModifyTeamInfo extends BaseTeamFragment {

	/** the host's photo dialog (take a photo or pick one): BaseFragmentActivity.onCreateDialog(3, ..) shows it itself */
	private static final int DIALOG_PHOTO = 3;

	private ImageView teamImage;
	private TextView nameText;
	private Bitmap image;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_modify_team_info, container, false);
		teamImage = (ImageView) root.findViewById(R.id.team_image);
		nameText = (TextView) root.findViewById(R.id.team_name);
		root.findViewById(R.id.team_image_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getHostActivity().onCreateDialog(DIALOG_PHOTO, null);
			}
		});
		root.findViewById(R.id.team_name_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				// 0x02: the name step is opened from the normal form
				data.putByte("extra_from", (byte) 0x02);
				getHostActivity().showFragment(CreateModifyTeamName.class, data);
			}
		});
		if (image != null) {
			teamImage.setImageBitmap(image);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The name step writes the new name into the team group, so it is shown again on return.
		if (nameText != null && group != null) {
			nameText.setText(group.getName());
		}
	}

	public void setTeamImage(Bitmap bitmap) {
		this.image = bitmap;
		if (teamImage != null) {
			teamImage.setImageBitmap(bitmap);
		}
	}
}
