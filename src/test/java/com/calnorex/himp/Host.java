/*
 * Static helpers the Robolectric tests share: they write default shared preferences, turn on
 * Main's switch and wait for the server port, send raw HTTP requests over loopback, queue tickets
 * at VendorServer and poll the app's log file. vendor() creates its server lazily, keeps it in a
 * static field and redirects the JVM's HTTPS proxy port to it. trapExit runs inside switchOn
 * before the service starts, so a HimpThread exit cannot end the test JVM.
 */
package com.calnorex.himp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.VendorServer;

/** Plays Android's part around the app, as Start does, for the tests. */
class Host {
    /**
     * Created on first use and then shared by every caller; print() empties the account's queue
     * itself before each use.
     */
    private static VendorServer vendor;

    /** The vendor's server stand-in, reached through the JVM's proxy and trust settings. */
    static VendorServer vendor() throws Exception {
        if (vendor == null) {
            // Takes its directory from the javax.net.ssl.trustStore property, so that property
            // must be set or new File(null) throws; 1234 is the PIN LogTest sees accepted.
            vendor = new VendorServer(0, new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "1234");
            // HTTPS requests made through the JVM's proxy settings then reach this server;
            // ServerTest points the property at a closed port to force a connection error.
            System.setProperty("https.proxyPort", String.valueOf(vendor.port()));
        }
        return vendor;
    }

    /** Himp ends its process when its socket closes: this keeps the test JVM alive. */
    static void trapExit() {
        // Installed only once; later calls find the existing manager and keep it.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                // Allowing every permission check leaves the rest of the run unaffected by the
                // manager.
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    // Compared by class name, so only exits requested on a HimpThread throw, and
                    // the exception propagates on that thread instead of stopping the JVM.
                    if (Thread.currentThread().getClass().getName().equals(HimpThread.class.getName())) {
                        throw new SecurityException("Himp exit " + status);
                    }
                }
            });
        }
    }

    /**
     * Takes alternating keys and values: Booleans are stored as booleans and every other value is
     * cast to String, so an odd count or a non-String value throws. commit writes synchronously,
     * so the values are visible once the call returns.
     */
    static void prefs(Object... keyValues) {
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Boolean) {
                edit.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            } else {
                edit.putString((String) keyValues[i], (String) keyValues[i + 1]);
            }
        }
        edit.commit();
    }

    /** Turns Main's switch on and starts the service that it asked for, listening on port. */
    static ServiceController<HimpService> switchOn(Main main, int port) throws Exception {
        // Idling the main looper runs the work Main posted to the main thread, then the port is
        // polled until it accepts connections.
        trapExit();
        ServiceController<HimpService> service = Start.switchOn(main);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(port, true);
        return service;
    }

    static void waitFor(int port, boolean open) throws Exception {
        // Makes 100 attempts 100 ms apart, about ten seconds, before failing with a message naming
        // the port and the expected state.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                if (open) {
                    return;
                }
            } catch (IOException e) {
                if (!open) {
                    return;
                }
            }
        }
        assertTrue("port " + port + (open ? " never opened" : " never closed"), false);
    }

    /** Sends a raw request to Himp and returns the body of its first answer. */
    static String ask(int port, String request) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(30000);
            // ISO-8859-1 turns each char up to U+00FF into one byte, so requests can carry bytes
            // that are not text.
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            int length = 0;
            // Header lines are read up to the blank line; if the connection closes first, readLine
            // returns null and this throws. Without a Content-Length header the body is empty.
            for (String line; !(line = in.readLine()).isEmpty(); ) {
                if (line.startsWith("Content-Length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] body = new char[length];
            // Loops because read may return fewer chars than requested.
            for (int n = 0; n < length; n += in.read(body, n, length - n)) {
            }
            return new String(body);
        }
    }

    /** Queues a ticket at the vendor's stand-in and asks Himp for the account's next one. */
    static String print(int port, String account, String ticket, byte[] bytes) throws Exception {
        // Deletes every file already queued for the account, so only the new ticket is waiting; a
        // null ticket leaves the queue empty.
        File queue = vendor().queue(account);
        for (File old : queue.listFiles()) {
            old.delete();
        }
        if (ticket != null) {
            Files.write(new File(queue, ticket).toPath(), bytes);
        }
        return ask(port, "GET /hiboutik/" + account + "/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    }

    static String log() throws IOException {
        File log = Logf.getLogFilePath(RuntimeEnvironment.getApplication());
        // A missing log file reads as empty text, which is what tests with debug logging off
        // expect.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void waitForLog(String text) throws Exception {
        // Polls for about ten seconds; on failure the whole log becomes the assertion message.
        for (int i = 0; i < 100 && !log().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(log(), log().contains(text));
    }
}
