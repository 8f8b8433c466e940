package com.garsadex.pocket.utils.jscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's moa://{json} links: the action picks the call, and a call's result reaches the
 * JS function the page named.
 */
@RunWith(RobolectricTestRunner.class)
public class JsCallFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();
	/**
	 * Records each reported result as "callbackId=result" so one string check covers both values.
	 */
	private final JsCall.CallHost host = new JsCall.CallHost() {
		@Override
		public void onCallResult(String callbackId, String result) {
			results.add(callbackId + "=" + result);
		}
	};

	@Test
	public void versionCallAnswersTheNamedCallback() {
		JsAction action = JsCallFactory.create(context, "moa://{\"action\":\"getVersion\",\"appCallBack\":\"onVer\"}", host);
		assertTrue(action instanceof VersionCall);
		action.execute();
		assertEquals(1, results.size());
		// The version comes back as a JSON string, so the result begins with a quote.
		assertTrue(results.get(0).startsWith("onVer=\""));
	}

	@Test
	public void unknownActionFallsBackToDefaultCallbackData() {
		JsAction action = JsCallFactory.create(context,
				"moa://{\"action\":\"nothing\",\"appCallBack\":\"cb\",\"defCallBackData\":{\"a\":1}}", host);
		assertTrue(action instanceof DefCallbackCall);
		action.execute();
		// For an unknown action, the defCallBackData object is passed back unchanged as the
		// result.
		assertEquals("cb={\"a\":1}", results.get(0));

		// An unknown action with no callback named gives no action at all.
		assertNull(JsCallFactory.create(context, "moa://{\"action\":\"nothing\"}", host));
	}

	@Test
	public void malformedJsonGivesNoCall() {
		assertNull(JsCallFactory.create(context, "moa://{action:", host));
		// JSON without an action field is refused just like broken JSON.
		assertNull(JsCallFactory.create(context, "moa://{\"data\":1}", host));
	}

	@Test(expected = IllegalArgumentException.class)
	public void otherSchemesAreRefused() {
		// A link with another scheme throws instead of returning null.
		JsCallFactory.create(context, "http://example/x", host);
	}

	@Test
	public void callWithoutCallbackSendsNothing() {
		JsAction action = JsCallFactory.create(context, "moa://{\"action\":\"getVersion\"}", host);
		action.execute();
		// With no appCallBack, execute reports nothing to the host.
		assertTrue(results.isEmpty());
	}
}
