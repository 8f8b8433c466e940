/*
 * Drives FileFilterPresenter through a listener that records each callback as a short string in
 * events, so a test can check both the return code and which callbacks fired, in order. The
 * expected return codes are 0 for an accepted file, 1 for a size refusal and 2 for a count
 * refusal. A presenter keeps state across calls within a test, such as the number of accepted
 * files and the file status, and setUp builds a fresh one for each test.
 */
package com.garsadex.pocket.cloud.activity.presenter;

import static org.junit.Assert.assertEquals;

import com.garsadex.pocket.cloud.FilterFileConfigure;
import com.garsadex.pocket.store.service.ConfigureItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The upload limits that the cloud upload and save-to-cloud jobs check before uploading: at most
 * 50 MB per file unless the unlimited-size service is on, and at most 20 files at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class FileFilterPresenterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Ordered log of listener callbacks; JUnit makes a new test instance per method, so it starts
	 * empty in every test.
	 */
	private final List<String> events = new ArrayList<String>();
	private FileFilterPresenter presenter;

	@Before
	public void setUp() {
		// Each entry carries the callback's argument, so "size:50" means onActionResult received
		// 50, the limit in MB.
		presenter = new FileFilterPresenter(new FilterFileConfigure(), new FileFilterPresenter.FileListener() {
			@Override
			public void onEmptyFile(File file) {
				events.add("empty");
			}

			@Override
			public void onFileMissing(File file) {
				events.add("missing");
			}

			@Override
			public void onActionResult(File file, int action) {
				events.add("size:" + action);
			}

			@Override
			public void onCountLimit(File file, int count) {
				events.add("count:" + count);
			}

			@Override
			public String getLogTag() {
				return "test";
			}
		});
	}

	/**
	 * setLength gives the file its length without writing content; TemporaryFolder deletes the
	 * file after the test.
	 */
	private File file(String name, long length) throws IOException {
		File f = tmp.newFile(name);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(length);
		raf.close();
		return f;
	}

	@Test
	public void fileOverTheSizeLimitIsRefusedUntilTheUnlimitedServiceIsOn() throws IOException {
		// 51 × 1024 × 1024 = 53,477,376 bytes, one MB over the limit; the L suffix keeps the
		// product a long.
		File big = file("big.bin", 51L * 1024 * 1024);
		assertEquals(1, presenter.applyFilter(big, true));
		assertEquals("size:50", events.get(0));

		// The same file now passes, and passing null afterwards brings the refusal back, so a null
		// status counts as off.
		presenter.setFileStatus(new ConfigureItem(true));
		assertEquals(0, presenter.applyFilter(big, true));

		presenter.setFileStatus(null);
		assertEquals(1, presenter.applyFilter(big, true));
	}

	@Test
	public void theTwentyFirstFileIsRefused() throws IOException {
		File small = file("a.txt", 10);
		// One file passes twenty times, so the limit counts calls, not distinct files.
		for (int i = 0; i < 20; i++) {
			assertEquals(0, presenter.applyFilter(small, true));
		}
		assertEquals(2, presenter.applyFilter(small, true));
		assertEquals("count:20", events.get(events.size() - 1));
	}

	@Test
	public void savingALargeCloudFileShowsTheLimit() {
		final int[] shown = { -1 };
		// The listener is null because only the LimitCallback reports here; the size is a double
		// in bytes, 60 × 1024 × 1024 = 62,914,560.
		int code = new FileFilterPresenter(new FilterFileConfigure(), null).applySizeLimit(60d * 1024 * 1024,
				new FileFilterPresenter.LimitCallback() {
					@Override
					public void onLimitChanged(int size) {
						shown[0] = size;
					}
				});
		assertEquals(1, code);
		assertEquals(50, shown[0]);
	}

	@Test
	public void emptyAndMissingFilesAreReported() throws IOException {
		File empty = file("empty.txt", 0);
		File missing = new File(tmp.getRoot(), "gone.txt");
		// Both checks also report through the listener, and events keeps the order of the calls.
		assertEquals(true, presenter.isEmptyFile(empty));
		assertEquals(false, presenter.checkFileExists(missing));
		assertEquals("empty", events.get(0));
		assertEquals("missing", events.get(1));
	}
}
