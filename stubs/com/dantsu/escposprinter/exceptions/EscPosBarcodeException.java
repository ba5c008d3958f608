// Stand-in for com.dantsu.escposprinter.exceptions.EscPosBarcodeException (ESC/POS printer library, not served here).
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String message) {
        super(message);
    }
}
