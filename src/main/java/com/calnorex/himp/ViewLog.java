/*
 * Shows the app's log file in a text view and lets the user clear it, reload it or upload it with
 * a pin. onCreate reads the file once through getLogFileContents into the log_contents builder,
 * which the text view displays; Clear empties both only when Logf reports success, and Reload
 * swaps in a new builder. Send opens a dialog whose OK button copies the pin and text, then a
 * background thread posts them as a form through getHttpURLConnection and turns the server's
 * numeric reply into a toast. showToast hands those toasts to a main-looper Handler, because the
 * upload thread has no looper of its own.
 */
package com.calnorex.himp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ViewLog extends AppCompatActivity {

    /**
     * Sent both as the v form field and inside the User-Agent header.
     */
    private final static String app_version = "1.6.0";
    /**
     * Holds the text currently shown; Clear empties it in place and Reload replaces it, so readers
     * must fetch it at the moment they need it rather than keep the reference.
     */
    StringBuilder log_contents;
    /**
     * Set in onCreate before any button is wired, so it exists before an upload thread can call
     * showToast.
     */
    private Handler msg_handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.view_log);
        // Pads the root by the system bar insets so content is not drawn under the status and
        // navigation bars once edge-to-edge is on.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        msg_handler = new Handler(this.getMainLooper());

        final TextView textViewLogContent = findViewById(R.id.view_log);
        // Yields an empty builder when the file is missing or unreadable, so the view then shows
        // nothing rather than failing.
        log_contents = getLogFileContents();
        textViewLogContent.setText(log_contents);

        Button buttonBack = findViewById(R.id.back);
        Button buttonClear = findViewById(R.id.clear);
        Button buttonSendLog = findViewById(R.id.sendLog);
        Button buttonReload = findViewById(R.id.reload);

        buttonBack.setOnClickListener(v -> finish());

        buttonClear.setOnClickListener(v -> {
            // Only a true result from clear() empties the view and builder, so after a failed
            // clear the screen still matches the file.
            if ((new Logf(this)).clear()) {
                textViewLogContent.setText("");
                // Empties the same builder object in place rather than replacing it.
                log_contents.setLength(0);
            }
        });

        buttonSendLog.setOnClickListener(v -> {
            // Inflated with no parent because setView below places it inside the dialog.
            View dialog_view = LayoutInflater.from(ViewLog.this).inflate(R.layout.send_log_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ViewLog.this);
            builder.setMessage("Pin code")
                    .setTitle("Send log")
                    .setView(dialog_view);
            builder.setPositiveButton(ViewLog.this.getResources().getString(R.string.ok), (dialog, id) -> {
                // The pin is read from the dialog's own view when OK is tapped, not from the
                // activity layout.
                EditText enter_code = dialog_view.findViewById(R.id.enter_code);
                String code = enter_code.getText().toString();
                // Read here on the UI thread, which alone changes log_contents.
                String content = String.valueOf(log_contents);

                // Network I/O runs off the main thread, where Android would throw
                // NetworkOnMainThreadException; each OK tap starts its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String url = "https://logs.vendor.example/android/upload.php";
                            // Pin and content are URL-encoded so '&' or '=' in the log cannot
                            // split the form, e.g. "a=b&c" becomes "a%3Db%26c"; app_version and
                            // the fixed fields go in as written.
                            String post_params = "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8.name())
                                    + "&v=" + app_version + "&type=debug-info&content="
                                    + URLEncoder.encode(content, StandardCharsets.UTF_8.name());

                            HttpURLConnection conn = getHttpURLConnection(url, post_params);

                            // Blocks until the server answers; the body was already written and
                            // closed inside getHttpURLConnection.
                            int respose_code = conn.getResponseCode();
                            if (respose_code == HttpURLConnection.HTTP_OK) {
                                // Read the response
                                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                                    String line;
                                    StringBuilder response = new StringBuilder();
                                    while ((line = br.readLine()) != null) {
                                        // Lines are trimmed and joined with no separator, so a
                                        // reply of "0\n" becomes "0" and parses as an integer.
                                        response.append(line.trim());
                                    }
                                    // Log the server response
                                    Logf.write(response.toString());
                                    // The raw reply is logged first; any non-integer reply,
                                    // including an empty one, falls to the catch and shows
                                    // "Invalid response".
                                    try {
                                        // Returned code
                                        int returned_code = Integer.parseInt(response.toString());
                                        // Per the messages: 0 means sent, 1 a rejected pin, 2
                                        // empty content, and anything else is unrecognised.
                                        switch (returned_code) {
                                            case 0:
                                                showToast("Message sent OK");
                                                break;
                                            case 1:
                                                showToast("ERROR Invalid pin");
                                                break;
                                            case 2:
                                                showToast("ERROR Empty content");
                                                break;
                                            default:
                                                showToast("ERROR Unknown code");
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        showToast("ERROR Invalid response");
                                    }
                                }
                            } else {
                                // Non-200 statuses skip reading the body; the toast carries the
                                // number, e.g. "HTTP ERROR: 500".
                                showToast("HTTP ERROR: " + respose_code);
                            }
                            conn.disconnect();

                        } catch (MalformedURLException e) {
                            showToast("ERROR Bad URL");
                            throw new RuntimeException(e);
                        } catch (Exception e) {
                            // Catches I/O and encoding failures on the upload thread; the toast is
                            // posted to the main looper and the exception text goes to the log.
                            showToast("ERROR HTTP connection");
                            Logf.write(e.toString());
                        }
                    }
                }).start();
            });
            // The empty listener still dismisses the dialog, since AlertDialog buttons close it
            // after their listener runs.
            builder.setNegativeButton(ViewLog.this.getResources().getString(R.string.cancel), (dialog, id) -> { });

            AlertDialog dialog = builder.create();
            dialog.show();
        });

        // This puts a fresh builder in the field. An upload sends the text shown when its pin was
        // confirmed.
        buttonReload.setOnClickListener(view -> {
            log_contents = getLogFileContents();
            textViewLogContent.setText(log_contents);
        });
    }

    /**
     * Opens a POST to the given URL, sets form headers, and writes and closes the whole body
     * before returning, so the caller only has to read the response.
     */
    private static HttpURLConnection getHttpURLConnection(String https_url, String post_params) throws IOException {
        URL url = new URL(https_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept", "text/html");
        conn.setRequestProperty("User-Agent", "HIMP Android " + "v" + app_version);
        conn.setDoOutput(true);
        // A chunk length of 0 asks for the default size, so the body streams in chunks instead of
        // being buffered to compute Content-Length.
        conn.setChunkedStreamingMode(0);

        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = post_params.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        return conn;
    }

    /**
     * Reads line by line and appends "\n" after each, so a file holding "a\nb" with no final
     * newline comes back as "a\nb\n". A missing file or read error is noted through Logf, and the
     * method returns whatever was read so far, possibly empty, never null.
     */
    private StringBuilder getLogFileContents() {
        StringBuilder text = new StringBuilder();
        // Read file
        File logfile_path = Logf.getLogFilePath(this);
        if (logfile_path.exists()) {
            try (FileReader fl = new FileReader(logfile_path)) {
                BufferedReader br = new BufferedReader(fl);
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line).append("\n");
                }
            } catch (Exception e) {
                Logf.write(e.toString());
            }
        } else {
            Logf.write("ERROR: logfile file not found");
        }
        return text;
    }

    /**
     * Callable from any thread: the toast is built and shown later on the main looper with the
     * activity as context.
     */
    private void showToast(final String msg) {
        msg_handler.post(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }
}
