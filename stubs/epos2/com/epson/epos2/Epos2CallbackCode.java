// Stand-in for the Epson ePOS2 SDK, which no registry serves: only what this app calls.
package com.epson.epos2;

public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_FAILURE = 255;
}
