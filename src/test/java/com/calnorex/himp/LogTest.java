/*
 * Robolectric tests of debug logging and the log viewer. They check that nothing is logged until
 * activate_debug is on, that the View log button then appears and opens ViewLog, and that ViewLog
 * reloads, clears and sends the file. Entries are written through Logf and read back through
 * Host.log(), sends reach Host.vendor() and are judged by toast text, and the create-account page
 * is chosen from the default locale.
 */
package com.calnorex.himp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void debugSettingWritesLogAndShowsViewLogButton() throws Exception {
        // With debug off, starting the server, serving a request and stopping it must leave the
        // log file absent or empty.
        Host.prefs("port", "9121");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        assertEquals(View.GONE, main.findViewById(R.id.view_log).getVisibility());
        ServiceController<HimpService> service = Host.switchOn(main, 9121);
        Host.ask(9121, "GET /hiboutik/quiet/ HTTP/1.1\r\n\r\n");
        // Clicking the switch asks for the service to stop before destroy runs.
        main.findViewById(R.id.status).performClick();
        service.destroy();
        Host.waitFor(9121, false);
        assertEquals("", Host.log());

        // Main picks up the changed setting on resume, since the button is visible afterward
        // without rebuilding the activity.
        Host.prefs("activate_debug", true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_log).getVisibility());
        service = Host.switchOn(main, 9121);
        // A null ticket queues nothing, so Himp logs that no ticket was found.
        Host.print(9121, "loud", null, null);
        Host.waitForLog("No ticket found");
        // Requires a [yyyy-MM-dd HH:mm:ss] timestamp before "HIMP started" and a later "Account:
        // loud" line; (?s) lets .* cross newlines.
        assertTrue(Host.log(), Host.log().matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] HIMP started\n.*Account: loud\n.*"));
        main.findViewById(R.id.view_log).performClick();
        assertEquals(ViewLog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    /**
     * Turns debug on and appends each line through Logf before ViewLog is built, so the lines are
     * shown when it is created.
     */
    private ViewLog viewLog(String... lines) {
        Host.prefs("activate_debug", true);
        Logf log = new Logf(app);
        for (String line : lines) {
            log.w(line);
        }
        return Robolectric.buildActivity(ViewLog.class).setup().get();
    }

    private static String shown(ViewLog viewer) {
        return ((TextView) viewer.findViewById(R.id.view_log)).getText().toString();
    }

    @Test
    public void viewerClearsAndReloadsTheFile() throws Exception {
        ViewLog viewer = viewLog("first line");
        // Each entry ends with the timestamp's closing bracket, a space, the text and a newline.
        assertTrue(shown(viewer).endsWith("] first line\n"));
        new Logf(app).w("second line");
        // Reload rereads the file, so the second entry now ends the text.
        viewer.findViewById(R.id.reload).performClick();
        assertTrue(shown(viewer).endsWith("] second line\n"));
        // Clear empties both the view and the file on disk.
        viewer.findViewById(R.id.clear).performClick();
        assertEquals("", shown(viewer));
        assertEquals("", Host.log());
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    /**
     * Resets toasts so only this send's result is seen, then idles the main looper for up to about
     * ten seconds until the result toast appears.
     */
    private static String send(ViewLog viewer, String pin) throws Exception {
        ShadowToast.reset();
        viewer.findViewById(R.id.sendLog).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_code)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sendsTheShownLogWithThePin() throws Exception {
        // Any earlier upload is deleted so exists() reflects only this test.
        VendorServer vendor = Host.vendor();
        Files.deleteIfExists(vendor.upload().toPath());
        ViewLog viewer = viewLog("Account: demo", "printed & done");
        // A wrong PIN sends nothing, so no upload file appears.
        assertEquals("ERROR Invalid pin", send(viewer, "9999"));
        assertTrue(!vendor.upload().exists());
        // The accepted PIN uploads exactly the shown text, including the '&' character.
        assertEquals("Message sent OK", send(viewer, "1234"));
        assertEquals(shown(viewer), new String(Files.readAllBytes(vendor.upload().toPath()), StandardCharsets.UTF_8));
        viewer.findViewById(R.id.clear).performClick();
        // After clear, an empty log is refused.
        assertEquals("ERROR Empty content", send(viewer, "1234"));
    }

    /**
     * The default locale is set before Main is built and restored in finally, so a failed
     * assertion leaves no changed locale for later tests.
     */
    private static String accountPage(Locale locale) {
        Locale before = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            main.findViewById(R.id.button_creer_compte).performClick();
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            return browser.getDataString();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void createAccountOpensThePageInTheDeviceLanguage() {
        // German gets its own page, while Italian falls back to the English one.
        assertEquals("https://www.pos-vendor.example/de/konto_offnen/", accountPage(Locale.GERMANY));
        assertEquals("https://www.pos-vendor.example/en/open_account/", accountPage(Locale.ITALY));
    }
}
