/*
 * Shared integer codes, string keys and fixed values used across the package; Himp reads the
 * printer sentinels, the name separator, the printer type values and the version number below.
 */
package com.calnorex.himp;

class Constants
{
    static final int REQUEST_ENABLE_BT = 1;
    static final int CODE_RETOUR_PREFS = 2;
    static final int RESTART_SERVICE = 3;
    static final int GET_PORT = 4;
    static final int PORT_VAL = 5;
    static final int ERR_NOTIF_CHANNEL_NULL = 1001;
    static final String NOTIFICATION_CHANNEL_ID = "com.calnorex.himp";
    static final String PARAM_START_ON_BOOT = "start_on_boot";
    static final String PARAM_BT_PRINTER = "imp_bluetooth";
    static final String PARAM_BT_PRINTER_TYPE = "imp_bluetooth_type";
    static final String PARAM_ACTIVATE_BT = "activate_bluetooth";
    static final String PARAM_ACTIVATE_DEBUG = "activate_debug";
    /**
     * Himp picks the legacy Bluetooth backend only for the legacy value; any other type string,
     * this one included, uses the RFCOMM backend.
     */
    static final String PARAM_BT_PRINTER_TYPE_CALNOREX = "calnorex";
    static final String PARAM_BT_PRINTER_TYPE_LEGACY = "legacy";
    static final String PARAM_PORT = "port";
    /**
     * Kept as a String, not an int.
     */
    static final String DEFAULT_PORT = "8999";
    /**
     * Himp.setBTPrinter splits "name#mac" on this.
     */
    static final String BT_PRINTER_NAME_SEPARATOR = "#";
    /**
     * A configured MAC equal to this makes Himp refuse Bluetooth printing.
     */
    static final String BT_PRINTER_INACTIVE = "disabled";
    static final String URL_DEBUG_ENDPOINT = "https://www.vendor.example/android/com_calnorex_himp.php";
    /**
     * Inserted into the path of the server URL that Himp downloads tickets from.
     */
    public static final int VERSION_HIMP = 1;
}
