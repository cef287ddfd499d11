/*
 * Android broadcast receiver whose handler accepts any delivered intent and returns without acting
 * on it.
 */
package com.mivorio.dev898491.app1027826;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	/**
	 * Public no-argument constructor lets the system instantiate this receiver when a broadcast
	 * arrives.
	 */
	public SoundboardIntentReceiver() {
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
