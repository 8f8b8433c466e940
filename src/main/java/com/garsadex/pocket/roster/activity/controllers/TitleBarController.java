/*
 * Looks up an activity's title bar views and offers setters for the left icon, the title text, the
 * right button's visibility and the left click action. By default, the left button finishes the
 * activity.
 */
package com.garsadex.pocket.roster.activity.controllers;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;

public class TitleBarController {

	Activity activity;
	private ImageButton leftButton;
	private Button rightButton;
	private TextView titleView;
	private View divider;
	
	public TitleBarController(Activity activity){
		this.activity = activity;
		// Views are looked up during construction, so the activity's content view must be set
		// before this controller is created. Otherwise the lookups find nothing and attaching the
		// click listener fails.
		initViews();
	}
	
	public void initViews(){
		leftButton = (ImageButton) activity.findViewById(R.id.imgbtn_title_left);
		rightButton = (Button) activity.findViewById(R.id.btn_title_right);
		titleView = (TextView) activity.findViewById(R.id.txt_title_center);
		divider = activity.findViewById(R.id.img_line);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
	
	public void setRightVisibility(int visibility){
		rightButton.setVisibility(visibility);
	}
	
	public void setTitle(int resId) {
		titleView.setText(resId);
	}
	
	public void setLeftIcon(int resId){
		leftButton.setImageResource(resId);
	}
	
	/**
	 * Replaces the default finish action set in initViews.
	 */
	public void setLeftClickListener(View.OnClickListener listener){
		leftButton.setOnClickListener(listener);
	}
	
}
