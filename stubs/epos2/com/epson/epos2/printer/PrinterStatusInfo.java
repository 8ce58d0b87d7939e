// Stand-in for the Epson ePOS2 SDK, which no registry serves: the printer's status at a callback.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
}
