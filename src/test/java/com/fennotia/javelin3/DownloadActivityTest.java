/*
 * Tests DownloadActivity, started with URL, DIRECTORY and CATALOG extras, against local HTTP
 * servers. assertResult pumps the main looper until the activity is finishing, then reads its
 * result code and DOWNLOAD_RESULT extra. One test serves a whole file and a missing one from
 * TestHttpServer. The other builds a JDK HttpServer whose handler stalls halfway through the body
 * on a latch, so cancel can be pressed while the download is still running.
 */
package com.fennotia.javelin3;

import static com.fennotia.javelin3.BrowserTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** DownloadActivity checks the URL, downloads with progress, and ends with OK, the check's result or CANCELLED. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	/**
	 * TemporaryFolder gives each test fresh directories and removes them afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DownloadActivity start(String url, File dir) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
				.putExtra("URL", url).putExtra("DIRECTORY", dir.getPath()).putExtra("CATALOG", "false");
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	private static void assertResult(DownloadActivity activity, int code, String result) throws InterruptedException {
		// The result is read only after the activity is finishing, when it has been set.
		waitFor(activity::isFinishing);
		assertEquals(code, shadowOf(activity).getResultCode());
		assertEquals(result, shadowOf(activity).getResultIntent().getStringExtra("DOWNLOAD_RESULT"));
	}

	private static String progressText(DownloadActivity activity) {
		return ((TextView) activity.findViewById(R.id.text_progress)).getText().toString();
	}

	@Test
	public void downloadsTheFileIntoTheDirectory() throws Exception {
		// With 20000 bytes and a nonzero last byte, a truncated or shifted copy fails
		// assertArrayEquals.
		byte[] body = new byte[20000];
		body[19999] = 7;
		try (TestHttpServer server = new TestHttpServer().put("/docs/book.pdf", 200, "application/pdf", body)) {
			File dir = folder.newFolder();
			DownloadActivity activity = start(server.url("/docs/book.pdf"), dir);
			assertResult(activity, Activity.RESULT_OK, "OK");
			assertEquals("Downloaded: 20000  of 20000", progressText(activity));
			assertArrayEquals(body, Files.readAllBytes(new File(dir, "book.pdf").toPath()));
			// No ".temp" file is left beside the finished download.
			assertFalse(new File(dir, "book.pdf.temp").exists());

			// a missing file ends with the URL check's result and the failure code
			activity = start(server.url("/docs/missing.pdf"), dir);
			assertResult(activity, DownloadActivity.resultFailed, "FILE NOT FOUND");
		}
	}

	@Test
	public void cancelDuringTheDownloadEndsWithCancelled() throws Exception {
		// the server sends half of the file and holds the rest until the test releases it
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/big.pdf", exchange -> {
			// HEAD gets headers only: a length of -1 means no body. GET declares 2000 bytes but
			// sends only 1000 before the latch.
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(200, head ? -1 : 2000);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head) {
					out.write(new byte[1000]);
					// The flush pushes the first half to the client, so progress can reach 1000
					// while the handler blocks for up to 10 s.
					out.flush();
					release.await(10, TimeUnit.SECONDS);
					out.write(new byte[1000]);
				}
			} catch (InterruptedException e) {
				// Re-setting the interrupt flag keeps the interruption visible to the server's
				// thread.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		try {
			File dir = folder.newFolder();
			DownloadActivity activity = start("http://127.0.0.1:" + server.getAddress().getPort() + "/big.pdf", dir);
			// "1000 of 2000" shows the first half has arrived and the server is holding the rest.
			waitFor(() -> progressText(activity).equals("Downloaded: 1000  of 2000"));
			// button2 is the cancel button; it is pressed while the transfer is blocked.
			activity.findViewById(R.id.button2).performClick();
			assertResult(activity, DownloadActivity.resultFailed, "CANCELLED");
			// A cancelled download leaves no file under the final name.
			assertFalse(new File(dir, "big.pdf").exists());
		} finally {
			// Releasing the latch in finally lets a blocked handler finish whatever the outcome,
			// so stop(0) can shut the server down at once.
			release.countDown();
			server.stop(0);
		}
	}
}
