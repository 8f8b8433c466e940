/*
 * Debug screen that shows every crash log file from a directory under the app's internal files
 * folder. setupViews builds the title bar, loads the logo and prepares a scrollable TextView.
 * loadCrashLogs then appends each file's text to that view between header and footer lines. This
 * order is required, because loading writes to logView, which setupViews assigns. A long press on
 * the text copies all of it to the clipboard.
 */
package com.garsadex.pockettest.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CrashLogActivity extends FragmentActivity {
    private TextView logView;
    private ImageView logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_log);
        setupViews();
        loadCrashLogs();
    }

    private void loadCrashLogs() {
        File crashDir = new File(getFilesDir(), StoragePaths.TEMP_CRASH_LOG_DIR_NAME);
        // When the directory is missing, a toast says so and nothing is shown; an empty directory
        // shows nothing and raises no toast.
        if (crashDir != null && crashDir.exists()) {
            File[] logFiles = crashDir.listFiles();
            if (logFiles != null) {
                FileInputStream fis = null;
                for (File log : logFiles) {
                    try {
                        // Each file is read separately; a failure on one shows a toast naming the
                        // exception type, and the loop moves on to the next file.
                        fis = new FileInputStream(log);
                        byte[] buffer = new byte[4096];
                        logView.append("--------crash log--------\n\n");
                        // Reads up to 4096 bytes at a time, decoding each chunk as UTF-8 and
                        // appending it, until read returns -1 at end of file.
                        for (int count = fis.read(buffer, 0, buffer.length);count!=-1;count = fis.read(buffer, 0, buffer.length)){
                            String str = new String(buffer, 0, count,"utf-8");
                            logView.append(str);
                        }
                        logView.append("\n\n--------end log--------\n");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(CrashLogActivity.this,"FileNotFoundException");
                    } catch (IOException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(CrashLogActivity.this,"IOException");
                    }finally {
                        // The stream is closed in finally so that a read error does not leave the
                        // file open.
                        if(fis!=null){
                           try{
                               fis.close();
                           }catch (IOException e){
                               e.printStackTrace();
                           }
                        }
                    }
                }
            }
        }else{
            ToastUtils.showToast(CrashLogActivity.this,"crash dir not found");
        }
    }

    private void setupViews() {
        TitleBar.createTitleWithListener(this, R.string.crash_log, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);

        logoView = (ImageView) findViewById(R.id.logo);
        new ImageLoaderBuilder(this, true).build().loadLogo(logoView);

        logView = (TextView) findViewById(R.id.txt_log);
        // ScrollingMovementMethod lets long logs scroll inside the TextView.
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        logView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CharSequence text = ((TextView) v).getText();
                ClipboardUtils.copy(text,CrashLogActivity.this);
                // Returning false leaves the long press unconsumed, so other handling of it can
                // still run.
                return false;
            }
        });
    }
}
