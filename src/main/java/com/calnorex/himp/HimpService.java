/*
 * Foreground service that runs the Himp server on a background thread and answers port queries
 * from bound clients through a Messenger. Each start command rereads the port from the default
 * preferences, falling back to 8999. It then builds an ongoing notification, creates its channel
 * on API 26 and later, starts the server thread if none is running, and calls startForeground. The
 * static port holds the value parsed at the latest start command, and GET_PORT replies with it.
 * onDestroy cancels the notification and stops the thread.
 */
package com.calnorex.himp;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.MissingForegroundServiceTypeException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

public class HimpService extends Service {

    private NotificationManager notifMng = null;
    /**
     * Serves as the notification id for both startForeground and cancel, so the two must stay the
     * same value.
     */
    public static int uniqueid = -678106682;
    private HimpThread hp = null;
    private static int port;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the Messenger binder and talk to the service only through messages.
        return mMessenger.getBinder();
    }

    /**
     * Bound to the main looper, so every reply is sent from the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {

            // GET_PORT is answered with PORT_VAL, which carries the port in arg1. The client
            // must set replyTo.
            if(msg.what == Constants.GET_PORT){
                // Reply with the port the server listens on
                try {
                    // For a port of 8999 the reply has what set to PORT_VAL, arg1 set to 8999 and
                    // arg2 set to 0.
                    msg.replyTo.send(Message.obtain(null, Constants.PORT_VAL, port, 0));
                } catch (RemoteException e) {
                    // The client is gone, nobody to reply to
                }
            }
            else{
                super.handleMessage(msg);
            }
        }
    };
    final Messenger mMessenger = new Messenger(mHandler);

    public void onCreate() {
        super.onCreate();
        notifMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Repeated start commands call this again; the first thread keeps running and no second server
     * is created on the same port.
     */
    private  void startHimpThread(SharedPreferences sp){
        // A start request while the server runs keeps that server, which holds the port.
        if (hp != null) {
            return;
        }
        hp = new HimpThread();
        hp.setContext(this);
        hp.setPrefs(sp);
        hp.start();
    }

    private void startHimp(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String strport = sp.getString("port", "8999");

        try {
            // A value that does not parse, for example "abc", throws and falls back to 8999.
            port = Integer.parseInt(strport);
        } catch (Exception e) {
            strport = "8999";
            port = Integer.parseInt(strport);
        }

        Intent return_intent = new Intent(this, Main.class);
        // On API 31 and later a PendingIntent must state its mutability; FLAG_CANCEL_CURRENT
        // replaces any earlier intent, so tapping the notification opens Main.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, return_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.calnorex.himp");
        // An ongoing notification cannot be swiped away while the service runs.
        builder.setOngoing(true);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        builder.setSmallIcon(R.drawable.ic_himp_status)
                .setContentTitle(getResources().getString(R.string.notification_title))
                .setContentText(String.format(getResources().getString(R.string.notification_text), port))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);

        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            // From API 31 the system may delay a foreground notification;
            // FOREGROUND_SERVICE_IMMEDIATE shows it at once.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must equal the id given to the builder, or on API 26 and later the notification has
            // no channel and is not shown.
            String channelId = "com.calnorex.himp";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            // On a secure lock screen only the notification's existence shows, not its text.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (notifMng != null) {
                notifMng.createNotificationChannel(channel);
            } else {
                new Handler(getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(HimpService.this, "Error: 1001. Contact app author.", Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning here skips both startHimpThread and startForeground, so the server is
                // not started.
                return;
            }
            builder.setCategory(Notification.CATEGORY_SERVICE);
        }

        // The thread starts before startForeground, so the server runs even if the foreground call
        // below fails; those failures are only printed.
        startHimpThread(sp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {// API >= 34

            try {
                // On API 34 and later the type must also be declared for the service in the
                // manifest, or MissingForegroundServiceTypeException is thrown.
                // ForegroundServiceStartNotAllowedException covers starts that the system refuses
                // while the app is in the background.
                startForeground(uniqueid, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } catch (MissingForegroundServiceTypeException mfse) {
                System.out.println("Error starting service: MissingForegroundServiceTypeException");
            }
            catch (ForegroundServiceStartNotAllowedException fserror) {
                System.out.println("Error starting service: ForegroundServiceStartNotAllowedException");
            }
            catch (Exception e) {
                System.out.println("Error starting service");
            }
        }
        else{
            try {
                startForeground(uniqueid, builder.build());
            }
            catch (Exception e){
                System.out.println("Error starting service");
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (notifMng != null) {
            notifMng.cancel(uniqueid);
        }

        // Clearing hp lets a later start command on the same instance create a new thread.
        if (hp != null) {
            hp.stopHimp();
            hp = null;
        }
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including a sticky restart.
        startHimp();

        // (re)create the service when sufficient memory is available
        return START_STICKY;
    }

}
