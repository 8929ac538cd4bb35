package com.fennotia.javelin3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import licence.LicenceServerStandIn;

/**
 * The README's start command, not a test (the test run leaves it out): starts JavelinApp and the launcher
 * activity from the manifest in Robolectric, with a VIEW intent on -Dstart.uri when given, prints what the
 * screen shows and writes a screenshot PNG to -Dstart.screenshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The licence server runs before any activity is built.
		LicenceServerStandIn.start();
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the manifest. A non-empty start.uri turns it into a VIEW
		// intent on that URI.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String uri = System.getProperty("start.uri");
		if(uri != null && !uri.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
		}
		Activity shown = show(intent);
		// an activity that the launcher starts (the reader on a VIEW intent, say) comes to the front
		Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
		// Only an activity of this package is shown next. Intents meant for other apps, such as a
		// web browser, are ignored.
		if(next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(context.getPackageName())) {
			shown = show(next);
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
		printTexts(root);
		// Native graphics mode draws real pixels. The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("start.screenshot", "target/screenshot.png");
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	private static Activity show(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Twenty rounds of 100 ms, about 2 s of real time with the looper idled, let background
		// loading post its results.
		for(int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	private static void printTexts(View view) {
		// Hidden views are skipped along with all their children.
		if(view.getVisibility() != View.VISIBLE) {
			return;
		}
		if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println("  " + ((TextView)view).getText());
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				printTexts(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
