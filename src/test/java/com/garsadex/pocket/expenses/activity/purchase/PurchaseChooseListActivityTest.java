package com.garsadex.pocket.expenses.activity.purchase;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.expenses.activity.CreateExpensesActivity;
import com.garsadex.pocket.expenses.pojo.Purchase;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Choosing the synced purchases for a new expense report: nothing chosen is refused, the chosen
 * lines go on to the new report.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseChooseListActivityTest {

	@Before
	public void setUp() throws Exception {
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", 10002L);
		DaoProvider.getDao(Purchase.class).deleteBuilder().delete();
	}

	private static Purchase purchase(long serverId, long date, double amount) {
		Purchase p = new Purchase();
		p.serverId = serverId;
		p.appFlagId = "flag-" + serverId;
		p.purchaseDate = date;
		p.amount = amount;
		p.sendStatus = SendStatus.SUCCESS;
		p.version = 1;
		return p;
	}

	@Test
	public void chosenPurchasesGoOnToTheNewReport() throws Exception {
		// two purchases synced into the local store
		for (Purchase p : Arrays.asList(purchase(7, 1700000000000L, 30), purchase(8, 1700086400000L, 12.5))) {
			DaoProvider.getDao(Purchase.class).create(p);
		}
		final PurchaseChooseListActivity choose = Robolectric.buildActivity(PurchaseChooseListActivity.class).setup()
				.get();
		final ListView list = (ListView) choose.findViewById(R.id.lv_purchase_choose);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(2, list.getAdapter().getCount());

		choose.findViewById(R.id.view_title_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(choose.getString(R.string.expenses_lines_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(choose).getNextStartedActivity());

		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		choose.findViewById(R.id.view_title_right).performClick();
		Intent next = shadowOf(choose).getNextStartedActivity();
		assertEquals(CreateExpensesActivity.class.getName(), next.getComponent().getClassName());
		ArrayList<PurchaseLineVo> lines = next.getParcelableArrayListExtra(PurchaseChooseListActivity.SELECTED_LIST_KEY);
		assertEquals(2, lines.size());
		assertEquals(42.5, lines.get(0).money + lines.get(1).money, 0.001);
	}
}
