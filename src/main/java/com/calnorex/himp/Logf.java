/*
 * Debug logger that appends timestamped lines to himp.log in the app cache directory, but only
 * when the "activate_debug" preference is on. Its own problems go to logcat through the static
 * write(). The constructor reads the flag once and creates the file if it is missing. w() appends
 * one line, and clear() empties the file. getLogFilePath() is static, so other code can find the
 * file without creating an instance.
 */
package com.calnorex.himp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logf {
    public final static String HIMP_LOG_FILE = "himp.log";
    private File log_file = null;

    private final static String HIMP_TAG = "HIMP LOG: ";

    private final boolean debug;


    /**
     * The flag is read only here, so changing the preference later has no effect on an existing
     * instance. The file is created even when debug is off.
     */
    public Logf(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // get preference
        this.debug = prefs.getBoolean("activate_debug", false);
        this.log_file = getLogFilePath(ctx);

        if (!this.log_file.exists()) {
            try {
                if (this.log_file.createNewFile()) {
                    write("File created");
                } else {
                    write("error creating log file");
                }
            } catch (Exception e) {
                write("EXCEPTION: create file");
                write(e.toString());
            }
        }
    }

    /**
     * Opens and closes a new FileWriter in append mode on every call and writes "[yyyy-MM-dd
     * HH:mm:ss] " followed by the text and a newline. With debug off, each call sends "cannot
     * write to log file" to logcat instead.
     */
    public void w(String arg) {
        if (this.debug && this.log_file.canWrite()) {
            try {
                FileWriter writer = new FileWriter(this.log_file, true);

                // add date
                Date now = new Date();
                writer.write("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime()) + "] ");

                writer.write(arg);
                writer.write("\n");
                writer.close();
            } catch (Exception e) {
                write("EXCEPTION: write");
                write(e.toString());
            }
        } else {
            write("cannot write to log file");
        }
    }

    /**
     * A FileWriter opened without append truncates the file. This runs whatever the debug flag is,
     * and returns false only if an exception occurs.
     */
    public boolean clear() {
        try {
            FileWriter writer = new FileWriter(this.log_file);
            writer.write("");
            writer.close();
            return true;
        } catch (Exception e) {
            write("EXCEPTION: clear");
            write(e.toString());
            return false;
        }
    }

    public static File getLogFilePath(Context ctx) {
        File myDir = ctx.getCacheDir();

        return new File(myDir.getPath() + File.separator + HIMP_LOG_FILE);
    }

    /**
     * Always goes to logcat at DEBUG level, independent of the debug preference.
     */
    public static void write(String arg) {
        Log.println(Log.DEBUG, HIMP_TAG, arg);
    }
}
