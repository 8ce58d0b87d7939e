package com.calnorex.himp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Starts and stops HimpService from a switch, shows its port and IPv4 address, and restarts the
 * service after its settings change.
 */
public class Main extends AppCompatActivity {
    // himp service start stop switch
    private SwitchCompat service_switch;

    // himp service status
    private TextView himp_info;
    private TextView himp_info_ip;

    // himp service port
    private Integer port;

    // himp service
    private Intent himp_intent;
    private Boolean is_bound = false;
    // himp service preferences
    private SharedPreferences himp_prefs;

    // himp ctrl to restart service
    private boolean restart_service = false;

    // Get the default language at runtime
    private final String LANG = Locale.getDefault().getLanguage();

    // preferences activity, restarts the service when the settings changed
    private final ActivityResultLauncher<Intent> activity_prefs = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The settings screen returns RESTART_SERVICE when preferences changed. The service
                // is restarted only if it was already running.
                if (result.getResultCode() == Constants.RESTART_SERVICE) { // preferences changed
                    // himp port
                    try {
                        // The port is stored as a string. A missing or non-numeric value falls
                        // back to 8999.
                        port = Integer.parseInt(himp_prefs.getString("port", "8999"));
                    } catch (Exception e) {
                        port = Integer.parseInt("8999");
                    }

                    if (isMyServiceRunning()) {
                        //restart service
                        Intent intent2 = new Intent(Main.this, HimpService.class);
                        stopService(intent2);
                        showStatusText(false);
                        // Unchecking fires the switch listener, which stops and unbinds again. The
                        // text then stays "restarting" until the service reports its port and
                        // showStatusText(true) restores it.
                        service_switch.setChecked(false);
                        service_switch.setText(R.string.restarting_service);
                        startService(intent2);
                        restart_service = true;
                        doBindService(intent2);
                    }
                }
            });

    // Handler for service status
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // PORT_VAL carries the port the service actually listens on, in arg1.
            if (msg.what == Constants.PORT_VAL) { // active port
                port = msg.arg1;
                showStatusText(true);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Handed to the service as replyTo so it can send port messages back to mHandler on the main
     * thread.
     */
    final Messenger mMessenger = new Messenger(mHandler);

    // the service
    ServiceConnection mConnection = new ServiceConnection() {
        Messenger mService = null;

        // Called when the service is connected
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            try {
                // GET_PORT registers this activity as a client. If sending fails the error is
                // ignored, and the port text is never confirmed by the service.
                Message msg = Message.obtain(null, Constants.GET_PORT); // register client
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException ignored) {
            }

        }

        // Called when the service has crashed, or been killed
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if the himp service is running
        boolean service_running = isMyServiceRunning();

        // enable Edge-to-Edge display
        EdgeToEdge.enable(this);

        // build the interface
        setContentView(R.layout.main);

        // With readAgain false, XML defaults are only applied on the first run and never overwrite
        // values the user has set.
        PreferenceManager.setDefaultValues(this, R.xml.pref_himp, false);
        himp_prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // main HIMP status info
        this.himp_info = findViewById(R.id.himp_status_info);
        this.himp_info_ip = findViewById(R.id.himp_status_info_ip);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // toolbar logo
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setLogo(R.mipmap.ic_himp_launcher);
        }

        // himp intent
        this.himp_intent = new Intent(Main.this, HimpService.class);

        // OnCheckedChangeListener for status
        this.service_switch = findViewById(R.id.status);

        if (this.service_switch != null) {
            // if the service is already running (application restart) bind the button to update the text or port
            if (service_running) {
                // Done before the listener is attached, so setChecked(true) does not start the
                // service a second time.
                doBindService(himp_intent);
                service_switch.setChecked(true);
            }

            service_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // do something when check is selected
                    if (!isMyServiceRunning()) {

                        // get port
                        try {
                            port = Integer.parseInt(himp_prefs.getString("port", "8999"));
                        } catch (Exception e) {
                            port = Integer.parseInt("8999");
                        }

                        // start service
                        startService(himp_intent);
                        doBindService(himp_intent);
                        // Shows the port read from preferences right away, before the service has
                        // confirmed it.
                        showStatusText(true);
                    }
                } else {
                    // do something when button is unchecked
                    if (is_bound) {
                        stopService(himp_intent);
                        doUnbindService();
                    } else {
                        stopService(himp_intent);
                    }
                    showStatusText(false);
                }
            });
        }

        // 'create a free account' button
        findViewById(R.id.button_creer_compte).setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);

            // LANG is taken when the activity is created. Languages other than these four get the
            // English page.
            switch (LANG) {
                case "fr":
                    i.setData(Uri.parse("https://www.pos-vendor.example/fr/creez_un_compte/"));
                    break;
                case "es":
                    i.setData(Uri.parse("https://www.pos-vendor.example/es/crear_una_cuenta/"));
                    break;
                case "de":
                    i.setData(Uri.parse("https://www.pos-vendor.example/de/konto_offnen/"));
                    break;
                case "ro":
                    i.setData(Uri.parse("https://www.pos-vendor.example/ro/creati_un_cont/"));
                    break;
                default:
                    i.setData(Uri.parse("https://www.pos-vendor.example/en/open_account/"));
            }

            startActivity(i);
        });

        // set app version
        ((TextView) findViewById(R.id.app_version)).setText(String.format("v%s", "1.6.0"));

        view_log = findViewById(R.id.view_log);
        view_log.setOnClickListener(v -> {
            Intent view_log_intent = new Intent(Main.this, ViewLog.class);
            startActivity(view_log_intent);
        });

        showViewLogButton();
    }

    /**
     * Get IP address
     */
    String getIpAddress(Boolean ipv4) {

        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();

                        if (sAddr != null) {
                            boolean isIPv4 = sAddr.indexOf(':') == -1;

                            if (ipv4) {
                                if (isIPv4) {
                                    return sAddr;
                                }
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    void doBindService(Intent intent) {
        // is_bound is set to true without checking the result of bindService.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        is_bound = true;
    }

    void doUnbindService() {
        // If unbindService throws, the error is ignored and is_bound stays true.
        if (is_bound) {
            try {
                unbindService(mConnection);
                is_bound = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Show the status text
     */
    private void showStatusText(Boolean has_started) {
        if (has_started) {
            // service started
            this.himp_info.setText(String.format(getResources().getString(R.string.himp_is_running_on), port.toString()));
            this.himp_info_ip.setText(String.format(getResources().getString(R.string.ip_address), getIpAddress(true)));
            this.himp_info.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));

            // change switch text on rebooting service
            if (restart_service) {
                restart_service = false;
                service_switch.setChecked(true);
                service_switch.setText(R.string.start_stop_service);
            }
        } else {
            // service stopped
            this.himp_info.setText(getResources().getString(R.string.himp_is_not_running));
            this.himp_info_ip.setText("");
            this.himp_info.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        }
    }

    /**
     * check if himp server is running
     *
     * @return boolean - true if service is running
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        try {
            // Matches by class name. Any exception is ignored and the service is treated as not
            // running.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (HimpService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webserver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            // launch the preference settings activity
            Intent intent = new Intent(Main.this, HimpPrefs.class);
            activity_prefs.launch(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showViewLogButton() {
        // Same preference that Logf reads. It is checked again in onResume, so turning it on in
        // settings shows the button when the user comes back.
        boolean show_log_button = this.himp_prefs.getBoolean("activate_debug", false);

        if (show_log_button) {
            this.view_log.setEnabled(true);
            this.view_log.setVisibility(View.VISIBLE);
        } else {
            this.view_log.setEnabled(false);
            this.view_log.setVisibility(View.GONE);
        }
    }

    // view log button
    Button view_log;

    @Override
    public void onResume() {
        super.onResume();

        showViewLogButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only unbinds. A service started with startService keeps running after the activity is
        // destroyed.
        doUnbindService();
    }
}
