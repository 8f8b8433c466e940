/*
 * Test screen that feeds a MutipleImageView with a chosen number of empty picture entries. A
 * button click parses the count typed into the text field, which starts at 1, and builds that many
 * default ImJsonParser.ImPictureOrFile objects. It then hands them, with the base class's
 * imageWorker, to the image view.
 */
package com.garsadex.pockettest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.wedgit.MutipleImageView;

import java.util.ArrayList;
import java.util.List;

public class PullTestActivity extends BaseImageCacheActivity {

    EditText countInput;
    Button sendButton;
    MutipleImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_c);


        countInput = (EditText)findViewById(R.id.edit);
        countInput.setText("1");

        sendButton = (Button)findViewById(R.id.btn);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count;
                try {
                    // Input that is not an integer, such as an empty field, ends the click without
                    // touching the image view. A zero or negative count yields an empty list.
                    count = Integer.parseInt(countInput.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                List<ImJsonParser.ImPictureOrFile> imageList = new ArrayList<ImJsonParser.ImPictureOrFile>();
                for( int i = 0 ; i < count; i++ ) {
                    imageList.add(new ImJsonParser.ImPictureOrFile());
                }

                imageView.setImages(imageWorker,imageList);
            }
        });

        // Looked up after the listener is attached. This works because the listener reads the
        // field only when clicked, after onCreate has finished.
        imageView = (MutipleImageView)findViewById(R.id.pull_recycler);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MoaApplication.getInstance().getContactSelection().getSelectedContacts();
    }

}
