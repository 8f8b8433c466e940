/*
 * Tests for the expense service, run against the StandInServer rule. Each test first logs in as
 * admin, saves the session through ServerClock and syncs the structure. Asynchronous calls report
 * through Wait, which records a result or an error code and releases a latch. Report creation and
 * the remote approval setting succeed only after setUpSteps has submitted an approver and a
 * cashier. Without that step, both fail.
 */
package com.garsadex.pocket.expenses.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.vo.ApprovalConfigVo;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.expenses.vo.ExpenseDetailVo;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;
import com.garsadex.pocket.expenses.vo.PurchaseTypeVo;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.login.protocol.LoginResponse;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Expense reports against the stand-in: the approval steps are set up (saveReimburseSteps), the
 * setting is fetched and cached, a report with two purchase lines is created and read back with
 * its approver and cashier; a report without a title is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpenseServiceTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Single-use: the latch starts at 1, so the first onSuccess or onFailure ends the wait. ok is
	 * set only on success, so errorCode matters only when ok is false.
	 */
	public static class Wait<T> implements ResultCallback2<T> {
		final CountDownLatch done = new CountDownLatch(1);
		T result;
		int errorCode;
		public boolean ok;

		@Override
		public void onSuccess(T r, List<T> list) {
			result = r;
			ok = true;
			done.countDown();
		}

		@Override
		public void onFailure(int code) {
			errorCode = code;
			done.countDown();
		}

		public Wait<T> await() throws InterruptedException {
			// Up to 200 rounds, each calling JobTestSupport.idleMain and then waiting up to 100
			// ms, about 20 seconds in all.
			for (int i = 0; i < 200 && done.getCount() > 0; i++) {
				com.garsadex.pocket.JobTestSupport.idleMain();
				done.await(100, TimeUnit.MILLISECONDS);
			}
			// Fails with "no answer" when neither callback arrived in time.
			assertEquals("no answer", 0, done.getCount());
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		CallbackResult<?> r = LoginProtobufNetTest.login("admin@garsadex.example", "Admin@123");
		assertFalse(r.toString(), r.isError);
		LoginResponse rsp = (LoginResponse) r.data;
		ServerClock.saveLogin(rsp.sessionKey, rsp.userId, rsp.deviceId, rsp.message);
		// A result of 0 is asserted; setUpSteps then looks up contacts 10002 and 10003 by id.
		assertEquals(0, StructureService.syncStructure());
	}

	private static PurchaseLineVo line(long id, String type, double money) {
		PurchaseLineVo vo = new PurchaseLineVo();
		vo.serverId = id;
		vo.type = new PurchaseTypeVo();
		vo.type.name = type;
		vo.money = money;
		vo.date = 1000 * id;
		return vo;
	}

	private static Expense expense(String title) {
		Expense e = new Expense();
		e.title = title;
		e.remark = "出差";
		e.assistance = 30;
		List<PurchaseLineVo> lines = Arrays.asList(line(1, "交通", 120.5), line(2, "住宿", 300));
		// 120.5 + 300 = 420.5; the assistance of 30 is kept separately and not added.
		e.totalAmount = 420.5;
		e.lines = PurchaseLineVo.LineUtils.toDtoList(lines);
		return e;
	}

	private void setUpSteps() throws Exception {
		Contact lina = ContactService.getContact(10002);
		Contact zhang = ContactService.getContact(10003);
		assertNotNull(lina);
		Wait<ApprovalStepVo> w = new Wait<ApprovalStepVo>();
		// The later asserts read lina back as the first approver and zhang as the cashier.
		ApprovalSubmitter.submit(new ArrayList<Long>(), 0, Arrays.asList(lina), zhang, w);
		assertTrue("steps: " + w.await().errorCode, w.ok);
	}

	@Test
	public void createdReportIsReadBackWithItsLinesAndApprovers() throws Exception {
		setUpSteps();
		CallbackResult<ApprovalConfigVo> config = ApprovalConfigService.fetchRemote();
		assertFalse(config.isError);
		assertEquals("李娜", config.data.approvalSteps.approvers.get(0).name);
		// The cached setting, read right after fetchRemote, holds the same cashier.
		assertEquals("张伟", ApprovalConfigService.fetchCached().data.approvalSteps.cashier.name);

		Wait<Expense> w = new Wait<Expense>();
		ExpenseService.create(expense("三月差旅"), w);
		assertTrue("create: " + w.await().errorCode, w.ok);
		assertTrue(w.result.serverId > 0);

		CallbackResult<ExpenseDetailVo> detail = ExpenseService.getDetail(String.valueOf(w.result.serverId));
		assertFalse(detail.isError);
		assertEquals("三月差旅", detail.data.title);
		assertEquals(30, detail.data.assistance, 0.001);
		assertEquals(2, detail.data.lines.size());
		// Index 1 is the 300 lodging line, read through LineConverter.
		assertEquals(300, ExpenseDetailVo.LineConverter.convert(detail.data.lines.get(1)).money, 0.001);
		assertEquals("李娜", detail.data.actExts.get(0).approver.name);
		assertEquals("张伟", detail.data.cashier.name);
	}

	@Test
	public void reportWithoutTitleOrStepsIsRefused() throws Exception {
		Wait<Expense> noSteps = new Wait<Expense>();
		ExpenseService.create(expense("四月"), noSteps);
		// Before any steps are submitted, create fails and the remote setting is an error.
		assertFalse(noSteps.await().ok);
		assertTrue(ApprovalConfigService.fetchRemote().isError);

		setUpSteps();
		Wait<Expense> noTitle = new Wait<Expense>();
		// With steps in place, a title of a single space is still refused.
		ExpenseService.create(expense(" "), noTitle);
		assertFalse(noTitle.await().ok);
	}
}
