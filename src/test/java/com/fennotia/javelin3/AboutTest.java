/*
 * Starts AboutJavelinActivity under Robolectric and checks its texts. It also checks that the
 * device id is the same across two starts. The send-log button must start a chooser wrapping an
 * e-mail whose body ends with the last log line. Tapping the image must open the website.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import app.catalog.LogWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The about screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	private static AboutJavelinActivity start() {
		return Robolectric.buildActivity(AboutJavelinActivity.class).setup().get();
	}

	private static String text(AboutJavelinActivity about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsVersionAndDeviceIdSendsLogAndOpensWebsite() {
		AboutJavelinActivity about = start();
		// "1.0 [1]" is the form getFullVersion produces for version 1.0 with code 1.
		assertEquals(" version: 1.0 [1] ", text(about, R.id.textView_row1));
		assertTrue(text(about, R.id.textView_description).startsWith("Javelin for Android provides a PDF reader"));
		assertEquals(JavelinFiles.copyright(), text(about, R.id.textView_copyright));
		String id = text(about, R.id.textView_device_id);
		assertTrue(id, id.startsWith("JAV"));
		// A second, separate start must show the same id, so the id stays stable between
		// activities.
		assertEquals(id, text(start(), R.id.textView_device_id));

		// The line is logged before the click so that the mail body can be checked to end with it.
		LogWriter.logThrottled("reader opened");
		about.findViewById(R.id.btn_send_log).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The e-mail intent is carried inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Lines in the body header end in CRLF, while the log text after it uses plain newlines.
		assertTrue(body, body.contains("Device model: " + Build.MODEL + "\r\n"));
		assertTrue(body, body.contains("Javelin version: 1.0\r\n\r\nLog File:\r\n"));
		assertTrue(body, body.endsWith("> reader opened\n"));

		about.findViewById(R.id.imageView_javelin).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The intent's data must be exactly the URI that getWebsiteUrl returns.
		assertEquals(Uri.parse(JavelinGlobal.getWebsiteUrl()), web.getData());
	}
}
