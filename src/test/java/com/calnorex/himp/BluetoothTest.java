/*
 * Robolectric tests that send tickets through the running server's local HTTP port with Bluetooth
 * printing enabled, in both the "calnorex" and "legacy" printer types, and check the bytes on the
 * RFCOMM socket, the log lines and the disconnect. Setup grants BLUETOOTH_CONNECT, enables the
 * shadow adapter, creates the socket for the printer address and stores the settings; each test
 * starts the service through start(), and stopServer destroys it. ImpressionEpson and
 * RegisterLogoEpson are also driven directly, without the server.
 */
package com.calnorex.himp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.app.Application;

import com.epson.epos2.printer.Printer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The same address goes into the stored imp_bluetooth value, after the name and '#', and into
     * the socket created in setup.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private static final byte[] TICKET = "\u001b@BT TICKET\n".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    /**
     * The socket for the printer address and the serial-port UUID; tests read its output sink and
     * its connected state.
     */
    private BluetoothSocket device;
    /**
     * Set by start() and destroyed after each test, so a started server does not outlive its test.
     */
    private ServiceController<HimpService> service;

    @Before
    public void pairedPrinter() throws Exception {
        // Granted first, because both RfcommPrinter's constructor and print() check
        // BLUETOOTH_CONNECT.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // RfcommPrinter looks up the device only while the adapter reports enabled.
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Turns Bluetooth printing on, stores the printer as name#address, turns on debug logging
        // so waitForLog has a file to read, and sets port 9111.
        Host.prefs("activate_bluetooth", true, "imp_bluetooth", "TM-P20#" + MAC, "activate_debug", true, "port", "9111");
    }

    @After
    public void stopServer() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Stores the printer type before Main is built and its switch turned on; switchOn returns once
     * port 9111 accepts connections.
     */
    private void start(String type) throws Exception {
        Host.prefs("imp_bluetooth_type", type);
        service = Host.switchOn(Robolectric.buildActivity(Main.class).setup().get(), 9111);
    }

    private String printDefaultTicket() throws Exception {
        // The default- ticket prefix sends the ticket to the Bluetooth printer, which the
        // bluetooth_print answer confirms.
        return Host.print(9111, "bt", "default-7", TICKET);
    }

    private void printsOnTheDevice(String type) throws Exception {
        start(type);
        // Exactly TICKET.length bytes are taken from the sink and compared, then the success line
        // is awaited in the log.
        assertTrue(printDefaultTicket().contains("bluetooth_print"));
        assertArrayEquals(TICKET, shadowOf(device).getOutputStreamSink().readNBytes(TICKET.length));
        Host.waitForLog("BlueTooth printing successfull");
    }

    @Test
    public void calnorexModeWritesTheTicketToTheDevice() throws Exception {
        printsOnTheDevice("calnorex");
    }

    @Test
    public void legacyModeSendsTheTicketThroughEpos2() throws Exception {
        printsOnTheDevice("legacy");
        // Polls up to 50 times at 100 ms, about five seconds, for the connection to drop.
        for (int i = 0; i < 50 && device.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue("ImpressionEpson disconnects after the printer's answer", !device.isConnected());
    }

    @Test
    public void failuresAreLogged() throws Exception {
        // With the adapter off no device is resolved, so both the general error line and the
        // device-not-found line must appear.
        start("calnorex");
        shadowOf(adapter).setEnabled(false);
        printDefaultTicket();
        Host.waitForLog("BlueTooth printing error");
        Host.waitForLog("Bluetooth device not found");
        shadowOf(adapter).setEnabled(true);
        // With the adapter on but the permission denied, the constructor still leaves the device
        // null; clearing the log first keeps the earlier line from satisfying the next wait.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        new Logf(app).clear();
        printDefaultTicket();
        Host.waitForLog("Bluetooth device not found");
        // The server is stopped and its port awaited closed before the legacy server starts on the
        // same port.
        service.destroy();
        Host.waitFor(9111, false);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device.close(); // a device out of reach: its socket can't connect
        start("legacy");
        printDefaultTicket();
        Host.waitForLog("BT: failed to connect");
    }

    @Test
    public void legacyPrintAfterRefusedConnectSendsOnlyTheNewTicket() throws Exception {
        // A print with the adapter off fails, then one with it on succeeds; matching exactly
        // TICKET's length at the start of the sink shows the old ticket was not sent ahead of it.
        ImpressionEpson printer = new ImpressionEpson("TM-P20", MAC, app);
        shadowOf(adapter).setEnabled(false);
        assertFalse(printer.print("OLD TICKET\n".getBytes()));
        shadowOf(adapter).setEnabled(true);
        assertTrue(printer.print(TICKET));
        assertArrayEquals(TICKET, shadowOf(device).getOutputStreamSink().readNBytes(TICKET.length));
    }

    @Test
    public void setLogoReportsTheRefusedImage() throws Exception {
        // setLogo's report is caught from standard output, and the original stream is restored in
        // finally even if setLogo throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new RegisterLogoEpson(0, Printer.MODEL_ANK, app).setLogo();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Error setting logo"));
    }
}
