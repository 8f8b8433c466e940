package com.garsadex.pocket.uin.common.comcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;

/**
 * The shell shown after a card photo is taken: it shows the compressed picture ("key_path") and,
 * on confirm, returns to the screen that took it ("key_from_activity", brought back to the front
 * with the path as "key_path"); back just closes it.
 */
public class BlankActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String path = getIntent().getStringExtra("key_path");
		final Class<?> from = (Class<?>) getIntent().getSerializableExtra("key_from_activity");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (path != null) {
			image.setImageBitmap(BitmapFactory.decodeFile(path));
		}
		root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		Button confirm = new Button(this);
		confirm.setText(R.string.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (from != null) {
					Intent back = new Intent(BlankActivity.this, from);
					back.putExtra("key_path", path);
					back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(back);
				}
				finish();
			}
		});
		root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}
}
