/*
 * Work report management screen: a title bar with a back button and four tappable rows. The record
 * row calls openRecord, and the day, week and month rows each open FormTemplateNewtActivity for
 * the matching report type. onCreate builds the views before initFromIntent runs.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workreport.activity.FormTemplateNewtActivity;
import com.garsadex.pocket.workreport.pojo.WrkReport.ReportType;

public class WrkReportPermissionActivity extends BasePermissionActivity implements OnClickListener {
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrkreport_manager);
        
        initViews();
        initFromIntent();
    }

	private void initViews() {
		// The created title bar is stored in titleBar, a field this class inherits rather than
		// declares.
		titleBar = TitleBar.createTitleWithListener(this, R.string.leg_wrkreport_manager_title,
                this, ImageButton.class, Integer.valueOf(R.drawable.new_back_btn),
                TitleBar.separatorMarker);
		
		findViewById(R.id.look_recode).setOnClickListener(this);
		findViewById(R.id.custom_day).setOnClickListener(this);
		findViewById(R.id.custom_week).setOnClickListener(this);
		findViewById(R.id.custom_month).setOnClickListener(this);
	}
	
	
    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.view_title_left:
                goBack();
                break;
            case R.id.look_recode:
            	openRecord();
            	break;
            case R.id.custom_day:
            	openReportForm(ReportType.DAILY);
            	break;
            case R.id.custom_week:
            	openReportForm(ReportType.WEEKLY);
            	break;
            case R.id.custom_month:
            	openReportForm(ReportType.MONTHLY);
            	break;
            default:
                break;

        }
    }
    
    private void openReportForm(ReportType type) {
    	Intent intent = new Intent(this, FormTemplateNewtActivity.class);
    	// The report type enum is passed as an extra under "extra_work_report_type"; the form
    	// screen reads its type from there.
    	intent.putExtra("extra_work_report_type", type);
    	startActivity(intent);
    }
}
