package com.calnorex.himp;

import android.annotation.SuppressLint;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds complete HTTP/1.1 response strings that carry a small JSON body. buildAnswer sets the
 * status when one is given, writes the JSON into http_body, then fills one of four header
 * templates with the current date, the body's byte length and the body. The status is kept on the
 * instance, so the overloads without a status reuse whatever the last call set, which is 200 at
 * first. Every response allows any origin and closes the connection.
 */
class Http {
    // Type of action commanded to frontend
    static final String MSG_UPDATE = "update";
    // Simple message
    static final String MSG_BT_PRINT = "bluetooth_print";
    static final String MSG_BT_OK = "bluetooth_ok";
    static final String MSG_NETWORK_PRINT = "network_print";
    // Type of info message
    static final String TYPE_ERROR = "error";
    static final String TYPE_WARNING = "warning";

    static final String TYPE_INFO = "info";
    // Messages id
    static final String E_STREAM = "stream_error";
    static final String E_CONNECTION = "connection_error";
    static final String E_BT = "bluetooth_err";
    @SuppressWarnings("unused")
    static final String E_NO_TICKET = "no_ticket";
    // NOT AN ERROR only informative - frontend does not have to bother
    // with it
    static final String E_BT_PRINTER_DISABLED = "bt_printer_disabled";
    // Default printer not defined
    static final String E_BT_PRINTER_UNDEFINED = "bt_printer_not_defined";
    static final String E_NET_PRINTER_UNREACHEABLE = "network_printer_unreacheable";
    // HTTPS not supported
    final static String E_HTTPS_NOT_SUPPORTED = "no_https_supported";
    static final String E_NO_ACCOUNT = "no_account";
    static final String E_ACCOUNT_NAME_PARSE = "account_name_parse";
    static final String E_URL_ACCOUNT = "url_account";
    static final String E_MALFORMED_URL = "malformed_url";

    private String http_answer;
    private String http_body;
    /**
     * Index to status: 0 for 200, 1 for 400, 2 for 404 and 3 for 500. Only the 200 template
     * declares text/json; the others declare text/html.
     */
    private final String headers[] = new String[4];
    private int status = 200;

    Http() {
        headers[0] = "HTTP/1.1 200 OK\r\n" +
                "Date: %s\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Content-Length: %d\r\n" +
                "Connection: close\r\n" +
                "Content-Type: text/json;charset=UTF-8\r\n\r\n%s";
        headers[1] = "HTTP/1.1 400 Bad Input\r\n" +
                "Date: %s\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Content-Length: %d\r\n" +
                "Connection: close\r\n" +
                "Content-Type: text/html;charset=UTF-8\r\n\r\n%s";
        headers[2] = "HTTP/1.1 404 Not Found\r\n" +
                "Date: %s\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Content-Length: %d\r\n" +
                "Connection: close\r\n" +
                "Content-Type: text/html;charset=UTF-8\r\n\r\n%s";
        headers[3] = "HTTP/1.1 500 Internal Server Error\r\n" +
                "Date: %s\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Content-Length: %d\r\n" +
                "Connection: close\r\n" +
                "Content-Type: text/html;charset=UTF-8\r\n\r\n%s";
    }

    private Http httpStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * Values are inserted as given. For example ("info", "bluetooth_ok", "") yields
     * {"ver":"1","status":"info", "msg": "bluetooth_ok"}; an empty data string leaves out the body
     * key.
     */
    private Http createJsonBody(String type, String msg, String data) {
        String json = "{\"ver\":\"1\",\"status\":\"" + type + "\"";
        json += ", \"msg\": \"" + msg + "\"";
        if (!data.equals("")) {
            json += ", \"body\":\"" + data + "\"";
        }
        json += "}";
        this.http_body = json;
        return this;
    }

    @SuppressLint("SimpleDateFormat")
    private String getBody() {
        // An HTTP date: English day and month names, in GMT.
        SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // Content-Length counts UTF-8 bytes rather than characters, so a body holding "é" counts
        // it as 2.
        int length = http_body.getBytes(StandardCharsets.UTF_8).length;
        // Only these four statuses build a new answer; any other value returns whatever
        // http_answer already holds.
        switch (status) {
            case 200:
                /* HTTP OK SINGLE REQUEST */
                http_answer = String.format(headers[0], date, length, http_body);
                break;
            case 404:
                /* HTTP page 404 not found */
                http_answer = String.format(headers[2], date, length, http_body);
                break;
            case 400:
                /* HTTP BAD REQUEST */
                http_answer = String.format(headers[1], date, length, http_body);
                break;
            case 500:
                /* HTTP INTERNAL ERROR */
                http_answer = String.format(headers[3], date, length, http_body);
                break;
        }
        return http_answer;
    }

    String buildAnswer(int status, String type, String msg, String data) {
        // Sets the status first, because getBody picks the template from it.
        return httpStatus(status).createJsonBody(type, msg, data).getBody();
    }

    String buildAnswer(String type, String msg, String data) {
        // Keeps the status left by the previous call on this instance.
        return createJsonBody(type, msg, data).getBody();
    }

    String buildAnswer(String type, String msg) {
        // Produces a body with no body key.
        return createJsonBody(type, msg, "").getBody();
    }

}
