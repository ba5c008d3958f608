// Stand-in for com.dantsu.escposprinter.exceptions.EscPosConnectionException (ESC/POS printer library, not served here).
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
