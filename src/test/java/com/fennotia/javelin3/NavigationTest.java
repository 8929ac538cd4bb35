/*
 * Drives NavigationHostActivity in Robolectric, clicking each fragment's button and checking which
 * destination the nav host's controller reports, so the graph is crossed in both directions in one
 * run.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The first fragment's button goes to the second, the second's back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void buttonsMoveBetweenTheTwoFragments() {
		NavigationHostActivity activity = Robolectric.buildActivity(NavigationHostActivity.class).setup().get();

		activity.findViewById(R.id.button_first).performClick();
		// Idling the main looper lets the queued navigation finish before the controller's current
		// destination is read.
		ShadowLooper.idleMainLooper();
		assertEquals(R.id.SecondFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());

		activity.findViewById(R.id.button_second).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(R.id.FirstFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
	}
}
