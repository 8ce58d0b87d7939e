// Stand-in for the Epson ePOS2 SDK, which no registry serves: only what this app calls. It sends
// the buffered command bytes to "BT:<mac>" over a Bluetooth RFCOMM serial-port socket.
package com.epson.epos2.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class Printer {
    public static final int MODEL_ANK = 0;
    public static final int PARAM_DEFAULT = -2;
    public static final int EVENT_ONLINE = 0;
    public static final int EVENT_OFFLINE = 1;
    public static final int EVENT_COVER_CLOSE = 2;
    public static final int EVENT_COVER_OPEN = 3;
    public static final int EVENT_PAPER_OK = 4;
    public static final int EVENT_PAPER_NEAR_END = 5;
    public static final int EVENT_PAPER_EMPTY = 6;
    public static final int EVENT_DRAWER_HIGH = 7;
    public static final int EVENT_DRAWER_LOW = 8;

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private ReceiveListener receiveListener;
    private BluetoothSocket socket;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (context == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        this.context = context;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    public void addCommand(byte[] data) throws Epos2Exception {
        if (data == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        commands.write(data, 0, data.length);
    }

    public void clearCommandBuffer() {
        commands.reset();
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        // Only "BT:" targets pass this stub; the ePOS2 SDK also takes other kinds, such as "TCP:"
        // addresses.
        if (target == null || !target.startsWith("BT:")) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        if (socket != null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        try {
            BluetoothSocket s = adapter.getRemoteDevice(target.substring(3)).createRfcommSocketToServiceRecord(SERIAL_PORT);
            // The timeout is ignored: this blocks until Bluetooth connects or fails, whereas the
            // SDK honours it.
            s.connect();
            socket = s;
        } catch (IllegalArgumentException e) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        } catch (IOException | SecurityException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
    }

    /**
     * Both transaction calls only check the connection here, whereas the SDK uses them to start
     * and end a transaction.
     */
    public void beginTransaction() throws Epos2Exception {
        checkConnected();
    }

    public void endTransaction() throws Epos2Exception {
        checkConnected();
    }

    /** Writes the buffered commands, then reports the printer's answer to the receive listener. */
    public void sendData(int timeout) throws Epos2Exception {
        checkConnected();
        int code = Epos2CallbackCode.CODE_SUCCESS;
        try {
            OutputStream out = socket.getOutputStream();
            commands.writeTo(out);
            out.flush();
        } catch (IOException e) {
            code = Epos2CallbackCode.CODE_ERR_FAILURE;
        }
        final int answer = code;
        if (receiveListener != null) {
            // The callback gets an empty status and job id, and its code reflects only the socket
            // write, unlike the SDK's printer-reported status.
            new Thread(() -> receiveListener.onPtrReceive(this, answer, new PrinterStatusInfo(), "")).start();
        }
    }

    public void disconnect() throws Epos2Exception {
        checkConnected();
        try {
            socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
        } finally {
            socket = null;
        }
    }

    public void registerLogo(int keyCode1, int keyCode2, Bitmap data, int x, int y, int width, int height,
                             int color, int mode, int halftone, double brightness) throws Epos2Exception {
        if (data == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        checkConnected();
    }

    private void checkConnected() throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }
}
