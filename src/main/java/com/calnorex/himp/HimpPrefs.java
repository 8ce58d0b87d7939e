/*
 * Settings screen that hosts a preference fragment, lets the user restore defaults and, when
 * Bluetooth is activated, fills the printer list with paired devices. The fragment publishes
 * itself through the static pref_fragment in onCreatePreferences, and onStart looks up the
 * preference widgets through it, so that step must come first. A change listener reports a
 * RESTART_SERVICE result for any key except start_on_boot, and reacts to activate_bluetooth.
 * setupBluetooth requests runtime permissions on API 31 and later; it is re-entered from
 * onRequestPermissionsResult after a grant and from the turnBluetoothOn callback once the user has
 * switched the adapter on.
 */
package com.calnorex.himp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HimpPrefs extends AppCompatActivity {

    /**
     * Kept so that lambdas and dialog builders inside this activity can refer to the activity
     * itself.
     */
    private final HimpPrefs context = this;

    /**
     * The default preference store; HimpService and HimpThread read the same store, so values
     * written here reach the server on its next start.
     */
    private SharedPreferences himp_prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Static and written by each SettingsFragment in onCreatePreferences, so it always points to
     * the most recently created fragment.
     */
    static private SettingsFragment pref_fragment;
    private SwitchPreference start_on_boot_switch;
    private CheckBoxPreference activate_bluetooth_checkbox;
    private ListPreference pref_imp_bluetooth;
    private ListPreference pref_imp_bluetooth_type;
    private EditTextPreference port_edittext;
    /**
     * A snapshot read once in onCreate and used only by onStart; later changes arrive through the
     * listener instead.
     */
    private boolean activate_bluetooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        himp_prefs = PreferenceManager.getDefaultSharedPreferences(context);

        setContentView(R.layout.pref_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the existing fragment, so one is added only
        // on first creation to avoid stacking two.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.prefs, new SettingsFragment())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Button reset_settings_button = findViewById(R.id.reset_settings);
        if (reset_settings_button != null) {
            reset_settings_button.setOnClickListener(view -> {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(getResources().getString(R.string.are_you_sure_reset))
                        .setTitle(getResources().getString(R.string.restore_defaults));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                    SharedPreferences.Editor edit = himp_prefs.edit();

                    // Restores four keys; imp_bluetooth_type keeps its stored value, and only its
                    // entry lists are reloaded below.
                    edit.putBoolean("start_on_boot", true);
                    edit.putString("port", "8999");
                    edit.putBoolean("activate_bluetooth", false);
                    edit.putString("imp_bluetooth", "0");
                    // The editor writes only the store, so the widgets below are set as well, so
                    // that the screen shows the defaults just written.
                    edit.apply();

                    start_on_boot_switch.setChecked(true);
                    port_edittext.setText("8999");
                    activate_bluetooth_checkbox.setChecked(false);
                    // Replaces the paired-device lists that setupBluetooth may have loaded with
                    // the lists defined in resources.
                    pref_imp_bluetooth.setEntries(R.array.array_name_bt_printers);
                    pref_imp_bluetooth.setEntryValues(R.array.array_name_bt_printers_values);
                    pref_imp_bluetooth_type.setEntries(R.array.printer_bt_types);
                    pref_imp_bluetooth_type.setEntryValues(R.array.printer_bt_types_values);

                    Toast.makeText(context, getResources().getString(R.string.settings_have_been_reset),
                            Toast.LENGTH_SHORT).show();
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                    // do nothing
                });
                alertDialog.create().show();
            });
        }

        // Read before the listener exists, so this reflects the stored value as the screen opens.
        activate_bluetooth = himp_prefs.getBoolean("activate_bluetooth", false);

        // The listener is kept in a field because SharedPreferences holds listeners only weakly.
        listener = (prefs, key) -> {
            // Report to the caller that a setting other than start_on_boot changed
            if (!key.equals("start_on_boot")) {
                // setResult only records the code; the caller receives it when this activity
                // finishes, for example through the home button. Repeated changes set the same
                // code again.
                setResult(Constants.RESTART_SERVICE, null);
            }

            // Turning the option on runs setupBluetooth, which may first ask for permissions;
            // turning it off disables both the device list and the type list.
            if (key.equals("activate_bluetooth")) {
                if (prefs.getBoolean("activate_bluetooth", false)) {
                    setupBluetooth(context, prefs);
                } else {
                    pref_imp_bluetooth.setEnabled(false);
                    pref_imp_bluetooth_type.setEnabled(false);
                }
            }
        };

        // Paired with the unregister in onPause and the register in onResume, so callbacks arrive
        // only while the screen is in front.
        himp_prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // These lookups need pref_fragment, which the fragment sets in onCreatePreferences, so
        // they come after super.onStart(). Each returns null if its key is not in pref_himp.
        start_on_boot_switch = pref_fragment.findPreference("start_on_boot");
        port_edittext = pref_fragment.findPreference("port");
        activate_bluetooth_checkbox = pref_fragment.findPreference("activate_bluetooth");
        pref_imp_bluetooth = pref_fragment.findPreference("imp_bluetooth");
        pref_imp_bluetooth_type = pref_fragment.findPreference("imp_bluetooth_type");

        // Restores the paired-device list when the screen opens with Bluetooth already activated.
        if (activate_bluetooth) {
            setupBluetooth(context, himp_prefs);
        }
    }

    /**
     * Works in two phases: if any runtime permission is missing it only requests them and returns,
     * and onRequestPermissionsResult calls back in after a grant. Otherwise, with the stored
     * option on, it enables the type list and loads the paired devices, or offers to switch
     * Bluetooth on. The context parameter is used only for the dialog; the system service comes
     * from the activity field.
     */
    protected void setupBluetooth(Context context, SharedPreferences prefs) {
        List<String> perms = new ArrayList<>();

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so on
        // older versions perms stays empty and the code goes straight to the adapter.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            int bt = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN);
            int bt_connect = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT);

            if (bt == PackageManager.PERMISSION_DENIED) {
                perms.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (bt_connect == PackageManager.PERMISSION_DENIED) {
                perms.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        if (!perms.isEmpty()) {
            // Request code 100 is not checked in onRequestPermissionsResult; each result is
            // handled the same way.
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), 100);
        } else {
            // Rechecks the stored value, because a grant can arrive after the user has switched
            // the option off again.
            if (prefs.getBoolean("activate_bluetooth", false)) {
                BluetoothManager bluetoothManager = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE));
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                activate_bluetooth_checkbox.setChecked(true);
                pref_imp_bluetooth_type.setEnabled(true);

                // A null adapter means there is no Bluetooth hardware; that case falls into the
                // same turn-on dialog as an adapter that is switched off.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    CharSequence[] bt_name_address;
                    CharSequence[] bt_name_address_values;
                    int count = 0;
                    // With no paired devices, the list keeps its previous entries and is not
                    // enabled.
                    int arrayLength = pairedDevices.toArray().length;

                    if (arrayLength > 0) {
                        bt_name_address = new CharSequence[arrayLength];
                        bt_name_address_values = new CharSequence[arrayLength];

                        for (BluetoothDevice device : pairedDevices) {
                            String deviceName = device.getName();
                            String deviceHardwareAddress = device.getAddress(); // MAC address
                            // Himp BT settings screen, store name + separator + MAC address in preferences
                            // Printer name
                            bt_name_address[count] = deviceName;
                            // The stored value is the device name, then "#", then its hardware
                            // address; the visible entry is the name alone, so two printers with
                            // the same name are told apart by the value.
                            bt_name_address_values[count] = deviceName + "#" + deviceHardwareAddress;
                            count++;
                        }

                        pref_imp_bluetooth.setEntries(bt_name_address);
                        pref_imp_bluetooth.setEntryValues(bt_name_address_values);
                        // Enabled only here, once at least one paired device has been loaded.
                        pref_imp_bluetooth.setEnabled(true);
                    }
                } else {
                    // Bluetooth is off or unavailable: offer to turn it on.

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage(R.string.bluetooth_off_turn_on)
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // The result arrives in turnBluetoothOn, which runs setupBluetooth
                                // again to load the devices.
                                turnBluetoothOn.launch(enableBtIntent);
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // do nothing
                    });
                    alertDialog.create().show();
                }
            } else {
                // Only the device list is disabled here; the type list keeps its current state.
                pref_imp_bluetooth.setEnabled(false);
            }
        }
    }

    /**
     * Created as a field initializer because the Activity Result API requires registration before
     * the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> turnBluetoothOn =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // If the user refuses or cancels, nothing changes and the device list
                        // keeps its current state.
                        if (result.getResultCode() == RESULT_OK) {
                            setupBluetooth(context, himp_prefs);
                        }
            });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs once for each requested permission, so two grants run setupBluetooth twice. A refusal
        // ends the loop.
        for (int r: grantResults) {
            // A grant enables the device list even if the adapter is off; only with the adapter on
            // does setupBluetooth then fill it.
            if (r == PackageManager.PERMISSION_GRANTED) {
                /*
                 * Permission granted. Set the list-preference enabled.
                 ***
                 */
                pref_imp_bluetooth.setEnabled(true);
                // If the adapter is off after a grant, no turn-on dialog is shown here, unlike in
                // setupBluetooth.
                BluetoothManager bluetoothManager = ((BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE));
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    activate_bluetooth_checkbox.setChecked(true);
                    setupBluetooth(context, himp_prefs);
                }
            } else {
                /*
                 * Permission is not granted. Uncheck the "activate_bluetooth" checkbox and inform user
                 */

                activate_bluetooth_checkbox.setChecked(false);
                // Both the checkbox and the device list are switched off, so the screen shows
                // Bluetooth as inactive after a refusal.
                pref_imp_bluetooth.setEnabled(false);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setCancelable(true);
                alertDialog.setMessage(R.string.bluetooth_permission_not_granted)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            // do nothing
                        });
                alertDialog.create().show();
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)  {

        // The up arrow finishes the screen, which hands the caller any result recorded by the
        // listener.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_prefs, menu);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the listener is removed, so changes made in that time do not set a result
        // or touch the Bluetooth lists.
        himp_prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        himp_prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Static so that the system can recreate the fragment without a reference to an outer
     * activity.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Add the xml preferences
            setPreferencesFromResource(R.xml.pref_himp, rootKey);

            // Each creation overwrites the static field, which gives the activity its path to the
            // preference widgets.
            pref_fragment = SettingsFragment.this;
        }

        @Override
        public void onStart() {
            super.onStart();
        }
    }
}
