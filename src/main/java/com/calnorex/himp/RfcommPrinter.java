/*
 * Sends raw bytes to a Bluetooth printer over an RFCOMM socket. The constructor resolves the
 * BluetoothDevice from the address, but only when an adapter exists, is enabled and
 * BLUETOOTH_CONNECT is granted; otherwise bt_device stays null and print() fails early. Each
 * print() opens a fresh socket, writes, flushes and closes it. error starts as an empty string and
 * holds the last failure for getLastError().
 */
package com.calnorex.himp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class RfcommPrinter implements BtPrinter {
    private String error = "";

    private BluetoothDevice bt_device;
    private BluetoothSocket mmSocket = null;
    private UUID uuid;
    BluetoothAdapter mBluetoothAdapter;

    private final Context context;

    /**
     * With no adapter, or with Bluetooth disabled, nothing is set: error stays empty and print()
     * later reports "Bluetooth device not found".
     */
    RfcommPrinter(String nom_imprimante, String adresse_imprimante, Context c) {
        this.context = c;

        BluetoothManager bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
            try {
                if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // permission not granted
                    error = this.context.getResources().getString(R.string.bluetooth_permission_not_granted);
                } else {
                    bt_device = mBluetoothAdapter.getRemoteDevice(adresse_imprimante);
                    uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                }
            } catch (NullPointerException npe) {
                error = "NullPointerException";
            }
        }
    }

    public boolean print(byte[] data) {
        if (bt_device == null) {
            error = "Bluetooth device not found";
            Logf.write("Bluetooth device not found");
            return false;
        }

        // The permission is checked again here because it may have changed since construction;
        // when it is missing, the method falls through to return false with the permission
        // message.
        try {
            if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // permission not granted
                error = this.context.getResources().getString(R.string.bluetooth_permission_not_granted);
            } else {
                mmSocket = bt_device.createRfcommSocketToServiceRecord(uuid);

                // Discovery is cancelled before connect(), because an ongoing discovery slows down
                // or disturbs an RFCOMM connection.
                mBluetoothAdapter.cancelDiscovery();

                // Blocks the calling thread until connected or an IOException is thrown.
                mmSocket.connect();
                OutputStream mmOutputStream = mmSocket.getOutputStream();
                mmOutputStream.write(data);
                mmOutputStream.flush();
                mmOutputStream.close();

                // Closing after each job means the next print() opens a new connection. A failed
                // close returns false even though the data was already written.
                if (mmSocket != null) {
                    try {
                        mmSocket.close();
                    } catch (NullPointerException | IOException e) {
                        error = "Could not close the client socket";
                        return false;
                    }
                }

                return true;
            }

        } catch (IOException e) {
            // Any IOException from connect, write or flush ends up here; the socket is closed
            // before returning false.
            error = "IOException";
            Logf.write("IOException");

            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (NullPointerException | IOException e2) {
                    error = "Could not close the client socket";
                }
            }
        }

        return false;
    }

    public String getLastError() {
        return error;
    }
}
