/*
 * Bluetooth print backend contract: print raw bytes, report success, expose the last error.
 */
package com.calnorex.himp;

public interface BtPrinter {
    boolean print(byte[] data);
    String getLastError();
}
