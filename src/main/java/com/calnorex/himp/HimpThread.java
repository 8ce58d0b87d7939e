/*
 * Builds a Himp server on its own thread, configures its Bluetooth printer from preferences and
 * starts it on the configured port. setContext and setPrefs must be called before start(), because
 * run reads both fields; stopHimp is called from another thread and works whether or not run has
 * created the server.
 */
package com.calnorex.himp;

import android.content.Context;
import android.content.SharedPreferences;

class HimpThread extends Thread {
    /**
     * Volatile because run assigns these and stopHimp reads or sets them from another thread.
     */
    private volatile Himp himpServer;
    private volatile boolean stopped = false;
    private SharedPreferences himp_prefs;
    private Context context;

    public void run() {
        himpServer = new Himp();
        himpServer.setContext(context);
        if (himp_prefs.getBoolean("activate_bluetooth", false)) {
            himpServer.setBTPrinter(
                    himp_prefs.getString("imp_bluetooth", ""),
                    himp_prefs.getString("imp_bluetooth_type", "calnorex"));
            // Logs the stored printer type.
            Logf.write(himp_prefs.getString("imp_bluetooth_type", "calnorex"));
        } else {
            // When Bluetooth is off the printer is set to "disabled" rather than left unset.
            himpServer.setBTPrinter("disabled", "calnorex");
        }
        int port_number;
        try {
            port_number = Integer.parseInt(himp_prefs.getString("port", "8999"));
        } catch (Exception e) {
            // A port that does not parse falls back to 8999, the same default HimpService shows in
            // its notification.
            port_number = Integer.parseInt("8999");
        }
        // A stop that arrives before this point keeps the server from starting.
        if (!stopped) {
            himpServer.start(port_number);
        }
    }

    /**
     * himpServer is only assigned in run(). Called before that, this keeps run() from starting
     * the server.
     */
    void stopHimp() {
        stopped = true;
        if (himpServer != null) {
            himpServer.stop();
        }
    }

    public void setContext(Context c) {
        context = c;
    }

    public void setPrefs(SharedPreferences preferences) {
        himp_prefs = preferences;
    }
}
