package com.garsadex.pocket;

/**
 * The application Robolectric runs in tests (it takes "Test" + the manifest's application class when
 * there is one): the app's own start, but the crash handler that it installs is kept out of the test
 * JVM, where its System.exit would end the whole run; {@link #crashHandler} holds it for the test
 * that checks it.
 */
public class TestMoaApplication extends MoaApplication {

	public static Thread.UncaughtExceptionHandler crashHandler;

	@Override
	public void onCreate() {
		Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
		// a new process, as each test starts one: no click guarded yet (the test clock starts over)
		try {
			java.lang.reflect.Field last = com.garsadex.pocket.common.util.ClickGuard.class.getDeclaredField("lastClick");
			last.setAccessible(true);
			last.setLong(null, 0L);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
		crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(jvm);
	}
}
