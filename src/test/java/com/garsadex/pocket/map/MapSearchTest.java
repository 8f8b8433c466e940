package com.garsadex.pocket.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Picking a place on the map screen through its POI search, in the city of the stand-in location's
 * default point (深圳市).
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	@Test
	public void searchInTheCityReturnsThePlacePicked() {
		// As a chat shares a location: the map screen is found by its action.
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		IntentLauncher.CommonNavigator.openShareLocation(chat, 2, "位置");
		Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MapActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(open, 0).activityInfo.name);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
		JobTestSupport.idleMain();
		map.findViewById(R.id.map_search).performClick();
		Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals("深圳市", search.getStringExtra("city_name"));

		MapSearchActivity searching = Robolectric.buildActivity(MapSearchActivity.class, search).setup().get();
		// the button under the search field, as the screen lays it out, reads 取消
		Button cancel = (Button) searching.findViewById(R.id.btn_search_cancel);
		JobTestSupport.visibleTexts(searching.getWindow().getDecorView());
		assertEquals("取消", cancel.isShown() && cancel.getHeight() > 0 ? cancel.getText().toString() : "");
		((EditText) searching.findViewById(R.id.edit_search_input)).setText("南山");
		JobTestSupport.idleMain();
		ListView places = (ListView) searching.findViewById(android.R.id.list);
		assertEquals(2, places.getAdapter().getCount());
		places.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(searching).getResultCode());
		assertEquals("113.952797,22.517525,深圳湾公园", shadowOf(searching).getResultIntent().getStringExtra("location"));
	}
}
