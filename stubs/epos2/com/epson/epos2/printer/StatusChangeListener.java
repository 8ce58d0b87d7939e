// Stand-in for the Epson ePOS2 SDK, which no registry serves: only what this app calls.
package com.epson.epos2.printer;

public interface StatusChangeListener {
    void onPtrStatusChange(Printer printerObj, int eventType);
}
