/*
 * Shows a success message built from the "name" intent extra on a light grey window background.
 * Either the OK button or the back key clears the login state and opens the login page. A flag
 * makes that logout and redirect run at most once for the life of the activity.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.login.handler.LoginFailHandler;

public class SucessAction extends Activity implements View.OnClickListener {
    private TextView hintView;
    private Button confirmButton;
    /**
     * Set on the first OK tap or back press, so further taps or presses do not clear the state or
     * open the login page again.
     */
    private boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Replaces the window background with a fixed light grey before the layout is set.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ededed")));
        }
        setContentView(R.layout.activity_sucess_action);

        hintView = (TextView)findViewById(R.id.sucess_hint);
        confirmButton = (Button)findViewById(R.id.sucess_btn);

        String name = getIntent().getStringExtra("name");
        hintView.setText(getString(R.string.sucess_move_right, name));

        confirmButton.setText(R.string.ok);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so it does not close this screen itself; it only triggers the
        // one-time logout and redirect.
        if(!handled){
            handled = true;
            LoginFailHandler loginFailHandler = new LoginFailHandler();
            loginFailHandler.clearLoginState();
            loginFailHandler.gotoLoginPage();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sucess_btn:
                if(!handled){
                    handled = true;
                    LoginFailHandler loginFailHandler = new LoginFailHandler();
                    loginFailHandler.clearLoginState();
                    loginFailHandler.gotoLoginPage();
                }
                break;
            default:
                break;
        }
    }

}
