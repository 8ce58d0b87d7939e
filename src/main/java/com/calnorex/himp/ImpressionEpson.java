/*
 * Sends raw command bytes to an Epson ePOS2 printer over Bluetooth and keeps a readable message
 * for the last failure. The constructor creates the SDK Printer and registers this object as its
 * receive listener. print() loads the bytes into the command buffer, connects to "BT:" plus the
 * MAC address, and sends them inside a transaction. When the printer answers, onPtrReceive() calls
 * closePrinter(), which disconnects on a background thread and then clears the buffer. The error
 * field is shared by all these paths, including that background thread, so getLastError() returns
 * whichever step wrote last.
 */
package com.calnorex.himp;

import android.content.Context;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.epson.epos2.printer.StatusChangeListener;

public class ImpressionEpson implements ReceiveListener, ConnectionListener, StatusChangeListener, BtPrinter {
    private final String imprimante_locale_nom;
    private final String imprimante_locale_mac;

    private Printer imprimante_bt = null;

    // wait between two disconnect attempts
    private static final int DISCONNECT_INTERVAL = 500;//milliseconds
    /**
     * Passed as the printer series to the Printer constructor; being static, one value serves
     * every instance.
     */
    private static int type_imprimante;


    /**
     * Stays null until some step fails; each failing step overwrites it.
     */
    private String error;

    /**
     * If creating the Printer throws, imprimante_bt stays null and error holds the mapped message,
     * so every later print() returns false at once.
     */
    ImpressionEpson(String nom_imprimante, String adresse_imprimante, Context c) {
        this.imprimante_locale_mac = adresse_imprimante;
        this.imprimante_locale_nom = nom_imprimante;

        //connect to local printer
        try {
            imprimante_bt = new Printer(type_imprimante, Printer.MODEL_ANK, c);
        } catch (Epos2Exception e) {
            this.error = this.getBtException(e.getErrorStatus());
        }

        if (imprimante_bt != null) {
            imprimante_bt.setReceiveEventListener(this);
        }
    }

    /**
     * Returns true as soon as the data has been sent, which is before the printer reports a
     * result; that result only arrives later in onPtrReceive. Each false return leaves a message
     * in error.
     */
    public boolean print(byte[] data) {
        boolean imprimer_ok = true;

        if (imprimante_bt == null) {
            this.error = "ERROR: BT printer is null";
            return false;
        }

        // charger le ticket
        try {
            // The bytes are buffered before connecting, so a connection failure must clear them
            // again below.
            imprimante_bt.addCommand(data);
        } catch (Epos2Exception e) {
            this.error = this.getBtException(e.getErrorStatus());
            return false;
        }


        try {
            this.imprimante_bt.connect("BT:" + this.imprimante_locale_mac, Printer.PARAM_DEFAULT);
        } catch (Epos2Exception e) {
            this.error = this.getBtException(e.getErrorStatus());
            // Without this clear, the rejected ticket would stay in the buffer and be sent again
            // ahead of the next call's data.
            this.imprimante_bt.clearCommandBuffer();
            return false;
        }

        try {
            this.imprimante_bt.beginTransaction();
            this.imprimante_bt.sendData(Printer.PARAM_DEFAULT);
            this.imprimante_bt.endTransaction();
            // The connection is left open here and is closed by onPtrReceive once the printer
            // answers.
            this.imprimante_bt.clearCommandBuffer();
        } catch (Epos2Exception e) {
            this.error = this.getBtException(e.getErrorStatus());
            // closePrinter() returns at once, so this method can return false while the disconnect
            // is still running on its own thread.
            imprimer_ok = false;
            // Disconnects and clears the buffer, as after the printer's answer.
            closePrinter();
        }

        return imprimer_ok;
    }

    /**
     * Codes not listed below keep the default "BT: unknown error".
     */
    private String getBtException(int ex_code) {
        String msg = "BT: unknown error";

        switch (ex_code) {
            case Epos2Exception.ERR_PARAM:
                msg = "BT: invalid parameter";
                break;
            case Epos2Exception.ERR_CONNECT:
                msg = "BT: failed to connect";
                break;
            case Epos2Exception.ERR_TIMEOUT:
                msg = "BT: failed to communicate within time";
                break;
            case Epos2Exception.ERR_MEMORY:
                msg = "BT: cannot allocate memory";
                break;
            case Epos2Exception.ERR_ILLEGAL:
                msg = "BT: disconnect -> communication already established for printing";
                break;
            case Epos2Exception.ERR_PROCESSING:
                msg = "BT: could not run process";
                break;
            case Epos2Exception.ERR_NOT_FOUND:
                msg = "BT: device not found";
                break;
            case Epos2Exception.ERR_IN_USE:
                msg = "BT: device in use";
                break;
            case Epos2Exception.ERR_TYPE_INVALID:
                msg = "BT: device invalid";
                break;
            case Epos2Exception.ERR_DISCONNECT:
                msg = "BT: could not disconnect";
                break;
            case Epos2Exception.ERR_FAILURE:
                msg = "BT: failure";
                break;
            case Epos2Exception.ERR_UNSUPPORTED:
                msg = "BT: model name or language not supported";
                break;
        }

        return msg;
    }

    public String getLastError() {
        return error;
    }

    @Override
    public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
        if (code == Epos2CallbackCode.CODE_SUCCESS) {
            System.out.println("BT: success printing");
        } else {
            System.out.println("BT: error printing");
        }
        closePrinter();
    }

    @Override
    public void onConnection(Object deviceObj, int eventType) {

        String state;

        if (eventType == 0) { // reconnecting
            state = "BT: event -> reconnecting";
        } else if (eventType == 1) { // reconnect
            state = "BT: event -> reconnect";
        } else if (eventType == 2) { // disconnect
            state = "BT: event -> disconnect";
        } else {
            state = "BT: event -> unknown";
        }
        System.out.println(state);
    }

    /**
     * Changes no state, so the print flow does not depend on any status event reaching here.
     */
    public void onPtrStatusChange(Printer printerObj, int eventType) {

        // events without a message are not printed
        String event = null;

        switch (eventType) {
            case Printer.EVENT_ONLINE:
                event = "BT: printer -> online";
                break;
            case Printer.EVENT_OFFLINE:
                event = "BT: printer -> offline";
                break;
            case Printer.EVENT_COVER_CLOSE:
                event = "BT: printer -> cover close";
                break;
            case Printer.EVENT_COVER_OPEN:
                event = "BT: printer -> cover open";
                break;
            case Printer.EVENT_PAPER_OK:
                event = "BT: printer -> paper ok";
                break;
            case Printer.EVENT_PAPER_NEAR_END:
                event = "BT: printer -> paper near end";
                break;
            case Printer.EVENT_PAPER_EMPTY:
                event = "BT: printer -> paper empty";
                break;
            case Printer.EVENT_DRAWER_HIGH:
                event = "BT: printer -> drawer high";
                break;
            case Printer.EVENT_DRAWER_LOW:
                event = "BT: printer -> drawer low";
                break;
            case 10: // battery enough
                event = "BT: printer -> battery enough";
                break;
            case 11: // battery empty
                event = "BT: printer -> battery empty";
                break;
        }

        if (event != null) {
            System.out.println(event);
        }
    }

    /**
     * Each call starts a new thread, so the caller never blocks on the retry loop, and any
     * exception it throws ends up in error.
     */
    public void closePrinter() {
        new Thread(() -> {
            try {
                disconnectPrinter();
            } catch (Exception e) {
                error = e.toString();
            }
        }).start();
    }

    /**
     * Retries the disconnect for as long as the SDK reports ERR_PROCESSING. Any other exception,
     * or success, ends the loop. For example, two busy answers followed by a success means about
     * 1000 ms of waiting.
     */
    private void disconnectPrinter() {

        if (imprimante_bt == null) {
            error = "BT printer is null";
            return;
        }

        while (true) {
            try {
                imprimante_bt.disconnect();
            } catch (Exception e) {
                error = e.toString();

                // if ERR_PROCESSING, wait and retry
                if (e instanceof Epos2Exception && ((Epos2Exception) e).getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                    try {
                        // Pause to enable processing of other
                        Thread.sleep(DISCONNECT_INTERVAL);
                    } catch (Exception ex) {
                        // Even when the sleep is interrupted, the continue below still retries.
                        error = "BT: thread sleep error";
                    }
                    continue;
                }
            }
            break;
        }

        // Runs after every way out of the loop, including a disconnect that failed with a non-busy
        // error.
        imprimante_bt.clearCommandBuffer();
    }
}
