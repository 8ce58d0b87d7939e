package com.calnorex.himp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private Main main;
    private ServiceController<HimpService> service;

    private static String answer(String msg) {
        return "\"msg\": \"" + msg + "\"";
    }

    private void start(int port) throws Exception {
        Host.prefs("port", String.valueOf(port));
        main = Robolectric.buildActivity(Main.class).setup().get();
        service = Host.switchOn(main, port);
    }

    @After
    public void stopServer() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void switchStartsAndStopsTheServer() throws Exception {
        start(9101);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Constants.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertTrue(shadowOf(notification).getContentText().toString().contains("9101"));
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        TextView status = main.findViewById(R.id.himp_status_info);
        assertEquals("HIMP is running on port 9101", status.getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.himp_status_info_ip)).getText().toString().startsWith("IP address: "));

        main.findViewById(R.id.status).performClick();
        assertEquals(HimpService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Host.waitFor(9101, false);
        assertEquals("HIMP is not running", status.getText().toString());
    }

    @Test
    public void closesEachConnectionAfterItsAnswer() throws Exception {
        start(9104);
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 9104)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("GET /other/shop/ HTTP/1.1\r\n\r\n".getBytes());
            assertTrue(new String(s.getInputStream().readAllBytes()).contains(answer("malformed_url")));
        }
    }

    @Test
    public void secondStartRequestKeepsOneServerThatDestroyStops() throws Exception {
        start(9105);
        Host.prefs("port", "9106");
        service.startCommand(0, 2);
        service.destroy();
        Host.waitFor(9105, false);
    }

    @Test
    public void stopBeforeTheThreadRunsKeepsTheServerOff() throws Exception {
        HimpThread thread = new HimpThread();
        thread.setContext(RuntimeEnvironment.getApplication());
        thread.setPrefs(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        thread.stopHimp();
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void printsTicketOnNetworkPrinter() throws Exception {
        start(9102);
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> printed = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    return in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            byte[] ticket = "\u001b@TICKET 42\n\u001dV\u0000".getBytes("ISO-8859-1");
            assertTrue(Host.print(9102, "shop", "127.0.0.1-" + printer.getLocalPort() + "-42", ticket).contains(answer("network_print")));
            assertArrayEquals(ticket, printed.get());
        }
    }

    @Test
    public void answersEachKindOfTicketAndRequest() throws Exception {
        start(9103);
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        byte[] bytes = {1, 2, 3};
        assertTrue(Host.print(9103, "shop", "127.0.0.1-" + closed + "-1", bytes).contains(answer("network_printer_unreacheable")));
        assertTrue(Host.print(9103, "shop", "hibou_account_disabled-1", bytes).contains(answer("no_account")));
        assertTrue(Host.print(9103, "shop", "hibou_update_soft-1", bytes).contains(answer("update")));
        assertTrue(Host.print(9103, "shop", null, bytes).contains(answer("no_ticket")));
        assertTrue(Host.print(9103, "shop", "default-1", bytes).contains(answer("bt_printer_disabled")));
        String proxy = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try {
            assertTrue(Host.print(9103, "shop", null, bytes).contains(answer("connection_error")));
        } finally {
            System.setProperty("https.proxyPort", proxy);
        }
        assertTrue(Host.ask(9103, "GET /other/shop/ HTTP/1.1\r\n\r\n").contains(answer("malformed_url")));
        assertTrue(Host.ask(9103, "POST /hiboutik/shop/ HTTP/1.1\r\n\r\n").contains(answer("url_account")));
        assertTrue(Host.ask(9103, "\u0016\u0003\u0001\u0000\u00c8\u0001\u0000\u0000\u00c4\u0003\u0003\n").contains(answer("no_https_supported")));
        main.findViewById(R.id.status).performClick();
        service.destroy();
        Host.waitFor(9103, false);

        Host.prefs("activate_bluetooth", true);
        service = Host.switchOn(main, 9103);
        assertTrue(Host.print(9103, "shop", "default-2", bytes).contains(answer("bt_printer_not_defined")));
    }
}
