package com.garsadex.pocket.store.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StoreHandlers;

/**
 * The store against the server stand-in: the professional edition ("kdzlPro") stays off while its
 * order is unpaid (there is no payment service), and an order with a coupon that cannot be used is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreServiceTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		StoreService.cache.clear();
	}

	/** Waits for one StoreService answer: the data, or the error code (null on success). */
	private static final class Answer<T> implements StoreCallback<T> {
		final CountDownLatch done = new CountDownLatch(1);
		T data;
		Integer error;

		@Override
		public void onSuccess(T d) {
			data = d;
			done.countDown();
		}

		@Override
		public void onError(int errorCode, String message) {
			error = errorCode;
			done.countDown();
		}

		Answer<T> await() throws InterruptedException {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	private static boolean queryProfession() throws InterruptedException {
		assertFalse("queryConfigure failed", professionQueryFailed(20));
		return StoreService.isModuleEnabled(ConfigureModule.DC_PROFESSION);
	}

	/** Queries the professional edition's configuration, waiting up to the given seconds; whether the query failed. */
	public static boolean professionQueryFailed(int seconds) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] failed = new boolean[1];
		StoreService.queryConfigure(ConfigureModule.DC_PROFESSION, new ResultCallback2<ConfigureItem>() {
			@Override
			public void onSuccess(ConfigureItem result, List<ConfigureItem> list) {
				done.countDown();
			}

			@Override
			public void onFailure(int errorCode) {
				failed[0] = true;
				done.countDown();
			}
		});
		assertTrue(done.await(seconds, TimeUnit.SECONDS));
		return failed[0];
	}

	/** The order's items: num of one product, as the order screen sends them. */
	public static JsonArray item(String productId, int num) {
		JsonObject item = new JsonObject();
		item.addProperty("productId", productId);
		item.addProperty("num", num);
		JsonArray items = new JsonArray();
		items.add(item);
		return items;
	}

	@Test
	public void theProfessionalEditionStaysOffWhileItsOrderIsUnpaid() throws Exception {
		assertFalse(queryProfession());

		Answer<String> order = new Answer<String>();
		StoreService.createOrder(item("1", 1), "CNY", 1, 36000, "sign", order);
		assertNotNull(order.await().data);
		assertFalse("an unpaid order must not switch the edition on", queryProfession());

		// only the test's own call pays the order
		assertTrue(StoreHandlers.of(server.get()).markPaid(order.data));
		assertTrue(queryProfession());
	}

	@Test
	public void aUsedCouponIsRefused() throws Exception {
		Coupon cash = new Coupon();
		cash.couponId = "c2";
		Answer<String> first = new Answer<String>();
		StoreService.createOrder(item("11", 200), "CNY", cash, first);
		assertNotNull(first.await().data);

		Answer<String> second = new Answer<String>();
		StoreService.createOrder(item("11", 100), "CNY", cash, second);
		second.await();
		assertEquals(null, second.data);
		assertNotNull("the second use of one coupon must fail", second.error);
	}
}
