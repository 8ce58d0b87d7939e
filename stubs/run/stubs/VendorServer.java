// Stand-in for the vendor's server, which can't be had here. Listens on loopback as the HTTPS proxy
// that the app's JVM is pointed at (https.proxyHost/https.proxyPort): it answers CONNECT, then
// speaks TLS with a certificate made at run time (folder/vendor.p12, the JVM's javax.net.ssl.trustStore).
// GET /himp/1/ on <account>.vendor.example hands out the oldest file of folder/<account>/ as the
// account's next ticket; POST /android/upload.php on logs.vendor.example stores an uploaded log.
// Run: mvn test-compile exec:java@vendor (port 8443, folder target/vendor, pin 1234).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class VendorServer implements Closeable {
    private static final String DOMAIN = ".vendor.example";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File folder;
    private final String pin;
    private final SSLSocketFactory tls;
    private final ServerSocket server;

    public VendorServer(int port, File folder, String pin) throws Exception {
        this.folder = folder;
        this.pin = pin;
        File store = new File(folder, "vendor.p12");
        folder.mkdirs();
        if (!store.exists() && new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "vendor", "-dname", "CN=vendor.example",
                "-ext", "SAN=dns:vendor.example,dns:*.vendor.example", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start().waitFor() != 0) {
            throw new IOException("cannot make " + store);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "vendor");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The folder of an account's ticket queue: each file is a ticket, named as the ticket. */
    public File queue(String account) {
        File queue = new File(folder, account);
        queue.mkdirs();
        return queue;
    }

    /** The last log that was uploaded with the right pin. */
    public File upload() {
        return new File(folder, "upload.log");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> tunnel(client), "vendor-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket s = client) {
            String[] connect = readLine(s.getInputStream()).split(" ");
            readHeaders(s.getInputStream());
            if (!connect[0].equals("CONNECT")) {
                reply(s.getOutputStream(), "405 Method Not Allowed", "", new byte[0]);
                return;
            }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            // Nor does it relay the CONNECT to the named host: it ends the TLS itself with its own
            // certificate and uses that host name only as the peer host of the session, answering
            // as if it were the server.
            try (SSLSocket secure = (SSLSocket) tls.createSocket(s, connect[1].split(":")[0], s.getPort(), true)) {
                secure.setUseClientMode(false);
                // Only one request is read on each connection, and every reply says Connection:
                // close, so each further request needs a new CONNECT.
                answer(secure.getInputStream(), secure.getOutputStream());
            }
        } catch (IOException e) {
            System.err.println("vendor stand-in: " + e);
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = readHeaders(in);
        String host = headers.getOrDefault("host", "").split(":")[0];
        if (request[0].equals("GET") && request[1].equals("/himp/1/") && host.endsWith(DOMAIN)) {
            File[] tickets = queue(host.substring(0, host.length() - DOMAIN.length())).listFiles();
            if (tickets == null || tickets.length == 0) {
                reply(out, "200 OK", "", new byte[0]);
                return;
            }
            File next = Arrays.stream(tickets).min(Comparator.comparingLong(File::lastModified)
                    .thenComparing(File::getName)).get();
            byte[] ticket = Files.readAllBytes(next.toPath());
            Files.delete(next.toPath());
            reply(out, "200 OK", "Content-Type: application/octet-stream\r\nContent-Disposition: attachment;filename="
                    + next.getName() + "\r\n", ticket);
        } else if (request[0].equals("POST") && request[1].equals("/android/upload.php") && host.equals("logs" + DOMAIN)) {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(readBody(in, headers), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            String code = !pin.equals(form.get("code")) ? "1" : form.getOrDefault("content", "").isEmpty() ? "2" : "0";
            if (code.equals("0")) {
                Files.write(upload().toPath(), form.get("content").getBytes(StandardCharsets.UTF_8));
            }
            reply(out, "200 OK", "Content-Type: text/html\r\n", (code + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            reply(out, "404 Not Found", "", new byte[0]);
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(size));
            }
            readHeaders(in);
        } else {
            body.write(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))));
        }
        return body.toByteArray();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void reply(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n" + headers
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        VendorServer vendor = new VendorServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("Vendor stand-in on 127.0.0.1:" + vendor.port() + ", queues in " + args[1]
                + "/<account>/, pin " + args[2]);
        Thread.currentThread().join();
    }
}
