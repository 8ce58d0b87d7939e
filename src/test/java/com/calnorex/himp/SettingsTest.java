/*
 * Robolectric tests of the HimpPrefs screen and of the code that acts on stored settings. A port
 * change restarts a running server on the new port, reset restores defaults only after
 * confirmation, the Bluetooth checkbox lists paired printers once permissions and the adapter
 * allow it, and BootReceiver follows start_on_boot. Settings are opened with the intent Main
 * started for a result, so their result travels back to Main, and stored values are read directly
 * from default shared preferences.
 */
package com.calnorex.himp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Read directly to check what the screens stored, without going through the UI.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens the settings from Main, which stores the defaults first. */
    private static HimpPrefs openPrefs() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Built from the intent Main passed when starting it for a result, so HimpPrefs gets the
        // same extras.
        return Robolectric.buildActivity(HimpPrefs.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Looks the key up in the fragment held in the R.id.prefs container; because of the generic
     * cast, a wrong T fails only where the result is used.
     */
    private static <T extends Preference> T pref(HimpPrefs activity, String key) {
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.prefs)).findPreference(key);
    }

    /**
     * Idles the main looper after the click so the dialog's handlers have run, and returns the
     * dialog so its message can still be read.
     */
    private static AlertDialog clickInLatestDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Reads the message view of an alert dialog by the platform's message id.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void portChangeRestartsRunningServerOnNewPort() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ServiceController<HimpService> old = Host.switchOn(main, 8999);
        // Makes ActivityManager report HimpService as running, so any code that asks it sees a
        // live server.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running()));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        HimpPrefs settings = Robolectric.buildActivity(HimpPrefs.class, request).setup().get();
        ((EditTextPreference) pref(settings, "port")).setText("9001");
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // Taken before Main gets the result that starts the new service.
        ServiceController<HimpService> restarted = Start.serviceFor();
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        SwitchCompat status = main.findViewById(R.id.status);
        // The switch shows this text until the new service has started.
        assertEquals("Restarting…", status.getText().toString());
        // Delivers Main's start intent to the prepared controller; the old service is then
        // destroyed, and the ports are awaited, 8999 closed and 9001 open.
        restarted.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        old.destroy();
        Host.waitFor(8999, false);
        Host.waitFor(9001, true);
        assertEquals("HIMP is running on port 9001", ((TextView) main.findViewById(R.id.himp_status_info)).getText().toString());
        assertEquals("Print server", status.getText().toString());
        assertTrue(status.isChecked());
        restarted.destroy();
    }

    private ActivityManager.RunningServiceInfo running() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, HimpService.class);
        return info;
    }

    @Test
    public void resetRestoresDefaultsOnlyWhenConfirmed() {
        // Three values moved away from their defaults: a port string, a boolean and a stored
        // printer.
        Host.prefs("port", "9005", "start_on_boot", false, "imp_bluetooth", "TM-P20#00:11:22:33:44:55");
        HimpPrefs settings = openPrefs();
        settings.findViewById(R.id.reset_settings).performClick();
        // Cancelling the dialog leaves every stored value as it was.
        clickInLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("9005", prefs.getString("port", null));
        assertFalse(prefs.getBoolean("start_on_boot", true));

        settings.findViewById(R.id.reset_settings).performClick();
        // Confirming stores the defaults, port 8999, start_on_boot true and printer "0", and the
        // open screen shows them without being reopened.
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("8999", prefs.getString("port", null));
        assertTrue(prefs.getBoolean("start_on_boot", false));
        assertEquals("0", prefs.getString("imp_bluetooth", null));
        assertEquals("8999", ((EditTextPreference) pref(settings, "port")).getText());
        // The printer list is back to the built-in names of array_name_bt_printers, not the paired
        // devices.
        assertArrayEquals(settings.getResources().getTextArray(R.array.array_name_bt_printers), ((ListPreference) pref(settings, "imp_bluetooth")).getEntries());
        assertEquals("Settings have been reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothListsPairedPrintersOnceAllowedAndOn() {
        // Both permissions are granted up front, so the first click lists paired devices at once.
        String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(app).grantPermissions(perms);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("TM-P20");
        // One bonded device named TM-P20; entry values take the name#address form stored in
        // imp_bluetooth.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(adapter).setEnabled(true);
        HimpPrefs settings = openPrefs();
        CheckBoxPreference activate = pref(settings, "activate_bluetooth");
        ListPreference printers = pref(settings, "imp_bluetooth");
        // The first click checks the box and fills the list; the second unchecks it and disables
        // both the printer list and the type list.
        activate.performClick();
        assertArrayEquals(new CharSequence[] {"TM-P20#00:11:22:33:44:55"}, printers.getEntryValues());
        assertTrue(printers.isEnabled() && ((ListPreference) pref(settings, "imp_bluetooth_type")).isEnabled());
        activate.performClick();
        assertFalse(printers.isEnabled() || ((ListPreference) pref(settings, "imp_bluetooth_type")).isEnabled());

        // adapter off: the user is offered to turn it on, and the list fills once it is
        shadowOf(adapter).setEnabled(false);
        // Renamed so the refreshed list can be told apart from the earlier one.
        shadowOf(printer).setName("TM-T88");
        // With the adapter off, checking the box asks to turn Bluetooth on, and accepting starts
        // ACTION_REQUEST_ENABLE for a result.
        activate.performClick();
        assertEquals("Bluetooth is off. Turn it on?", message(clickInLatestDialog(AlertDialog.BUTTON_POSITIVE)));
        Intent enable = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // The list is rebuilt when RESULT_OK comes back, so it now shows the new name.
        shadowOf(settings).receiveResult(enable, Activity.RESULT_OK, null);
        assertArrayEquals(new CharSequence[] {"TM-T88#00:11:22:33:44:55"}, printers.getEntryValues());

        // permissions refused: the box is unchecked and a dialog says why
        shadowOf(app).denyPermissions(perms);
        // The box was left checked, so the first click unchecks it and the second checks it again,
        // which asks for both permissions.
        activate.performClick();
        activate.performClick();
        assertArrayEquals(perms, shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        // Delivering a denial for both permissions unchecks the box and opens a dialog with the
        // reason.
        settings.onRequestPermissionsResult(100, perms, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(activate.isChecked());
        assertEquals("Bluetooth permission not granted", message(ShadowDialog.getLatestDialog()));

        // granted on a device without Bluetooth: no adapter to list from
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        settings.onRequestPermissionsResult(100, perms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activate.isChecked());
    }

    @Test
    public void bootStartsServiceOnlyWhenStartOnBootIsOn() {
        // No start_on_boot value is stored yet, so BootReceiver's default of true applies and
        // HimpService is started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HimpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Once the flag is false, the same broadcast starts no service.
        Host.prefs("start_on_boot", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
