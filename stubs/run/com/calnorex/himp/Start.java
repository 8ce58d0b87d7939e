// Stand-in for Android as the host: Robolectric runs the app as a phone would. It launches the
// manifest's launcher activity, turns the switch on as a user would, plays the host's part for what
// follows (starts HimpService for the recorded startService, hands its onBind binder to the
// bindService), prints the main screen and keeps the server up for -Dseconds (default 60).
// Run: mvn test -Dtest=Start -Dseconds=120
package com.calnorex.himp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Creates HimpService as Android would for the coming startService and bindService. */
    static ServiceController<HimpService> serviceFor() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<HimpService> service = Robolectric.buildService(HimpService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HimpService.class), service.get().onBind(null));
        return service;
    }

    /** Turns the main screen's switch on and starts the service that it asked for. */
    static ServiceController<HimpService> switchOn(Activity main) {
        ServiceController<HimpService> service = serviceFor();
        main.findViewById(R.id.status).performClick();
        return service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        switchOn(main);

        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        for (boolean shown = false; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown) {
                shown = true;
                System.out.println(((TextView) main.findViewById(R.id.himp_status_info)).getText() + "\n"
                        + ((TextView) main.findViewById(R.id.himp_status_info_ip)).getText() + "\n"
                        + ((TextView) main.findViewById(R.id.app_version)).getText());
            }
        }
    }
}
