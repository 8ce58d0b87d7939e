/*
 * Subclass of the ePOS2 Printer whose setLogo() calls registerLogo with zero and null arguments;
 * an Epos2Exception only prints a console line and is not rethrown.
 */
package com.calnorex.himp;

import android.content.Context;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;

public class RegisterLogoEpson extends Printer {
    public RegisterLogoEpson(int series, int lang, Context c) throws Epos2Exception {
        super(series, lang, c);
    }

    public void setLogo() {
        try {
            registerLogo(0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0.0);
        } catch (Epos2Exception e) {
            // Error
            System.out.println("Error setting logo");
        }
    }
}
