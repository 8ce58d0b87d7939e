/*
 * Starts HimpService in the foreground on the boot-completed broadcast, gated by the start-on-boot
 * flag read from default shared preferences.
 */
package com.calnorex.himp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

/**
 * Starts HimpService once the device has booted, when the start_on_boot setting is on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing flag reads as true, so the service starts until the setting is saved as off;
        // other actions do nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.PARAM_START_ON_BOOT, true)) {
            ContextCompat.startForegroundService(context, new Intent(context, HimpService.class));
        }
    }
}
