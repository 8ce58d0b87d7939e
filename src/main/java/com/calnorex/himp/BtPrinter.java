package com.calnorex.himp;

public interface BtPrinter {
    boolean print(byte[] bak);
    String getLastError();
}
