/*
 * Broadcast receiver whose onReceive does nothing, so any delivered intent is ignored.
 */
package com.fennotia.javelin3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
