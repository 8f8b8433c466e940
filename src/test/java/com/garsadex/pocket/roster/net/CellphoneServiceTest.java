/*
 * Tests CellphoneService's steps for changing the signed-in user's cellphone against the rule's
 * server. verifyPassword must succeed before submitCellphone is accepted. A number that another
 * account holds is refused with CELLPHONE_USED_NOT_ACTIVATED, and a wrong SMS code gives
 * CAPTCHA_ERROR. Each call answers through a Wait that is read with get(). setUp logs in over the
 * network before every test.
 */
package com.garsadex.pocket.roster.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.JobTestSupport.Wait;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Changing one's own cellphone against the stand-in server: the password comes first, a number
 * a colleague holds is refused, and a wrong SMS code binds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CellphoneServiceTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		JobTestSupport.logInOverNet(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
	}

	@Test
	public void numberIsSubmittedOnlyAfterThePassword() throws Exception {
		Wait early = new Wait();
		// Before any password check, submitting a number is refused with PASSWORD_ERROR.
		CellphoneService.submitCellphone("13900000009", early);
		assertEquals(ErrorCodes.PASSWORD_ERROR, early.get().errorCode);

		Wait wrong = new Wait();
		// A wrong password also gives PASSWORD_ERROR. Only after the right one does the same
		// submit succeed.
		CellphoneService.verifyPassword("Lina@2025", wrong);
		assertEquals(ErrorCodes.PASSWORD_ERROR, wrong.get().errorCode);

		Wait right = new Wait();
		CellphoneService.verifyPassword(LoginProtobufNetTest.PASSWORD, right);
		assertFalse(right.get().isError);

		Wait submitted = new Wait();
		CellphoneService.submitCellphone("13900000009", submitted);
		assertFalse(submitted.get().toString(), submitted.get().isError);
	}

	@Test
	public void colleaguesNumberAndWrongCodeAreRefused() throws Exception {
		Wait pwd = new Wait();
		CellphoneService.verifyPassword(LoginProtobufNetTest.PASSWORD, pwd);
		assertFalse(pwd.get().isError);

		// 张伟 has never signed in, so his number is taken but not activated
		Wait taken = new Wait();
		// This number belongs to a contact who has never signed in.
		CellphoneService.submitCellphone("13800000003", taken);
		assertEquals(ErrorCodes.CELLPHONE_USED_NOT_ACTIVATED, taken.get().errorCode);

		Wait submitted = new Wait();
		CellphoneService.submitCellphone("13900000009", submitted);
		assertFalse(submitted.get().isError);
		Wait code = new Wait();
		// The code 000000 is not the one the server issued, so binding fails.
		CellphoneService.verifyCode("13900000009", "000000", code);
		assertEquals(ErrorCodes.CAPTCHA_ERROR, code.get().errorCode);
	}
}
