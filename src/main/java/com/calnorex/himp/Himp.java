/*
 * Runs a loopback-only HTTP listener that, for each local GET request, takes an account name from
 * the path, downloads a print ticket from that account's server and routes the bytes to a network
 * or Bluetooth printer. start binds the socket and serves one connection at a time until stop
 * closes it. getAccount parses the request, and the Content-Disposition filename of the download
 * decides where the ticket goes. Each outcome is reported to the local client as short answers
 * built by the shared Http helper and written on the same socket. setContext must run before
 * start, and setBTPrinter supplies the Bluetooth target that the loop reads.
 */
package com.calnorex.himp;

import android.content.Context;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Locale;

class Himp
{
    private Context          context;
    private Logf             log;
    private Handler          msg_handler;
    /**
     * Set on the first pass of the accept loop, so the start banner is logged once per instance.
     */
    private Boolean          started = false;
    /**
     * Counts consecutive failed bind attempts in start.
     */
    private int              retries;
    /**
     * Set by getAccount; false means a TLS/SSL handshake or a malformed URL was seen, and start
     * then answers no_https_supported.
     */
    private Boolean          valid_headers   = true;
    private final String     proxy           = null;
    /**
     * Loop flag for start; stop sets it only after closing the server socket.
     */
    private Boolean          stop;
    private ServerSocket     ssock           = null;
    /**
     * Either a MAC or a sentinel: "disabled" or "0" make start refuse Bluetooth printing.
     */
    private String           bt_printer_mac  = "";
    private String           bt_printer_name = "";
    private String           bt_printer_type = "0";
    protected Http           http            = new Http();

    /**
     * Encodes with the platform default charset; write failures are only logged, so callers carry
     * on regardless.
     */
    private void send(Socket socket, String data)
    {
        try
        {
            OutputStream   os = socket.getOutputStream();
            os.write(data.getBytes());
            os.flush();
        }
        catch (Exception e) { log.w("Error sending HTTP stream: "+e); }
    }

    /**
     * Reads request lines until a GET line, a blank line or end of stream and returns the account
     * segment of a /hiboutik/<account> path. It resets valid_headers first, so start can tell a
     * rejected request (false) from one with no usable account (null while still true).
     */
    private String getAccount(Socket socket)
    {
        valid_headers = true;
        try
        {
            String line;
            InputStream is = socket.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            do
            {
                line = br.readLine();
                
                // A blank line ends the headers and null ends the stream; either returns null with
                // valid_headers still true, so start answers url_account.
                if (line == null || line.equals(""))
                    return null;

                if (line.length() > 4)
                {
                    // TLS record: first byte 0x16 is the handshake content type and the second is
                    // the major version; byte 5 is the handshake type, where 1 means ClientHello.
                    if (line.codePointAt(0) == 0x16 && line.codePointAt(1) <= 0x3) // this is SSL handshake (Client Hello)
                    {
                        if (line.codePointAt(5) == 0x1) // handshake type ClientHello wantes SSLv3 or TLS
                        {
                            valid_headers = false;
                            log.w("! Not supported SSLv3 or TLS connection attempt detected");
                            break;
                        }
                    }
                    else
                    if ((line.codePointAt(0) & 0x80) == 0x80) // this is a SSLv2 handshake
                    {
                        // SSLv2 records carry a 15-bit length in the first two bytes with the high
                        // bit set; for example 0x80 0x2E gives 0x2E = 46.
                        int length = ((line.codePointAt(0) & 0x7F) << 8) | line.codePointAt(1);
                        if (length > 9 && line.codePointAt(2) == 0x1) // handshake type 1 is ClientHello
                        {
                            valid_headers = false;
                            log.w("! Not supported SSLv2 connection attempt detected");
                            break;
                        }
                    }
                }

                // Only the request line matters; headers after it and any POST body are never
                // read.
                if (line.contains("GET"))    // at the moment the program does not care about the data in POST, only for the account name in GET
                {
                    valid_headers = true;
                    log.w(line);
                    String[] values = line.split(" ");
                    // Example: "GET /hiboutik/shop1/ HTTP/1.1" gives path "/hiboutik/shop1/",
                    // which splits into "", "hiboutik", "shop1" because trailing empty strings are
                    // dropped, so "shop1" is returned.
                    if (values[1].matches("^/hiboutik/((\\w+[/]?)|(\\w+/.*))$"))
                    {
                        String[] code = values[1].split("/");
                        return (code.length > 2 ? code[2] : null);
                    }
                    else
                    {
                        valid_headers = false;
                        send(socket, http.buildAnswer("error", "malformed_url"));
                        log.w("Malformed URL");
                    }
                    break;
                }
            } while (true);
        }
        catch (Exception e)
        {
            // Any read failure answers account_name_parse and falls through to return null.
            send(socket, http.buildAnswer("error", "account_name_parse"));
            log.w("! Error parsing account: "+e);
        }
        return null;
    }

    /**
     * Blocks the calling thread; the loop only ends through System.exit, with status 0 when stop
     * closes the socket, 1 after repeated bind failures and 2 on any other error.
     */
    void start(final Integer port)
    {
        log = new Logf(context);
        msg_handler = new Handler(context.getMainLooper());
        stop = false;
        // Permitting everything lets the blocking socket and HTTP calls below run on whichever
        // thread calls start without StrictMode violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try
        {
            // Backlog of 50, bound to the loopback interface only, so only processes on the device
            // can connect.
            ssock = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        catch (Exception e)
        {
            // Each failure waits one second and recurses; the fourth consecutive failure exits
            // with status 1.
            retries++;
            log.w("! Himp: Socket already in use (127.0.0.1:"+port+")");
            try { Thread.sleep(1000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }

            if (retries < 4)
            {
                start(port);
            }
            else
                System.exit(1);
        }
        retries = 0;
        try
        {
            while ( !stop )
            {
                if (!started)
                {
                    started = true;
                    log.w("----------------");
                    log.w("HIMP started");
                }
                String         server_host;
                // try-with-resources closes each client socket at the end of its iteration,
                // including on continue.
                try (Socket socket = ssock.accept())
                {
                    HttpURLConnection connect;
                    String account = getAccount(socket);

                    if (!valid_headers)
                    {
                        send(socket, http.buildAnswer("error", "no_https_supported"));
                        continue;
                    }

                    if (account == null)
                    {
                        send(socket, http.buildAnswer("error", "url_account"));
                        log.w("Veuillez preciser le compte");
                        continue;
                    }

                    log.w("Account: "+account);

                    if (proxy != null)
                        server_host = "https://"+account+".vendor.example/himp/"+Constants.VERSION_HIMP+"/";
                    else
                        server_host = "https://"+account+".vendor.example/himp/"+Constants.VERSION_HIMP+"/";

                    URL url = new URL(server_host);
                    connect = (HttpURLConnection)url.openConnection();
                    connect.setConnectTimeout(30000);

                    connect.addRequestProperty("Referer", "Himp Android v28:1.6.0 - " + account);
                    connect.setRequestProperty("Accept-Encoding", "application/octet-stream");

                    byte[]  buf = null;
                    int     len = -1;
                    String[] tab = null;
                    // connect to server
                    try
                    {
                        log.w("Retrieving ticket...");
                        connect.connect();
                        // The content length sizes the buffer; the filename header decides whether
                        // there is a ticket at all.
                        len = connect.getContentLength();
                        String ticket_file = connect.getHeaderField("Content-Disposition");
                        if (ticket_file != null)
                        {
                            // The filename is split on '-': for "attachment;filename=host-9100"
                            // tab becomes "host" and "9100", and the first field is a routing
                            // keyword or a printer host.
                            tab = ticket_file.replace("attachment;filename=", "").split("-");
                            // get ticket to buffer
                            InputStream is = new BufferedInputStream(connect.getInputStream());
                            buf = new byte[len];
                            int total = 0;
                            // read may return fewer bytes than asked, so it loops until len bytes
                            // arrive or the stream ends.
                            while (total < len)
                            {
                                int got = is.read(buf, total, len - total);
                                if (got == -1) break;
                                total += got;
                            }
                            is.close();
                            // test network error
                            if (total != len)
                            {
                                // A short read drops the ticket, so nothing partial is printed.
                                send(socket, http.buildAnswer("error", "stream_error"));
                                log.w("Problème réseau : " + total + " bytes lus pour " + len + " bytes attendus");
                                buf = null;
                            }
                        }
                        else
                        {
                            send(socket, http.buildAnswer("info", "no_ticket"));
                            log.w("No ticket found");
                            // continue still runs the finally block, so the connection is
                            // disconnected.
                            continue;
                        }
                    }
                    catch (Exception e)
                    {
                        send(socket, http.buildAnswer("error", "connection_error"));
                        log.w("! Cannot open connection to server");
                    }
                    finally
                    {
                        connect.disconnect();
                    }

                    // send ticket to printer
                    if (buf == null)
                        continue;

                    // Routes on the first filename field: two status keywords answer without
                    // printing, the literal "default" goes to Bluetooth, and anything else is
                    // taken as a network host with tab[1] as its port.
                    switch (tab[0])
                    {
                        case "hibou_account_disabled":
                            send(socket, http.buildAnswer("error", "no_account"));
                            log.w("Le compte n'existe pas");
                            break;
                        case "hibou_update_soft":
                            send(socket, http.buildAnswer("warning", "update"));
                            log.w("Veuillez mettre le logiciel à jour");
                            break;
                        case "default":
                            // Holds either a MAC or one of the sentinels given through
                            // setBTPrinter.
                            switch (bt_printer_mac)    // preferences
                            {
                                case Constants.BT_PRINTER_INACTIVE:
                                    send(socket, http.buildAnswer("error", "bt_printer_disabled"));
                                    log.w("Bluetooth printer disabled");
                                    break;
                                case "0":
                                    send(socket, http.buildAnswer("error", "bt_printer_not_defined"));
                                    log.w("Bluetooth not defined");
                                    break;
                                default:
                                    blueToothPrint(buf, socket);
                                    break;
                            }
                            break;
                        default:
                            networkPrint(tab[0], Integer.parseInt(tab[1]), buf, socket);
                            break;
                    }
                }
            }
        }
        catch (SocketException se) { log.w("HIMP stopped"); System.exit(0); }
        catch (Exception se)
        {
            log.w ("! Himp: Unknown error");
            log.w (se.toString());
            System.exit(2);
        }
    }

    /**
     * Opens a TCP connection to the host and port from the ticket filename and writes the raw
     * ticket bytes without framing; any exception, such as an unresolvable host or a refused
     * connection, answers network_printer_unreacheable.
     */
    private void networkPrint(String server, int port, byte[] buf, Socket socket)
    {
        OutputStream os;
        try (Socket outSocket = new Socket(server, port))
        {
            os = outSocket.getOutputStream();
            os.write(buf);
            outSocket.close();
            send(socket, http.buildAnswer("info", "network_print"));
            log.w(String.format(Locale.US, "Network print: %s:%d", server, port));
        }
        catch (Exception e)
        {
            send(socket, http.buildAnswer("error", "network_printer_unreacheable"));
            log.w("Network printer unreacheable: " + server);
        }
    }

    /**
     * Writes a bluetooth_print answer before printing and a second answer with the result, so the
     * client gets two answers on one socket. Only the legacy type picks ImpressionEpson; any other
     * value, including the initial "0", uses RfcommPrinter.
     */
    private void blueToothPrint(byte[] buf, Socket socket)
    {
        send(socket, http.buildAnswer("info", "bluetooth_print"));
        log.w("BlueTooth printer: " + bt_printer_mac);
        BtPrinter printer;
        if (bt_printer_type.equals(Constants.PARAM_BT_PRINTER_TYPE_LEGACY))
        {
            printer = new ImpressionEpson(bt_printer_name, bt_printer_mac, context);
            log.w("BlueTooth printing in legacy mode");
        }
        else
        {
            printer = new RfcommPrinter(bt_printer_name, bt_printer_mac, context);
            log.w("BlueTooth printing in Calnorex mode");
        }
        boolean bt_printed = printer.print(buf);
        if (bt_printed)
        {
            send(socket, http.buildAnswer("info", "bluetooth_ok"));
            log.w("BlueTooth printing successfull");
        }
        else
        {
            send(socket, http.buildAnswer("error", "bluetooth_err"));
            log.w("BlueTooth printing error");
            log.w(printer.getLastError());
        }
    }

    /**
     * Closing the server socket makes the blocked accept in start throw SocketException, which
     * logs and exits with status 0; a close failure exits with status 4.
     */
    void stop()
    {
        try
        {
            ssock.close();
            ssock = null;
        }
        catch (Exception e) { log.w("! Himp: Error closig socket"); System.exit(4); }
        stop = true;
    }

    /**
     * Accepts "name#mac": "Shop#ab:cd" sets name "Shop" and mac "ab:cd". Any other split count,
     * such as "disabled" with no '#', stores the whole string as the MAC and leaves the name
     * unchanged.
     */
    void setBTPrinter(String config, String bt_printer_type)
    {
        String[] printers = config.split(Constants.BT_PRINTER_NAME_SEPARATOR);
        if (printers.length == 2)
        {
            this.bt_printer_name = printers[0];
            this.bt_printer_mac = printers[1];
        }
        else
            this.bt_printer_mac = config;
        this.bt_printer_type = bt_printer_type;
    }

    /**
     * Must be called before start, which builds the logger and the main-looper handler from this
     * context.
     */
    public void setContext(Context context) {this.context = context;}

    /**
     * Posts to the main looper so the toast shows on the UI thread; msg_handler exists only once
     * start has run.
     */
    private void showToast(String message)
    {
        msg_handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
